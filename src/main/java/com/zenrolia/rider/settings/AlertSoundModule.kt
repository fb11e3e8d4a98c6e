package com.zenrolia.rider.settings

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.zenrolia.rider.push.NotificationChannels

/**
 * Lets the Settings screen list the device's tones, pick one as the order
 * chime, and preview it. The chosen tone is applied to the order-alert channel
 * immediately.
 */
class AlertSoundModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AlertSound"

    private var preview: MediaPlayer? = null

    /** Every available chime: bundled default + system alarms + ringtones + notifications. */
    @ReactMethod
    fun list(promise: Promise) {
        runCatching {
            // selected() falls back to the bundled chime when the saved tone is no longer
            // playable, so in that case the bundled entry is the one flagged as selected.
            val active = AlertSoundStore.selected(reactApplicationContext).uri.toString()
            val out = Arguments.createArray()
            AlertSoundStore.catalogue(reactApplicationContext).forEach { s ->
                out.pushMap(Arguments.createMap().apply {
                    putString("uri", s.uri.toString())
                    putString("label", s.label)
                    putBoolean("bundled", s.isDefault)
                    // Matched by URI string equality, so at most one entry is flagged unless the
                    // catalogue holds two identical URIs.
                    putBoolean("selected", s.uri.toString() == active)
                })
            }
            promise.resolve(out)
        }.onFailure { promise.reject("ALERT_SOUND_LIST", it) }
    }

    /** Persist the choice and apply it to the order-alert channel right away. */
    @ReactMethod
    fun select(uri: String, label: String, promise: Promise) {
        runCatching {
            AlertSoundStore.save(reactApplicationContext, uri, label)
            // Runs after save so that selected(), and with it the channel id, already reflects the
            // new tone.
            NotificationChannels.ensureLoud(reactApplicationContext)
            promise.resolve(true)
        }.onFailure { promise.reject("ALERT_SOUND_SELECT", it) }
    }

    /** Currently chosen tone + label, so the UI can show it and pre-select it. */
    @ReactMethod
    fun current(promise: Promise) {
        runCatching {
            val s = AlertSoundStore.selected(reactApplicationContext)
            promise.resolve(Arguments.createMap().apply {
                putString("uri", s.uri.toString())
                putString("label", s.label)
                putBoolean("bundled", s.isDefault)
                putBoolean("vibrate", AlertSoundStore.vibrateEnabled(reactApplicationContext))
            })
        }.onFailure { promise.reject("ALERT_SOUND_CURRENT", it) }
    }

    /** Toggle the notification vibration; applied to the channel immediately. */
    @ReactMethod
    fun setVibrate(on: Boolean, promise: Promise) {
        runCatching {
            AlertSoundStore.setVibrateEnabled(reactApplicationContext, on)
            NotificationChannels.ensureLoud(reactApplicationContext)
            promise.resolve(true)
        }.onFailure { promise.reject("ALERT_SOUND_VIBRATE", it) }
    }

    /** Play a tone once at alert volume so the rider can hear it before choosing. */
    @ReactMethod
    fun preview(uri: String, promise: Promise) {
        // Stopped outside runCatching so the previous tone is silenced even when the new one then
        // fails to load; only one preview plays at a time.
        stopPreviewInternal()
        var created: MediaPlayer? = null
        runCatching {
            val mp = MediaPlayer().also { created = it }
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(reactApplicationContext, Uri.parse(uri))
            mp.isLooping = false
            // Synchronous prepare blocks the calling thread until the tone is loaded.
            mp.prepare()
            mp.start()
            // Stored only after start succeeds; a failed attempt releases its player here.
            preview = mp
            promise.resolve(true)
        }.onFailure { runCatching { created?.release() }; promise.reject("ALERT_SOUND_PREVIEW", it) }
    }

    @ReactMethod
    fun stopPreview(promise: Promise) {
        stopPreviewInternal()
        promise.resolve(true)
    }

    private fun stopPreviewInternal() {
        // Errors from stopping or releasing are swallowed, and the reference is cleared either
        // way.
        runCatching { preview?.stop(); preview?.release() }
        preview = null
    }

    /**
     * Releases the player when the bridge is torn down so playback cannot outlive the JS side.
     */
    override fun onCatalystInstanceDestroy() {
        stopPreviewInternal()
        super.onCatalystInstanceDestroy()
    }
}
