package com.zenrolia.rider

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrolia.rider.settings.AlertSoundStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The start command of the README, not a test (the test run leaves it out): starts the app in
 * Robolectric through MainApplication, opens the activity named by -Dactivity (.MainActivity when
 * none is named) with the extras given as -Dextra.KEY=VALUE (notif_id as an int), and prints what
 * its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val name = System.getProperty("activity", ".MainActivity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(if (name.startsWith(".")) "com.zenrolia.rider$name" else name) as Class<out Activity>
        val intent = Intent(app, cls)
        System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }.forEach {
            val key = it.removePrefix("extra.")
            if (key == "notif_id") intent.putExtra(key, System.getProperty(it).toInt()) else intent.putExtra(key, System.getProperty(it))
        }
        // The device is locked when a call or an offer comes in; the media player knows the bundled tone.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, AlertSoundStore.bundledUri(app)), ShadowMediaPlayer.MediaInfo(600_000, 0))

        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("== ${cls.simpleName}")
        activity.window.decorView.texts().forEach { println("  $it") }
        app.reactHost.mainComponent?.let { println("React component: $it") }
        app.reactHost.currentReactContext?.let { ctx -> println("Native modules: " + ctx.getNativeModules().joinToString { it.getName() }) }
    }
}

/** The texts a screen shows, in layout order: the start command prints them, tests read them. */
fun View.texts(): List<String> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
