/*
 * Shows an incoming offer full screen over the lock screen and hands the shared offer card to
 * OfferHost. onCreate sets the window flags, cancels the notification that launched it, builds a
 * clock over a radial background, and passes the intent's string extras to
 * OfferHost.showInActivity, which adds the card to the bottom of that layout. While the card is
 * up, the volume keys and Back only silence the ring through OfferHost. When an offer is accepted,
 * OfferHost calls dismissKeyguardThen so the keyguard is dismissed before the app opens.
 */
package com.zenrolia.rider.offer

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen incoming-offer surface shown over the lock screen.
 *
 * Builds a plain platform View tree (clock over a radial background) and lets
 * [OfferHost] place the offer card inside it.
 */
class OfferActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 27 the Activity methods replace the deprecated window flags; either branch lets
        // the card show on a locked device and wake the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display on for as long as this Activity is in front, so the screen does not
        // time out while the offer rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The id arrives as an Int extra; 0 is the default when it is missing, and only a positive
        // id cancels a notification.
        val id = intent.getIntExtra("notif_id", 0)
        if (id > 0) (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(id)

        // ---- lock-screen style background -------------------------------
        val root = FrameLayout(this)
        root.background = GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            setColors(intArrayOf(0xFF5B1230.toInt(), 0xFF140A10.toInt()))
            // The radius is 75% of the screen height, so on a 2000 px tall screen the gradient
            // spreads 1500 px from its centre at the top middle (0.5, 0).
            gradientRadius = root.resources.displayMetrics.heightPixels * 0.75f
            setGradientCenter(0.5f, 0f)
        }

        val clock = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        clock.addView(TextView(this).apply {
            // Both clock lines are formatted once when the Activity is created and are never
            // refreshed.
            text = SimpleDateFormat("h:mm", Locale.US).format(Date())
            textSize = 58f; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        })
        clock.addView(TextView(this).apply {
            text = SimpleDateFormat("EEEE, d MMMM", Locale.US).format(Date())
            textSize = 13f; setTextColor(0xB3FFFFFF.toInt()); gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        })
        // The clock sits 72 dp below the top; at density 2.0 that is 144 px.
        root.addView(clock, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.TOP; topMargin = (72 * resources.displayMetrics.density).toInt() })

        setContentView(root)

        // Pass every string extra of the launching intent on to the shared card.
        val stringExtras = HashMap<String, String>()
        // Only String extras are copied; the Int "notif_id" yields null from getStringExtra and is
        // skipped, so it travels separately as id.
        intent.extras?.keySet()?.forEach { k -> intent.getStringExtra(k)?.let { stringExtras[k] = it } }
        // This clears any card already showing (an overlay or another host Activity) before adding
        // the new one to root.
        OfferHost.showInActivity(this, root, stringExtras, id)
    }

    /**
     * Volume Up or Volume Down silences the ring through [OfferHost]; the card
     * stays up. Both keys are consumed so the system doesn't also change the
     * volume. Every other key falls through to the default behaviour.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                OfferHost.silence()
                true // swallow — we handled it, don't let the system move the volume
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // Back only silences the ring; it neither closes nor declines the card.
    @Suppress("DEPRECATION")
    override fun onBackPressed() { OfferHost.silence() }

    /**
     * Asks the system to dismiss the keyguard and runs [run] once it reports back,
     * whatever the outcome. Runs [run] right away when the keyguard isn't locked.
     */
    fun dismissKeyguardThen(run: () -> Unit) {
        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // requestDismissKeyguard needs API 26; below that, or with no KeyguardManager, run
        // executes at once, just as when the device is unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked) {
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                // All three outcomes call run, so the caller always continues, even if the
                // keyguard stays up after a cancel or an error.
                override fun onDismissSucceeded() { run() }
                override fun onDismissCancelled() { run() }
                override fun onDismissError() { run() }
            })
        } else run()
    }
}
