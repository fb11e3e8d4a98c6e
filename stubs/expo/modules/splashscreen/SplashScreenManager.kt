/* Stand-in for Expo's splash screen (no JVM build): the splash shows nothing off the device. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
