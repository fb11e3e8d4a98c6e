/*
 * Drives the three native modules through the live React context that MainActivity's setup
 * creates, calling them the way JavaScript would, with a TestPromise that every call must settle
 * exactly once. Permission calls are checked through Robolectric shadows of the settings, power
 * and notification services, and through the activities they start. Tone calls run against
 * FakeMedia as the media store and against real NotificationManager channels, and preview is
 * watched through ShadowMediaPlayer.
 */
package com.zenrolia.rider

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.zenrolia.rider.offer.OfferModule
import com.zenrolia.rider.permissions.PermissionsModule
import com.zenrolia.rider.settings.AlertSoundModule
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Jobs 13 to 19: the native modules, called as the JavaScript side calls them. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {

    /** A settled promise: what it resolved to, or the code it rejected with. */
    class TestPromise : Promise {
        var value: Any? = null
        var code: String? = null
        /**
         * Resolves and rejects are counted together, so call() can fail a method that settles
         * twice or not at all; value stays null when the promise was only rejected.
         */
        var settled = 0
        override fun resolve(value: Any?) { this.value = value; settled++ }
        override fun reject(code: String, throwable: Throwable) { this.code = code; settled++ }
        override fun reject(code: String, message: String?, throwable: Throwable) { this.code = code; settled++ }
    }

    /** The media store's tones: 45 alarms (the first also a ringtone), one ringtone, one notification. */
    class FakeMedia : ContentProvider() {
        /**
         * Each row is id, title and space-separated type flags; Alarm 1 carries both is_alarm and
         * is_ringtone, giving 47 rows in all.
         */
        private val rows = (1..45).map { listOf(it, "Alarm $it", "is_alarm" + if (it == 1) " is_ringtone" else "") } +
            listOf(listOf(100, "Ring", "is_ringtone"), listOf(200, "Ding", "is_notification"))

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                // Only the internal volume answers; a query on any other volume gets an empty
                // cursor with the requested columns.
                if (uri.pathSegments.first() != "internal") return@apply
                // A row matches when any of its flags appears anywhere in the selection text, so a
                // selection naming is_ringtone returns Alarm 1 and Ring, and a null selection
                // matches nothing. The _id, title and title_key columns get the row's values; any
                // other column gets its own name with the double quotes trimmed.
                rows.filter { r -> (r[2] as String).split(" ").any { selection.orEmpty().contains(it) } }.forEach { r ->
                    addRow(projection!!.map { when (it) { "_id" -> r[0]; "title", "title_key" -> r[1]; else -> it.trim('"') } })
                }
            }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * The provider is read-only: an insert gives no uri, and a delete or update touches 0
         * rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var ctx: ReactApplicationContext
    /**
     * Looks a module up by its reported name; because the cast is unchecked, a wrong type fails
     * only where the typed getter's result is used.
     */
    private fun <T> module(name: String) = @Suppress("UNCHECKED_CAST") (ctx.getNativeModule(name) as T)
    private val offers get() = module<OfferModule>("RiderOffer")
    private val permissions get() = module<PermissionsModule>("PermissionsModule")
    private val sounds get() = module<AlertSoundModule>("AlertSound")
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun loadMain() {
        // Each test starts MainActivity first so the React host has a current context to read
        // modules from.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ctx = (app as MainApplication).reactHost.currentReactContext!!
    }

    /**
     * This assumes the module settles synchronously, since the settle count is checked as soon as
     * the block returns.
     */
    private fun call(block: (Promise) -> Unit) = TestPromise().also(block).also { assertEquals(1, it.settled) }

    @Suppress("UNCHECKED_CAST")
    private fun TestPromise.map() = (value as WritableMap).toHashMap()

    @Test
    fun `RiderOffer reports the native offer and emits order pushes to the live app`() {
        // The whole constants map is compared, so adding or renaming a constant fails here.
        assertEquals(mapOf("hasNativeOffer" to true, "hasOrderCard" to true), offers.getConstants())
        assertTrue(OfferModule.emitOrderPush("o9"))
        // single() also fails if the emit produced more than one device event.
        val (name, payload) = ctx.deviceEvents.single()
        assertEquals("riderOrderPush", name)
        assertEquals(mapOf("order_id" to "o9"), (payload as WritableMap).toHashMap())
    }

    @Test
    fun `emitOrderPush answers false once no React instance runs`() {
        // Reads the module once while the React instance still runs, and discards the result.
        offers
        (app as MainApplication).reactHost.destroy()
        assertFalse(OfferModule.emitOrderPush("o9"))
        assertTrue(ctx.deviceEvents.isEmpty())
    }

    @Test
    fun `checkPermissions resolves the four flags`() {
        // Overlay and battery are set to true and notifications to false, so a swapped flag shows
        // up; full screen is compared with the platform's own answer.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(nm).setNotificationsEnabled(false)
        val flags = call { permissions.checkPermissions(it) }.map()
        assertEquals(mapOf("hasOverlay" to true, "hasFullScreen" to nm.canUseFullScreenIntent(),
            "isBatteryIgnored" to true, "areNotificationsEnabled" to false), flags)
    }

    /**
     * Pops the next started activity from the application's shadow, so each check consumes one
     * start in call order; it returns null once none are left.
     */
    private fun opened() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun `each permission screen opens its settings page for this app`() {
        val pkg = "package:" + app.packageName
        assertEquals(true, call { permissions.openOverlaySettings(it) }.value)
        opened().let { assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action); assertEquals(pkg, it.dataString) }
        call { permissions.openFullScreenSettings(it) }
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened().action)
        call { permissions.requestBatteryOptimization(it) }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened().action)
        call { permissions.openNotificationSettings(it) }
        opened().let {
            assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", it.action)
            assertEquals(app.packageName, it.getStringExtra("android.provider.extra.APP_PACKAGE"))
        }
        call { permissions.openAppDetailsSettings(it) }
        opened().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action); assertEquals(pkg, it.dataString) }
        // Null here means none of the five calls started a second page.
        assertNull(opened())
    }

    @Test
    fun `a settings page that cannot open falls back, and only the app details page rejects`() {
        // With activity checking on, starting an intent that no activity resolves throws, so with
        // nothing registered both pages reject with SETTINGS_ERROR.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val failed = call { permissions.openOverlaySettings(it) }
        assertEquals("SETTINGS_ERROR", failed.code)
        assertEquals("SETTINGS_ERROR", call { permissions.openFullScreenSettings(it) }.code)

        // Registers a handler for the app details page only, so every other page can still fail
        // and fall back to it, each call resolving true.
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        })
        val screens = listOf<(Promise) -> Unit>(permissions::openOverlaySettings, permissions::openFullScreenSettings,
            permissions::requestBatteryOptimization, permissions::openNotificationSettings)
        screens.forEach { open ->
            assertEquals(true, call(open).value)
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().action)
        }
    }

    @Test
    fun `list gives the bundled tone first and selected, then the system's tones, none twice, 40 a type`() {
        // FakeMedia now answers queries to the media authority, standing in for the system's tone
        // store.
        Robolectric.setupContentProvider(FakeMedia::class.java, "media")
        @Suppress("UNCHECKED_CAST")
        val tones = (call { sounds.list(it) }.value as WritableArray).toArrayList().map { it as Map<String, Any?> }
        assertEquals(mapOf("uri" to AlertSoundStore.bundledUri(app).toString(), "label" to AlertSoundStore.DEFAULT_LABEL,
            "bundled" to true, "selected" to true), tones.first())
        // Worked example: the 45 alarms are cut to 40; the ringtone query returns Alarm 1 and
        // Ring, but Alarm 1 is already listed, which leaves Ring; Ding comes from the notification
        // tones.
        assertEquals((1..40).map { "Alarm $it" } + listOf("Ring", "Ding"), tones.drop(1).map { it["label"] })
        // Equal sizes mean no uri appears twice, the bundled tone included.
        assertEquals(tones.size, tones.map { it["uri"] }.toSet().size)
        assertTrue(tones.drop(1).none { it["selected"] == true || it["bundled"] == true })
    }

    @Test
    fun `select saves the tone and moves the order-alert channel to it`() {
        // Captured before select because the channel id follows the chosen tone.
        val oldChannel = AlertSoundStore.channelId(app)
        // A real temporary file, so the tone counts as present; the next test deletes one to make
        // it absent.
        val tone = Uri.fromFile(File.createTempFile("tone", ".wav")).toString()
        assertEquals(true, call { sounds.select(tone, "My tone", it) }.value)
        assertEquals(mapOf("uri" to tone, "label" to "My tone", "bundled" to false, "vibrate" to true),
            call { sounds.current(it) }.map())
        val channel = nm.getNotificationChannel(AlertSoundStore.channelId(app))
        assertEquals(Uri.parse(tone), channel.sound)
        assertEquals(AudioAttributes.USAGE_ALARM, channel.audioAttributes.usage)
        // The old channel must be deleted, not just left unused.
        assertNull(nm.getNotificationChannel(oldChannel))
    }

    @Test
    fun `a chosen tone that is gone falls back to the bundled one`() {
        val file = File.createTempFile("tone", ".wav")
        call { sounds.select(Uri.fromFile(file).toString(), "Gone", it) }
        // Because the file is deleted after select, current has to check that the tone still
        // exists when it is read, not only when it is saved.
        file.delete()
        assertEquals(mapOf("uri" to AlertSoundStore.bundledUri(app).toString(), "label" to AlertSoundStore.DEFAULT_LABEL,
            "bundled" to true, "vibrate" to true), call { sounds.current(it) }.map())
    }

    @Test
    fun `setVibrate saves the choice and the channel follows`() {
        assertEquals(true, call { sounds.setVibrate(false, it) }.value)
        assertEquals(false, call { sounds.current(it) }.map()["vibrate"])
        // The channel is read under the id for the new setting, since that id changes with
        // vibration too.
        assertFalse(nm.getNotificationChannel(AlertSoundStore.channelId(app)).shouldVibrate())
        call { sounds.setVibrate(true, it) }
        assertTrue(nm.getNotificationChannel(AlertSoundStore.channelId(app)).shouldVibrate())
        // After two switches only the current channel remains; the earlier ones with the prefix
        // were deleted.
        assertEquals(1, nm.notificationChannels.size)
    }

    @Test
    fun `preview plays a tone once on the alarm usage, stopPreview stops it, a bad uri rejects`() {
        val players = mutableListOf<MediaPlayer>()
        // Collects each MediaPlayer the shadow creates, so the test can inspect the one that
        // preview made.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val uri = AlertSoundStore.bundledUri(app)
        // Registers a 1000 ms duration for the bundled tone so the shadow player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        assertEquals(true, call { sounds.preview(uri.toString(), it) }.value)
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        // Not looping, so a preview plays the tone once.
        assertFalse(player.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        call { sounds.stopPreview(it) }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)

        // No media info is registered for this uri, and preview is expected to reject with
        // ALERT_SOUND_PREVIEW.
        assertEquals("ALERT_SOUND_PREVIEW", call { sounds.preview("content://nowhere/1", it) }.code)
    }
}
