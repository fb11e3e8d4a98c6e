/*
 * Robolectric tests of app start and MainActivity: the order-alert channel the application
 * creates, the React host and its native modules, the display mode the activity asks for, and back
 * handling. Each test reads MainApplication from RuntimeEnvironment and builds MainActivity
 * through create, start and resume. The back test changes Build.VERSION.SDK_INT by reflection and
 * restores it in a finally block.
 */
package com.zenrolia.rider

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.view.Display
import com.zenrolia.rider.settings.AlertSoundStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers

/** Jobs 1 and 2: the app start and the main screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun `start makes the order-alert channel and main loads the rider modules`() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is read before any activity exists, so application start alone must have
        // created it; with no tone chosen, its sound is the bundled one.
        val channel = nm.getNotificationChannel(AlertSoundStore.channelId(app))
        assertNotNull(channel)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(AlertSoundStore.bundledUri(app), channel.sound)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("main", app.reactHost.mainComponent)
        val ctx = app.reactHost.currentReactContext!!
        assertTrue(ctx.hasActiveReactInstance())
        // The first argument of assertNotNull is the message, so a failure names the missing
        // module.
        listOf("RiderOffer", "PermissionsModule", "AlertSound").forEach { assertNotNull(it, ctx.getNativeModule(it)) }
    }

    /**
     * Registers one 1080x2400 mode per rate on the default display, numbered from 1 in argument
     * order; modes(60f, 120f, 90f) gives 60 Hz id 1, 120 Hz id 2 and 90 Hz id 3.
     */
    private fun modes(vararg hz: Float) = ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
        *hz.mapIndexed { i, r -> ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1).setWidth(1080).setHeight(2400).setRefreshRate(r).build() }.toTypedArray())

    @Test
    fun `main asks for the fastest mode over 60 Hz`() {
        modes(60f, 120f, 90f)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Id 2 is the 120 Hz mode, so the highest rate wins over the last one listed.
        assertEquals(2, activity.window.attributes.preferredDisplayModeId)
    }

    @Test
    fun `a 60 Hz display keeps the default mode`() {
        modes(60f)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 0 is the window's value for no preferred mode.
        assertEquals(0, activity.window.attributes.preferredDisplayModeId)
    }

    @Test
    fun `back finishes main, or moves its task back on API 30 and lower`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the second activity sees API 30; the finally block sets 35 back even if
        // onBackPressed throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            @Suppress("DEPRECATION") old.onBackPressed()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertTrue(shadowOf(old).isTaskMovedToBack)
        assertFalse(old.isFinishing)
    }
}
