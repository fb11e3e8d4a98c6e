package com.zenrolia.rider.settings

import android.content.ContentResolver
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import com.zenrolia.rider.R

/**
 * Persists the rider's chosen order-alert tone as the tone's content URI
 * (from RingtoneManager).
 */
object AlertSoundStore {
  private const val PREFS = "rider_alert_prefs"
  private const val KEY_URI = "alert_sound_uri"
  private const val KEY_LABEL = "alert_sound_label"
  private const val KEY_VIBRATE = "alert_vibrate"

  const val DEFAULT_LABEL = "Signature Alert"
  /** The start of every order-alert channel id. */
  const val CHANNEL_PREFIX = "rider_orders_v2_"

  data class Choice(val uri: Uri, val label: String, val isDefault: Boolean)

  /** The bundled signature chime — always available as the floor choice. */
  fun bundledUri(context: Context): Uri =
    Uri.parse(
      "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.new_order}"
    )

  /** Whatever the rider last picked, falling back to the bundled chime. */
  fun selected(context: Context): Choice {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val saved = sp.getString(KEY_URI, null)
    if (!saved.isNullOrBlank()) {
      val uri = runCatching { Uri.parse(saved) }.getOrNull()
      // Only honour the saved tone if it still resolves to something playable;
      // a tone the user later deleted must never leave the channel pointing at nothing.
      if (uri != null && isPlayable(context, uri)) {
        // isDefault comes from comparing with the bundled URI, so saving the bundled chime still
        // reports it as bundled.
        return Choice(uri, sp.getString(KEY_LABEL, null) ?: DEFAULT_LABEL,
          uri == bundledUri(context))
      }
    }
    return Choice(bundledUri(context), DEFAULT_LABEL, true)
  }

  fun save(context: Context, uri: String, label: String) {
    // apply() writes to disk later but updates the in-memory values at once, so an immediate
    // selected() sees the new tone.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_URI, uri)
      .putString(KEY_LABEL, label)
      .apply()
  }

  /** Whether the order alert should also vibrate. Default on. */
  fun vibrateEnabled(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_VIBRATE, true)

  fun setVibrateEnabled(context: Context, on: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_VIBRATE, on).apply()
  }

  /**
   * Per-sound channel id. Android freezes a channel's sound/attributes and
   * vibration the moment it is first created, so changing the tone or the
   * vibration must move to a *new* channel — the id embeds a hash of the
   * chosen URI, and a suffix when vibration is off, for that.
   */
  fun channelId(context: Context): String =
    "$CHANNEL_PREFIX${selected(context).uri.toString().hashCode().toUInt().toString(16)}" +
      if (vibrateEnabled(context)) "" else "_novibrate"

  /**
   * Every tone the picker can offer: the bundled signature chime first, then
   * whatever the OS has registered as alarms/ringtones/notifications, at most
   * 40 per type.
   */
  fun catalogue(context: Context): List<Choice> {
    // The bundled chime is always first and is seeded into seen, so a system entry with the same
    // URI is not listed twice.
    val out = mutableListOf(Choice(bundledUri(context), DEFAULT_LABEL, isDefault = true))
    val seen = HashSet<String>().apply { add(out[0].uri.toString()) }
    val types = intArrayOf(
      RingtoneManager.TYPE_ALARM,
      RingtoneManager.TYPE_RINGTONE,
      RingtoneManager.TYPE_NOTIFICATION,
    )
    for (type in types) {
      // Each type is isolated, so a failing query drops only that type; the list always holds at
      // least the bundled chime.
      runCatching {
        val mgr = RingtoneManager(context)
        mgr.setType(type)
        val cursor = mgr.cursor
        var guard = 0
        // guard counts every entry with a URI, duplicates included, so a type adds at most 40
        // tones and possibly fewer.
        while (cursor.moveToNext() && guard < 40) {
          // Rows without a URI are skipped and do not count toward the 40.
          val uri = mgr.getRingtoneUri(cursor.position) ?: continue
          val key = uri.toString()
          if (seen.add(key)) {
            val label = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX) ?: "Tone"
            out.add(Choice(uri, label, isDefault = false))
          }
          guard++
        }
      }
    }
    return out
  }

  private fun isPlayable(context: Context, uri: Uri): Boolean =
    runCatching {
      // The bundled resource is accepted without opening it.
      if (uri == bundledUri(context)) return@runCatching true
      // A probe open that is closed at once; a null descriptor or any exception means the tone is
      // not playable.
      val fd = context.contentResolver.openAssetFileDescriptor(uri, "r")
      fd?.use { }
      fd != null
    }.getOrDefault(false)
}
