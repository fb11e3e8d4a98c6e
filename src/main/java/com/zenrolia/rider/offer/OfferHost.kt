/*
 * Owns the single incoming-offer card and its ringer, whichever surface shows the card.
 * showOverlay adds the card in its own system window, and showInActivity adds it to an Activity's
 * layout. Both first clear any previous card, then create it through newCard and start the ring
 * through begin. Accepting, being taken or dismissed ends in close, which stops the sound, removes
 * the volume observer and takes the overlay down or finishes the host Activity. The shared fields
 * (card, root, mode, ringer, data, hostActivity) describe only the current card, and each show
 * path resets them before filling them again.
 */
package com.zenrolia.rider.offer

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.zenrolia.rider.MainActivity
import com.zenrolia.rider.call.CallRinger
import java.lang.ref.WeakReference

/**
 * The single, shared ring-render path for an incoming ride offer.
 *
 * The same card is shown on each surface:
 *  - system overlay at the top of the screen → [showOverlay]
 *  - inside an Activity, e.g. [OfferActivity] → [showInActivity]
 *  - fallback launch of [OfferActivity] → [startActivity]
 *
 * While the card rings, a volume key or a volume change silences the ring but
 * leaves the card up.
 */
object OfferHost {

    // Shared mutable ring state. Every mutation runs on the main thread so a
    // stop/accept never acts on a card that is already gone.
    private val main = Handler(Looper.getMainLooper())
    /**
     * This holds only the overlay's window root; in Activity mode the card lives in the Activity's
     * own tree, so it stays null.
     */
    private var root: View? = null
    private var mode: Mode? = null
    private var card: OfferCard? = null
    private var ringer: CallRinger? = null
    /**
     * The extras of the current card, set by newCard and read by accept and by the ref checks in
     * onStop and dismiss.
     */
    private var data: Map<String, String> = emptyMap()
    // Offer id of the current card, or empty.
    val offerId: String get() = data["offer_id"] ?: ""
    /**
     * The notification to cancel on accept; 0 or below means none.
     */
    private var notifId = 0
    /**
     * A weak reference, so holding it here does not keep a finished host Activity in memory.
     */
    private var hostActivity: WeakReference<Activity>? = null
    private var volumeObserver: ContentObserver? = null
    /** True while the ringer is active. */
    val isRinging: Boolean get() = ringer != null

    /**
     * The mode tells close and clear how to tear the card down: remove a window, or finish an
     * Activity.
     */
    private enum class Mode { OVERLAY, ACTIVITY }

    /**
     * Whether a system overlay can be shown right now: `SYSTEM_ALERT_WINDOW` must
     * be held, the screen interactive, and the keyguard not locked.
     */
    fun canOverlay(context: Context): Boolean {
        if (!Settings.canDrawOverlays(context)) return false
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A missing PowerManager counts as not interactive, and a missing KeyguardManager counts
        // as unlocked.
        return pm?.isInteractive == true && km?.isKeyguardLocked != true
    }

