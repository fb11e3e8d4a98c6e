/*
 * Tests the incoming-offer card under Robolectric, both as the full-screen OfferActivity and as
 * the system-window overlay that OfferHost adds. Each test opens a card through
 * OfferHost.activityIntent or showOverlay. It then moves the main looper's clock with idle so that
 * posted delays fire, and checks the result through OfferHost.isRinging, OfferHost.offerId, the
 * text in the view tree and the activities that were started. OfferHost keeps its ringing state
 * across calls, so a later card or overlay can change what an earlier one reports. The @Before
 * step must register the alert tone with ShadowMediaPlayer before any card rings.
 */
package com.zenrolia.rider.offer

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import com.zenrolia.rider.MainActivity
import com.zenrolia.rider.texts
import com.zenrolia.rider.settings.AlertSoundStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.lang.reflect.Proxy
import java.time.Duration

/** Jobs 7 to 12: the offer card, full screen or as an overlay. */
@RunWith(RobolectricTestRunner::class)
class OfferTest {

    /**
     * The getters run on each access, so they always resolve against the application Robolectric
     * set up for the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val keyguard get() = shadowOf(app.getSystemService(KeyguardManager::class.java))
    /**
     * The offer payload holds only string values; tests make variants with `+`, which replaces a
     * key that is already there, such as offer_id.
     */
    private val offer = mapOf("offer_id" to "off1", "order_id" to "77", "order_number" to "#B2",
        "customer_name" to "Asha", "delivery_address" to "4 Park St", "total" to "120", "payment_method" to "cash")

