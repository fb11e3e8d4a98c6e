package com.zenrolia.rider

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passes null instead of the saved bundle, so the activity never restores saved view state
    // after being recreated.
    super.onCreate(null)
    // Request the highest supported display refresh rate when it exceeds 60Hz.
    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
    // Null when there is no display or it reports no modes; among modes with equal refresh rate,
    // the first one wins.
    val best = display?.supportedModes?.maxByOrNull { it.refreshRate }
    // A display whose best mode is 60Hz or lower keeps the system's default mode choice.
    if (best != null && best.refreshRate > 60f) {
      window.attributes = window.attributes.apply { preferredDisplayModeId = best.modeId }
    }
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled){})
  }

  /**
   * On Android R and below, moves root activities to the background
   * instead of finishing them.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Returns false when this activity is not the root of its task, so the back press finishes
      // it normally.
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
