/*
 * Registers the app's three hand-written native modules with React Native through one
 * ReactPackage, all built on the same ReactApplicationContext.
 */
package com.zenrolia.rider

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.zenrolia.rider.offer.OfferModule
import com.zenrolia.rider.permissions.PermissionsModule
import com.zenrolia.rider.settings.AlertSoundModule

/** The app's own native modules, which autolinking cannot find: RiderOffer, PermissionsModule, AlertSound. */
class RiderPackage : ReactPackage {
  /**
   * Each call builds a fresh instance of every module, all sharing the context React passes in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(OfferModule(reactContext), PermissionsModule(reactContext), AlertSoundModule(reactContext))
}
