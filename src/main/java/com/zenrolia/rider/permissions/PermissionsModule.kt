/*
 * Gives the JS app a snapshot of four system grants and opens the settings screens that change
 * them. checkPermissions resolves one map with hasOverlay, hasFullScreen, isBatteryIgnored and
 * areNotificationsEnabled. Each opener starts a settings activity and resolves true; if that
 * throws, it hands the same promise to a broader screen, passing from overlay, battery or
 * full-screen requests through notification settings down to app details. Only checkPermissions
 * and openAppDetailsSettings reject, and each promise is settled once along any path.
 */
package com.zenrolia.rider.permissions

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class PermissionsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "PermissionsModule"
    }

    @ReactMethod
    fun checkPermissions(promise: Promise) {
        try {
            val map: WritableMap = Arguments.createMap()

            // 1. Overlay + Fullscreen + Battery checks.
            map.putBoolean("hasOverlay", Settings.canDrawOverlays(reactContext))

            // Full-screen intent permission is reported as granted below Android 14 and when the
            // service is missing.
            val hasFullScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
              val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
              nm?.canUseFullScreenIntent() ?: true
            } else {
              true
            }
            map.putBoolean("hasFullScreen", hasFullScreen)

            val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager is reported as not exempt, so the app keeps asking.
            map.putBoolean("isBatteryIgnored", powerManager?.isIgnoringBatteryOptimizations(reactContext.packageName) ?: false)
            
            // 2. Notification enabled
            val notificationManagerCompat = NotificationManagerCompat.from(reactContext)
            map.putBoolean("areNotificationsEnabled", notificationManagerCompat.areNotificationsEnabled())

            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("PERM_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openOverlaySettings(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + reactContext.packageName))
            // A non-Activity context can only start an activity with NEW_TASK; without it
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            // The exception comes before resolve, so the fallback settles the still-pending
            // promise.
            openAppDetailsSettings(promise)
        }
    }

    @ReactMethod
    fun openFullScreenSettings(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + reactContext.packageName))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(intent)
                promise.resolve(true)
            } else {
                // Below Android 14 there is no separate full-screen screen, so notification
                // settings are shown instead.
                openNotificationSettings(promise)
            }
        } catch (e: Exception) {
            openNotificationSettings(promise)
        }
    }

    @ReactMethod
    fun requestBatteryOptimization(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + reactContext.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            openAppDetailsSettings(promise)
        }
    }

    @ReactMethod
    fun openNotificationSettings(promise: Promise) {
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + reactContext.packageName))
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            openAppDetailsSettings(promise)
        }
    }

    @ReactMethod
    fun openAppDetailsSettings(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + reactContext.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            // This is the last screen in the fallback chain, so a failure here goes back to JS.
            promise.reject("SETTINGS_ERROR", e.message, e)
        }
    }
}
