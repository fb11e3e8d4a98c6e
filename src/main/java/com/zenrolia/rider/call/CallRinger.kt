/*
 * Drives the alert for an incoming order call: a looping tone, an optional repeating vibration and
 * a delayed spoken summary. `start` launches the tone and vibration at once and creates a
 * TextToSpeech engine only for non-blank text; `onInit` then configures it and schedules the
 * announcement on the main-looper handler. During speech the tone volume is lowered and restored
 * through that same handler. `stop` sets the `released` flag and tears down all three outputs; the
 * flag makes any later engine initialisation or pending callback do nothing.
 */
package com.zenrolia.rider.call

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.zenrolia.rider.settings.AlertSoundStore
import java.util.Locale

/**
 * Plays the chosen alert sound on loop on the alarm stream, vibrates if enabled
 * and speaks the order summary.
 */
class CallRinger(private val context: Context) : TextToSpeech.OnInitListener {

    /**
     * The alarm usage routes playback to the alarm stream, so the tone follows alarm volume
     * instead of media or ringer volume.
     */
    private val alarmAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var tts: TextToSpeech? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Once set by `stop` this is never cleared, so a late `onInit` or a queued speak cannot
     * restart output.
     */
    private var released = false
    /**
     * Kept here because speaking happens later, after asynchronous engine initialisation.
     */
    private var speech: String = ""

    fun start(speechText: String) {
        speech = speechText
        startTone()
        startVibration()
        if (speech.isNotBlank()) tts = TextToSpeech(context, this)
    }

    private fun startTone() {
        // Candidates are tried in order (user choice, bundled sound, system alarm, system
        // ringtone); `listOfNotNull` drops sources that are unavailable.
        val uris = listOfNotNull(
            AlertSoundStore.selected(context).uri,
            AlertSoundStore.bundledUri(context),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        )
        for (uri in uris) {
            var created: MediaPlayer? = null
            val mp = runCatching {
                MediaPlayer().also { created = it }.apply {
                    setAudioAttributes(alarmAttrs)
                    setDataSource(context, uri)
                    isLooping = true
                    setVolume(1f, 1f)
                    prepare()
                    start()
                }
            }.onFailure { runCatching { created?.release() } }.getOrNull()
            // The first source that prepares and starts wins; if every candidate fails, `player`
            // stays null and only vibration and speech run.
            if (mp != null) {
                player = mp
                break
            }
        }
    }

    private fun startVibration() {
        if (!AlertSoundStore.vibrateEnabled(context)) return
        runCatching {
            // Android 12 and later obtain the vibrator through VibratorManager; older versions use
            // the deprecated service directly.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            // Alternates off and on durations in milliseconds starting with a 0 ms off; repeat
            // index 0 loops the waveform until `cancel` in `stop`.
            val pattern = longArrayOf(0, 800, 400, 800, 400, 800, 400, 800)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        }
    }

    override fun onInit(status: Int) {
        // Returns when initialisation failed or when `stop` has already run before the engine
        // finished starting.
        if (status != TextToSpeech.SUCCESS || released) return
        tts?.language = Locale("en", "IN")
        tts?.setSpeechRate(0.95f)
        // Duck the tone while speaking so the announcement is heard.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                volume(0.15f)
            }

            override fun onDone(utteranceId: String?) {
                volume(1f)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                volume(1f)
            }
        })
        // Speak after a one-second delay.
        handler.postDelayed({
            if (!released && speech.isNotBlank()) {
                val params = Bundle().apply {
                    putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "CALL_ANNOUNCE")
                }
                tts?.speak(speech, TextToSpeech.QUEUE_FLUSH, params, "CALL_ANNOUNCE")
            }
        }, 1000)
    }

    /**
     * Volume changes are posted to the main-looper handler, which is also where the delayed speak
     * runs.
     */
    private fun volume(v: Float) {
        handler.post { runCatching { player?.setVolume(v, v) } }
    }

    fun stop() {
        // The flag is set first and pending handler work is cleared, so neither a delayed speak
        // nor a queued volume change acts on released objects.
        released = true
        handler.removeCallbacksAndMessages(null)
        // Each output is torn down in its own `runCatching` so a failure in one still lets the
        // others stop; fields are then nulled, so a second call does nothing.
        runCatching {
            tts?.stop()
            tts?.shutdown()
        }
        tts = null
        runCatching {
            player?.stop()
            player?.release()
        }
        player = null
        runCatching { vibrator?.cancel() }
        vibrator = null
    }
}
