/*
 * Robolectric tests of IncomingCallActivity, CallPayload and CallRinger, with the keyguard
 * reported as locked. A create listener records every MediaPlayer, and playing picks the one that
 * has started, so each test reads the ringer's tone through its shadow; a uri plays only after
 * playable has registered media info for it. Screen tests open the activity with string extras
 * plus an int notif_id and read views by id, while payload tests build CallPayload straight from
 * an Intent.
 */
package com.zenrolia.rider.call

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrolia.rider.MainActivity
import com.zenrolia.rider.R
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Jobs 3 to 6: the incoming order call screen and its ringer. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<MediaPlayer>()
    /**
     * Null when no player has started or more than one has, so two tones playing at once fail the
     * test at its non-null assertion.
     */
    private val playing get() = players.singleOrNull { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

    @Before
    fun setUp() {
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // The call screen comes up over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    private fun source(uri: Uri) = DataSource.toDataSource(app, uri)
    /**
     * Any uri not registered here has no media info for the shadow player, which is how the
     * fallback test keeps tones unavailable.
     */
    private fun playable(uri: Uri) = ShadowMediaPlayer.addMediaInfo(source(uri), ShadowMediaPlayer.MediaInfo(1000, 0))

    /**
     * notif_id defaults to -1 and is passed as an int, unlike the other extras, which are strings.
     */
    private fun open(vararg extras: Pair<String, String>, notifId: Int = -1) = Robolectric.buildActivity(
        IncomingCallActivity::class.java,
        Intent(app, IncomingCallActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) }; putExtra("notif_id", notifId) },
    ).setup().get()

    private fun IncomingCallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun IncomingCallActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The item keys as the screen reads them: n is the name, v the variant, q the quantity and a
     * the amount; the second item has only a name.
     */
    private val order = arrayOf(
        "order_id" to "42", "order_number" to "#A17", "total" to "₹250", "customer_name" to "Ravi",
        "customer_phone" to "98765", "delivery_address" to "12 MG Road", "payment_method" to "upi",
        "items_json" to """[{"n":"Paneer Roll","v":"Large","q":2,"a":150.5},{"n":"Lassi"}]""",
    )

    @Test
    fun `call screen shows the order from its extras and cancels the tray notification`() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Posts notification 7 on the order-alert channel so the screen's cancel of that notif_id
        // can be seen.
        nm.notify(7, Notification.Builder(app, AlertSoundStore.channelId(app)).setSmallIcon(android.R.drawable.ic_dialog_info).build())
        val a = open(*order, "stops_count" to "3", notifId = 7)
        assertEquals(0, shadowOf(nm).size())
        assertEquals("INCOMING DELIVERY RUN", a.text(R.id.tvAlarmTitle))
        // stops_count 3 turns the title into a delivery run and the pill into 3 STOPS.
        assertEquals("3 STOPS", a.text(R.id.tvChannelPill))
        assertEquals("#A17", a.text(R.id.tvCardOrderId))
        // The rupee sign in total is dropped on the card, and the payment tag below treats upi as
        // prepaid.
        assertEquals("250", a.text(R.id.tvCardAmount))
        assertEquals("Ravi  -  98765", a.text(R.id.tvCustomerName))
        assertEquals("12 MG Road", a.text(R.id.tvCustomerAddress))
        assertEquals("PREPAID - UPI", a.text(R.id.tvPaymentTag))
        assertEquals("Parcel Summary - 2 items", a.text(R.id.tvItemsSectionTitle))
        val rows = a.findViewById<LinearLayout>(R.id.itemsListContainer)
        assertEquals(2, rows.childCount)
        val first = rows.getChildAt(0)
        assertEquals("Paneer Roll", first.findViewById<TextView>(R.id.tvRowName).text)
        assertEquals("Large", first.findViewById<TextView>(R.id.tvRowVariant).text)
        // Worked example: q 2 and a 150.5 give "× 2   ₹150.50", with the amount shown to two
        // decimals.
        assertEquals("× 2   ₹150.50", first.findViewById<TextView>(R.id.tvRowQty).text)
        // The second item has no v, so its variant row is hidden rather than left blank.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById<View>(R.id.tvRowVariant).visibility)
    }

    @Test
    fun `blank fields hide their blocks and cash shows what to collect`() {
        // A total of "0" and a name of "null" count as blank, hiding the amount block and the info
        // box; with no items_json, items_count 3 still sets the section title, and a single note
        // row takes the place of the list.
        val empty = open("items_count" to "3", "total" to "0", "customer_name" to "null")
        assertEquals("INCOMING DELIVERY ORDER", empty.text(R.id.tvAlarmTitle))
        assertEquals("NEW ORDER", empty.text(R.id.tvChannelPill))
        assertEquals("New Delivery", empty.text(R.id.tvCardOrderId))
        assertFalse(empty.shown(R.id.llAmountBlock))
        assertFalse(empty.shown(R.id.llInfoBox))
        assertEquals("Parcel Summary - 3 items", empty.text(R.id.tvItemsSectionTitle))
        val note = empty.findViewById<LinearLayout>(R.id.itemsListContainer).getChildAt(0) as TextView
        assertEquals("Item list opens in the app", note.text)

        // The alternate keys total_amount, payment_mode and customer_address are read too; COD
        // with a total asks for that cash, and an address alone shows the info box.
        val cash = open("total_amount" to "99", "payment_mode" to "COD", "customer_address" to "Gate 2")
        assertEquals("COLLECT ₹99 CASH", cash.text(R.id.tvPaymentTag))
        assertFalse(cash.shown(R.id.tvCustomerName))
        assertTrue(cash.shown(R.id.llInfoBox))
        // Cash without a total falls back to the plain cash label.
        assertEquals("CASH ON DELIVERY", open("payment_method" to "Cash").text(R.id.tvPaymentTag))
    }

    private fun payload(vararg extras: Pair<String, String>) =
        CallPayload.from(Intent().apply { extras.forEach { putExtra(it.first, it.second) } })

    @Test
    fun `speech names the customer and amount, else the order number, else nothing, and bad items give none`() {
        // "₹ 250" is spoken as 250 rupees, with the symbol and space removed.
        assertEquals("New delivery order, for Ravi, amount 250 rupees. Please accept.",
            payload("customer_name" to "Ravi", "total" to "₹ 250").speech())
        // With no name and no amount, the order id is spoken instead.
        assertEquals("New delivery order, Order #42. Please accept.", payload("order_id" to "42").speech())
        // Blank-equivalent values give an empty string, and the fallback test shows that starting
        // the ringer with empty speech creates no TextToSpeech.
        assertEquals("", payload("total" to "0", "order_number" to "null").speech())
        // Truncated JSON yields no items instead of throwing.
        assertEquals(emptyList<CallItem>(), payload("items_json" to """[{"n":"Tea"""").items)
        // Worked example: the blank name and the bare 7 are dropped, and Tea's q 0 and a -1 leave
        // its other two fields empty; the one parsed item overrides items_count 5.
        val items = payload("items_json" to """[{"n":" "},7,{"n":"Tea","q":0,"a":-1}]""", "items_count" to "5")
        assertEquals(listOf(CallItem("Tea", "", "")), items.items)
        assertEquals(1, items.itemsCount)
    }

    @Test
    fun `ringer loops the tone, vibrates, speaks with the tone ducked, and stops cleanly`() {
        playable(AlertSoundStore.bundledUri(app))
        val ringer = CallRinger(app)
        ringer.start("New delivery order, for Ravi. Please accept.")
        val tone = shadowOf(playing!!)
        assertEquals(AlertSoundStore.bundledUri(app), tone.sourceUri)
        assertTrue(playing!!.isLooping)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        assertTrue(vibrator.isVibrating)

        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine's init is fired by hand, and the speech is then expected within 1 s.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle(1000)
        assertEquals("New delivery order, for Ravi. Please accept.", shadowOf(tts).lastSpokenText)
        // The listener is driven with the utterance id CALL_ANNOUNCE; start ducks the tone to 0.15
        // and done restores it to 1, each checked after a short idle so that posted work runs.
        shadowOf(tts).utteranceProgressListener.onStart("CALL_ANNOUNCE")
        idle(10)
        assertEquals(0.15f, tone.leftVolume)
        shadowOf(tts).utteranceProgressListener.onDone("CALL_ANNOUNCE")
        idle(10)
        assertEquals(1f, tone.leftVolume)

        // A single stop releases the player, cancels vibration and shuts the speech engine down.
        ringer.stop()
        assertEquals(ShadowMediaPlayer.State.END, tone.state)
        assertFalse(vibrator.isVibrating)
        assertTrue(shadowOf(tts).isShutdown)
    }

    @Test
    fun `ringer takes the chosen tone, then the bundled one, the alarm, the ringtone, and vibrates only when enabled`() {
        val chosen = Uri.fromFile(File.createTempFile("tone", ".wav"))
        AlertSoundStore.save(app, chosen.toString(), "Mine")
        AlertSoundStore.setVibrateEnabled(app, false)
        // Ordered from last resort to first choice. Each round registers one more uri as playable
        // while the earlier ones stay registered, so the ringer must pick the highest choice that
        // can play: round 1 gets the default ringtone, round 4 the chosen file.
        val expected = listOf(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            AlertSoundStore.bundledUri(app),
            chosen,
        )
        for (uri in expected) {
            playable(uri)
            // Cleared so that playing sees only this round's player.
            players.clear()
            val ringer = CallRinger(app).apply { start("") }
            assertEquals(source(uri), shadowOf(playing!!).dataSource)
            ringer.stop()
        }
        // Every round started with empty speech, so no TextToSpeech was ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun `silence stops the ring and disables itself, accept still opens the order`() {
        playable(AlertSoundStore.bundledUri(app))
        val a = open(*order)
        val tone = shadowOf(playing!!)
        val silence = a.findViewById<LinearLayout>(R.id.btnSilenceCall)
        // Silence ends the tone at once and disables its button, but the activity stays open for
        // accept.
        silence.performClick()
        assertEquals(ShadowMediaPlayer.State.END, tone.state)
        assertEquals("SILENCED", a.text(R.id.tvSilenceBtnText))
        assertFalse(silence.isEnabled)

        a.findViewById<LinearLayout>(R.id.btnAcceptWide).performClick()
        // Accept opens main only after a delay, so the looper is idled for 1 s first.
        idle(1000)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun `accept stops the ring and opens main with every extra and auto_accept_order`() {
        playable(AlertSoundStore.bundledUri(app))
        val a = open(*order, notifId = 9)
        val tone = shadowOf(playing!!)
        a.findViewById<LinearLayout>(R.id.btnAcceptWide).performClick()
        // The tone ends on the click, but the activity finishes only with the delayed start of
        // main.
        assertEquals(ShadowMediaPlayer.State.END, tone.state)
        assertFalse(a.isFinishing)
        idle(1000)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Every string extra is passed on unchanged, along with notif_id and auto_accept_order set
        // to "1".
        order.forEach { assertEquals(it.second, next.getStringExtra(it.first)) }
        assertEquals(9, next.getIntExtra("notif_id", 0))
        assertEquals("1", next.getStringExtra("auto_accept_order"))
        assertTrue(a.isFinishing)
    }
}
