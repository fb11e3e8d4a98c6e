/*
 * Starts the app process: the React host is built lazily from the autolinked packages plus
 * RiderPackage, and onCreate sets the new-architecture release level, loads React Native, creates
 * the notification channels, then notifies Expo lifecycle listeners, in that order. Configuration
 * changes are passed to the same Expo dispatcher.
 */
package com.zenrolia.rider

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.zenrolia.rider.push.NotificationChannels
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, so the package list is assembled and RiderPackage appended only once.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here.
          add(RiderPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Falls back to STABLE if the release level name is not recognised.
    val releaseLevel = try {
        ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
    }
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    loadReactNative(this)
    // Channels are created after React Native loads and before Expo listeners hear of the
    // creation.
    NotificationChannels.ensureAll(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