    /** Show the card as a system overlay at the top of the screen. */
    fun showOverlay(context: Context, d: Map<String, String>, nId: Int) {
        val app = context.applicationContext
        // All overlay work is posted to the main thread, and clear runs first so two cards never
        // exist at once.
        main.post {
            clear(app)
            try {
                // The wrapper pads the card by 8 dp on the sides and top and 16 dp at the bottom;
                // clipChildren off lets the card draw past its own bounds.
                val wrapper = FrameLayout(app).apply { clipChildren = false; setPadding(dp(app, 8), dp(app, 8), dp(app, 8), dp(app, 16)) }
                val c = newCard(app, d, nId)
                wrapper.addView(c, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                           else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
                // Because the window is not focusable it receives no key events, so the volume
                // keys cannot reach it; watchVolume stands in for them in this mode.
                val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN

                val lp = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    type, flags, PixelFormat.TRANSLUCENT
                )
                lp.gravity = Gravity.TOP
                // Offsetting by the status bar height puts the card just below it instead of under
                // it.
                lp.y = statusBar(app)

                (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(wrapper, lp)
                // root and mode are set only after addView succeeds, so if it throws the state
                // stays cleared and the catch falls back to OfferActivity.
                root = wrapper; mode = Mode.OVERLAY
                watchVolume(app)
                // The overlay path passes hinge = false and the Activity path passes hinge = true.
                begin(app, c, hinge = false)
            } catch (e: Exception) {
                // The overlay could not be added — fall back to the full-screen Activity.
                startActivity(app, d, nId)
            }
        }
    }

    /** Show the card at the bottom of [container] inside [activity]. */
    fun showInActivity(activity: Activity, container: ViewGroup, d: Map<String, String>, nId: Int) {
        // Unlike showOverlay, this runs directly on the caller's thread; OfferActivity calls it
        // from onCreate on the main thread.
        val app = activity.applicationContext
        clear(app)
        val c = newCard(activity, d, nId)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.BOTTOM
        val m = dp(activity, 10)
        // The bottom margin adds the navigation bar height, so the card clears the system buttons.
        lp.setMargins(m, 0, m, m + navBar(activity))
        container.addView(c, lp)
        // mode = ACTIVITY with a live hostActivity is what lets close and clear finish this
        // Activity later.
        this.root = null; this.mode = Mode.ACTIVITY; hostActivity = WeakReference(activity)
        begin(activity, c, hinge = true)
    }

    /** Fallback: launch [OfferActivity] full screen. */
    fun startActivity(context: Context, d: Map<String, String>, nId: Int) {
        // Launch failures are swallowed, so a failed fallback leaves no card and no ring.
        try { context.startActivity(activityIntent(context, d, nId)) } catch (e: Exception) {}
    }

    fun activityIntent(context: Context, d: Map<String, String>, nId: Int): Intent =
        Intent(context, OfferActivity::class.java).apply {
            // NEW_TASK is required because callers such as the showOverlay fallback pass an
            // application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Every map entry becomes a String extra; "notif_id" is added as an Int, which
            // OfferActivity reads with getIntExtra.
            d.forEach { (k, v) -> putExtra(k, v) }
            putExtra("notif_id", nId)
        }

    /**
     * Silence the ring but leave the card on screen; never accepts. Does nothing
     * without a card. Runs on main.
     */
    fun silence() {
        main.post {
            // The card check runs on the main thread, so a silence that arrives after close does
            // nothing.
            if (card != null) { stopSound(); card?.markSilenced() }
        }
    }

    /**
     * The offer was taken or moved. A non-empty [ref] that names a different
     * offer than the current one is ignored.
     */
    fun onStop(context: Context, ref: String, reason: String) {
        main.post {
            val c = card ?: return@post
            // An empty ref, or a card with no offer_id, matches any offer; only two non-empty ids
            // that differ cause a skip.
            if (ref.isNotEmpty() && offerId.isNotEmpty() && ref != offerId) return@post
            stopSound()
            if (reason == "moved") {
                // Moved: mark the card and keep it up.
                c.markMoved()
            } else {
                c.markTaken()
                // The taken state stays on screen for 2.2 s, then close runs, unless a newer card
                // has replaced this one by then.
                main.postDelayed({ if (card === c) close(context.applicationContext) }, 2200)
            }
        }
    }

    /** Close the card without accepting. Ignores a [ref] for another offer. */
    fun dismiss(context: Context, ref: String) {
        main.post {
            if (card == null) return@post
            if (ref.isNotEmpty() && offerId.isNotEmpty() && ref != offerId) return@post
            close(context.applicationContext)
        }
    }

    // ---------------------------------------------------------------- internals

    private fun newCard(ctx: Context, d: Map<String, String>, id: Int): OfferCard {
        // data and notifId are replaced before the card is built, so offerId and accept already
        // refer to the new offer.
        data = d; notifId = id
        val app = ctx.applicationContext
        return OfferCard(ctx, d, { accept(app) }, { stopSound() }).also { card = it }
    }

    private fun begin(ctx: Context, c: OfferCard, hinge: Boolean) {
        stopSound()
        // Any previous ringer is stopped first, so there is never more than one CallRinger
        // playing.
        ringer = CallRinger(ctx.applicationContext).also { it.start("") }
        // Posting delays start until the card has been attached to its parent.
        c.post { c.start(hinge) }
    }

    /**
     * ringer is set to null even if stop throws, so isRinging turns false either way.
     */
    private fun stopSound() { try { ringer?.stop() } catch (e: Exception) {}; ringer = null }

    /** Open [MainActivity] with the accept deep link, then close the card. */
    private fun accept(app: Context) {
        stopSound()
        // The offer id, extras and card are captured now, so the delayed launch still opens the
        // offer that was accepted even if state changes during the 650 ms, and closes no newer card.
        val ref = offerId
        val extras = data
        val accepted = card
        if (notifId > 0) (app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(notifId)
        main.postDelayed({
            val host = hostActivity?.get()
            val uri = if (extras["card_mode"] == "order") Uri.parse("mateshwaririder://order?accept=${extras["order_id"] ?: ""}") else Uri.parse("mateshwaririder://offer?accept=$ref")
            val open = Intent(Intent.ACTION_VIEW, uri, app, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            val go = {
                try {
                    // The host Activity launches the intent while it is alive; otherwise the
                    // application context does, which the NEW_TASK flag allows.
                    if (host != null && !host.isFinishing) host.startActivity(open)
                    else app.startActivity(open)
                } catch (e: Exception) {}
                if (card === accepted) close(app)
            }
            // Over the lock screen, dismiss the keyguard before opening the app.
            if (host is OfferActivity && !host.isFinishing) {
                host.dismissKeyguardThen(go)
            } else go()
        }, 650)
    }

    /**
     * Stop the ring and take the card down: the overlay slides up and is
     * removed, or the host Activity is finished.
     */
    private fun close(app: Context) {
        stopSound()
        unwatchVolume(app)
        card?.stopAll(); card = null
        // Snapshotting and nulling root and mode first means a repeated close finds nothing left
        // to remove or finish.
        val r = root; val m = mode; root = null; mode = null
        when (m) {
            // The overlay slides up by its own height plus 40 px over 220 ms, and the window is
            // removed only when the slide ends.
            Mode.OVERLAY -> if (r != null) r.animate().translationY(-r.height.toFloat() - 40f).setDuration(220).withEndAction {
                try { (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(r) } catch (e: Exception) {}
            }.start()
            Mode.ACTIVITY -> hostActivity?.get()?.let { if (!it.isFinishing) it.finish() }
            null -> {}
        }
        hostActivity = null
    }

    /**
     * Unlike close, this removes the overlay at once with no animation, because a new card is
     * about to replace it.
     */
    private fun clear(app: Context) {
        val r = root; val m = mode
        card?.stopAll(); card = null; root = null; mode = null
        stopSound()
        unwatchVolume(app)
        when (m) {
            Mode.OVERLAY -> try {
                (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(r)
            } catch (e: Exception) {}
            Mode.ACTIVITY -> hostActivity?.get()?.let { if (!it.isFinishing) it.finish() }
            null -> {}
        }
        hostActivity = null
    }

    /** Silence the ring whenever a system setting, such as a stream volume, changes. */
    private fun watchVolume(app: Context) {
        // Unregistering first keeps at most one observer registered.
        unwatchVolume(app)
        val o = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                // User moved the volume mid-ring. Same semantics as the volume
                // keys: stop the noise, keep the card up, never accept.
                silence()
            }
        }
        // Descendant notifications are on, so a change to any system setting, not only a volume,
        // calls silence; the observer is stored only if registration succeeds.
        try { app.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, o); volumeObserver = o } catch (e: Exception) {}
    }

    private fun unwatchVolume(app: Context) {
        val o = volumeObserver ?: return
        try { app.contentResolver.unregisterContentObserver(o) } catch (e: Exception) {}
        volumeObserver = null
    }

    // ------------------------------------------------------------- utils

    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()
    private fun statusBar(c: Context): Int {
        val id = c.resources.getIdentifier("status_bar_height", "dimen", "android")
        // If the platform dimension is not found, 24 dp is used instead.
        return if (id > 0) c.resources.getDimensionPixelSize(id) else dp(c, 24)
    }
    private fun navBar(c: Context): Int {
        val id = c.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // A missing navigation-bar dimension counts as 0, so no extra margin is added.
        return if (id > 0) c.resources.getDimensionPixelSize(id) else 0
    }
}
