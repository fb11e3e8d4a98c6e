package com.zenrolia.rider.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import com.zenrolia.rider.settings.AlertSoundStore

/** The notification channels the app posts to. */
object NotificationChannels {
  /** Makes every channel the app uses: today the order alert. */
  fun ensureAll(context: Context) {
    ensureLoud(context)
  }

  /**
   * The order-alert channel for the chosen tone: high importance, the tone on the alarm usage, and
   * vibration as the rider set it. Its id changes with the tone and the vibration setting
   * (AlertSoundStore.channelId), so a channel left from an earlier choice is deleted.
   */
  fun ensureLoud(context: Context) {
    // Channels exist from API 26 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    val id = AlertSoundStore.channelId(context)
    nm.notificationChannels
      .filter { it.id.startsWith(AlertSoundStore.CHANNEL_PREFIX) && it.id != id }
      .forEach { nm.deleteNotificationChannel(it.id) }
    if (nm.getNotificationChannel(id) != null) return
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    nm.createNotificationChannel(
      NotificationChannel(id, "Order alerts", NotificationManager.IMPORTANCE_HIGH).apply {
        setSound(AlertSoundStore.selected(context).uri, attrs)
        enableVibration(AlertSoundStore.vibrateEnabled(context))
      }
    )
  }
}