    /**
     * ShadowMediaPlayer can only play a data source that has registered media info. The duration
     * of 600_000 ms outlasts the 60 s countdown test, and the preparation delay is 0.
     */
    @Before
    fun bundledTonePlays() = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, AlertSoundStore.bundledUri(app)), ShadowMediaPlayer.MediaInfo(600_000, 0))

    /**
     * Runs every main-looper task due within the next ms milliseconds and advances the clock, so
     * the card's timed steps (650 ms, 2.2 s, 60 s) happen only inside these calls.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Posts a minimal notification under the given id, so a test can check that the card cancels
     * it.
     */
    private fun notifyTray(id: Int) = nm.notify(id, Notification.Builder(app, "x").setSmallIcon(android.R.drawable.ic_dialog_info).build())

    /**
     * setup() takes the activity through create, start and resume; the 100 ms idle then lets the
     * work the card posts run before any assertion.
     */
    private fun openActivity(data: Map<String, String> = offer, notifId: Int = 0): OfferActivity {
        val a = Robolectric.buildActivity(OfferActivity::class.java, OfferHost.activityIntent(app, data, notifId)).setup().get()
        idle(100)
        return a
    }

    /**
     * Depth-first search in child index order that returns the first TextView whose text equals
     * the given string, or null if none matches.
     */
    private fun View.find(text: String): TextView? = when (this) {
        is TextView -> takeIf { this.text == text }
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /**
     * Down at x 0, then move and up at x 5000, all with one timestamp. The distance lies well past
     * the knob's track, so the tests expect the gesture to count as a full slide.
     */
    private fun slide(root: View) {
        val knob = root.find("➜")!!
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 5000f, MotionEvent.ACTION_UP to 5000f).forEach { (action, x) ->
            knob.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 0f, 0))
        }
    }

    private val OfferActivity.screen get() = window.decorView

    @Test
    fun `offer activity cancels its notification, shows the clock and the card, and rings`() {
        notifyTray(5)
        val a = openActivity(notifId = 5)
        assertEquals(0, shadowOf(nm).size())
        val texts = a.screen.texts()
        // The first text on screen must be a clock of H:MM or HH:MM, for example "9:05" or
        // "21:05".
        assertTrue(texts[0], texts[0].matches(Regex("\\d{1,2}:\\d{2}")))
        // With payment_method "cash", the total of 120 appears both with the currency sign and
        // inside the cash collection line.
        assertTrue(texts.containsAll(listOf("#B2", "Asha", "4 Park St", "₹120", "COLLECT ₹120 CASH", "SILENCE", "Slide karke Accept karo")))
        assertTrue(OfferHost.isRinging)
        assertEquals("off1", OfferHost.offerId)
    }

    @Test
    fun `the overlay puts the card at the top of a system window`() {
        // canOverlay needs the overlay permission and returns false while the keyguard is locked;
        // the lock is cleared before showOverlay is called.
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(OfferHost.canOverlay(app))
        keyguard.setKeyguardLocked(true)
        assertFalse(OfferHost.canOverlay(app))
        keyguard.setKeyguardLocked(false)

        OfferHost.showOverlay(app, offer, 3)
        idle(100)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // single() fails if the overlay added no window or more than one.
        val window = wm.views.single()
        val lp = window.layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.TOP, lp.gravity)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type)
        assertTrue(window.texts().contains("#B2"))
        assertTrue(OfferHost.isRinging)
    }

    @Test
    fun `the overlay falls back to the offer activity when its window cannot be added`() {
        // A proxy WindowManager whose addView throws BadTokenException; every other method returns
        // null.
        val refusing = Proxy.newProxyInstance(WindowManager::class.java.classLoader, arrayOf(WindowManager::class.java)) { _, m, _ ->
            if (m.name == "addView") throw WindowManager.BadTokenException("permission denied") else null
        }
        // The wrapper returns itself as its application context, so code that switches to the
        // application context still reaches the refusing window manager.
        val ctx = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getSystemService(name: String): Any? = if (name == WINDOW_SERVICE) refusing else super.getSystemService(name)
        }
        OfferHost.showOverlay(ctx, offer, 3)
        idle(100)
        // The fallback start is recorded on the application's shadow, and it carries offer_id and
        // notif_id 3 as extras. Ringing stays off when the overlay could not be added.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(OfferActivity::class.java.name, next.component?.className)
        assertEquals("off1", next.getStringExtra("offer_id"))
        assertEquals(3, next.getIntExtra("notif_id", 0))
        assertFalse(OfferHost.isRinging)
    }

    @Test
    fun `a full slide accepts - ring stops, keyguard goes first, then main opens the offer link and the card closes`() {
        // With the keyguard locked, the ring stops and "Accepted" shows at once. Even after 650 ms
        // nothing starts while the keyguard stays locked. Unlocking lets MainActivity open the
        // offer link with accept=off1, and the card finishes.
        keyguard.setKeyguardLocked(true)
        val a = openActivity()
        slide(a.screen)
        assertFalse(OfferHost.isRinging)
        assertTrue(a.screen.texts().contains("Accepted"))
        idle(650)
        assertNull(shadowOf(a).peekNextStartedActivity())
        keyguard.setKeyguardLocked(false)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("mateshwaririder://offer?accept=off1", next.dataString)
        assertTrue(a.isFinishing)
    }

    @Test
    fun `an order card opens the order link and cancels its notification on accept, and a new offer meanwhile stays`() {
        // In order mode the link uses order_id 77 instead of offer_id. Notification 8 is posted
        // after the card opens, and the accept slide cancels it.
        val a = openActivity(offer + ("card_mode" to "order"), notifId = 8)
        notifyTray(8)
        slide(a.screen)
        assertEquals(0, shadowOf(nm).size())
        // A new offer arrives before the 650 ms step; once the accepted card hands off, off2 must
        // still be ringing.
        OfferHost.showOverlay(app, offer + ("offer_id" to "off2"), 0)
        idle(650)
        assertEquals("mateshwaririder://order?accept=77", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(OfferHost.isRinging)
    }

    @Test
    fun `volume keys and back silence the ring but keep the card`() {
        val a = openActivity()
        // onKeyDown returns true, so the volume key is consumed. The ring stops, but the card
        // stays and shows "SILENCED".
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        idle(10)
        assertFalse(OfferHost.isRinging)
        assertTrue(a.screen.texts().contains("SILENCED"))

        val b = openActivity()
        // Back only silences the ring here; the card does not finish.
        @Suppress("DEPRECATION") b.onBackPressed()
        idle(10)
        assertFalse(OfferHost.isRinging)
        assertFalse(b.isFinishing)
        assertTrue(b.screen.texts().containsAll(listOf("#B2", "SILENCED")))
    }

    @Test
    fun `a settings change silences the overlay, and so does the card's own control`() {
        OfferHost.showOverlay(app, offer, 0)
        idle(100)
        // A change notice on one of the system volume setting URIs reaches the overlay and stops
        // its ring.
        app.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS_INT[3]), null)
        idle(10)
        assertFalse(OfferHost.isRinging)

        val a = openActivity()
        // The click stops the ring with no idle in between.
        a.screen.find("SILENCE")!!.performClick()
        assertFalse(OfferHost.isRinging)
        assertTrue(a.screen.texts().contains("SILENCED"))
    }

    @Test
    fun `moved keeps the card, taken closes it after 2_2 s unless a new offer came, another offer's ref is ignored`() {
        val a = openActivity()
        // "taken" with another offer's ref leaves off1 ringing. "moved" for off1 stops the ring
        // and keeps the card open.
        OfferHost.onStop(app, "other", "taken")
        idle(10)
        assertTrue(OfferHost.isRinging)

        OfferHost.onStop(app, "off1", "moved")
        idle(3000)
        assertFalse(OfferHost.isRinging)
        assertTrue(a.screen.texts().contains("Offer moved"))
        assertFalse(a.isFinishing)

        val b = openActivity()
        OfferHost.onStop(app, "", "taken")
        // "taken" closes the card at 2.2 s: at 2100 ms it shows the text but is still open, and by
        // 2300 ms it has finished.
        idle(2100)
        assertTrue(b.screen.texts().contains("Taken by another rider"))
        assertFalse(b.isFinishing)
        idle(200)
        assertTrue(b.isFinishing)

        openActivity()
        OfferHost.onStop(app, "", "taken")
        idle(1000)
        // A new offer at 1000 ms, inside the 2.2 s window, keeps the ring going past the point
        // where the close would have happened.
        OfferHost.showOverlay(app, offer + ("offer_id" to "off2"), 0)
        idle(1300)
        assertTrue(OfferHost.isRinging)
    }

    @Test
    fun `the countdown runs out after 60 s - the ring stops and the offer shows expired`() {
        val a = openActivity()
        // Still ringing at 30 s. At 60 s the ring stops and "Offer expired" shows, while the card
        // stays open.
        idle(30_000)
        assertTrue(OfferHost.isRinging)
        idle(30_000)
        assertFalse(OfferHost.isRinging)
        assertTrue(a.screen.texts().contains("Offer expired"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun `RiderOffer dismiss closes the card unless it names another offer`() {
        // Setting up MainActivity starts the React host, whose context holds the RiderOffer module
        // under that name; dismiss with another id leaves the card open, and dismiss with off1
        // finishes it and stops the ring.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ctx = (main.application as com.zenrolia.rider.MainApplication).reactHost.currentReactContext as ReactApplicationContext
        val module = ctx.getNativeModule("RiderOffer") as OfferModule
        val a = openActivity()
        module.dismiss("other")
        idle(10)
        assertFalse(a.isFinishing)
        module.dismiss("off1")
        idle(10)
        assertTrue(a.isFinishing)
        assertFalse(OfferHost.isRinging)
    }
}
