/*
 * Shows a full-screen alert for an incoming delivery order over the lock screen, filled from the
 * extras of the intent that launched it. onCreate runs in a fixed order: it sets the window flags,
 * inflates the layout, parses the payload and clears the tray notification. It then binds the
 * views, wires the buttons and starts the animations, and starts the ringer last with the
 * payload's speech text. The ringer and animator are shared by the two buttons and onDestroy,
 * which stops both. Accept stops the ringing, plays the press and exit animations, then hands the
 * original extras plus an auto-accept marker to MainActivity and finishes.
 */
package com.zenrolia.rider.call

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrolia.rider.MainActivity
import com.zenrolia.rider.R
import java.util.Locale

class IncomingCallActivity : Activity() {

    /**
     * Assigned in onCreate before bind runs; any read before that throws.
     */
    private lateinit var payload: CallPayload
    /**
     * Created at the end of onCreate, so ringing starts only once the screen is bound and
     * animating. Calls on it are safe-called.
     */
    private var ringer: CallRinger? = null
    /**
     * Built with the activity and cancelled in onDestroy.
     */
    private val anim = CallAnimator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        setContentView(R.layout.activity_incoming_call)

        payload = CallPayload.from(intent)
        cancelTrayNotification()
        bind()
        wireActions()
        startMotion()

        ringer = CallRinger(this).also { it.start(payload.speech()) }
    }

    private fun showOverLockScreen() {
        // On API 27 and later, activity-level calls replace the deprecated window flags in the
        // else branch. The null callback ignores whether the keyguard was dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
                ?.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Added on every API level and holds while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun cancelTrayNotification() {
        // runCatching swallows any failure, so a missing service or bad extra cannot stop the
        // alert from opening.
        runCatching {
            // -1 marks an absent id, and then nothing is cancelled.
            val id = intent.getIntExtra("notif_id", -1)
            if (id != -1) (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(id)
        }
    }

    /** Blank value => hide the view. */
    private fun setOrHide(view: TextView, value: String, format: (String) -> String = { it }) {
        // format runs only for non-blank values. For example, "x" with the default format shows
        // "x", while "  " hides the view.
        if (value.isBlank()) view.visibility = View.GONE
        else { view.visibility = View.VISIBLE; view.text = format(value) }
    }

    private fun bind() {
        // Alarm header + channel context.
        findViewById<TextView>(R.id.tvAlarmTitle).text =
            if (payload.stopsCount > 1) "INCOMING DELIVERY RUN" else "INCOMING DELIVERY ORDER"
        findViewById<TextView>(R.id.tvChannelPill).text =
            if (payload.stopsCount > 1) "${payload.stopsCount} STOPS" else "NEW ORDER"

        // Order identity — fall back to a clean label rather than showing nothing.
        setOrHide(findViewById(R.id.tvCardOrderId), payload.orderNumber.ifBlank { "New Delivery" })
        findViewById<TextView>(R.id.tvCardTime).text = "Shop is waiting - pick up required"

        // Hero amount (hidden when no total is available).
        if (payload.total.isBlank()) {
            findViewById<View>(R.id.llAmountBlock).visibility = View.GONE
        } else {
            findViewById<View>(R.id.llAmountBlock).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvCardAmount).text = payload.total
        }

        // Customer — only the parts we actually have.
        setOrHide(findViewById(R.id.tvCustomerName), payload.customerName) {
            // A name with a phone becomes "name  -  phone". A blank name hides the line even when
            // a phone exists.
            if (payload.customerPhone.isNotBlank()) "$it  -  ${payload.customerPhone}" else it
        }
        setOrHide(findViewById(R.id.tvCustomerAddress), payload.address)

        // Payment tag.
        val tvPayment = findViewById<TextView>(R.id.tvPaymentTag)
        if (payload.paymentMethod.isBlank()) {
            tvPayment.visibility = View.GONE
        } else {
            tvPayment.visibility = View.VISIBLE
            if (payload.isPrepaid) {
                tvPayment.text =
                    "PREPAID - ${payload.paymentMethod.uppercase(Locale.ROOT)}"
                tvPayment.setTextColor(0xFF047857.toInt())
            } else {
                tvPayment.text =
                    if (payload.total.isNotBlank()) "COLLECT $RUPEE${payload.total} CASH" else "CASH ON DELIVERY"
                tvPayment.setTextColor(0xFFB45309.toInt())
            }
        }

        // Hide the whole info box when there is nothing to show in it.
        findViewById<View>(R.id.llInfoBox).visibility =
            if (payload.customerName.isBlank() && payload.address.isBlank() &&
                payload.paymentMethod.isBlank()
            ) View.GONE else View.VISIBLE

        bindItems()
    }

    private fun bindItems() {
        val container = findViewById<LinearLayout>(R.id.itemsListContainer)
        val title = findViewById<TextView>(R.id.tvItemsSectionTitle)
        // Clearing first keeps rows from piling up if binding runs again.
        container.removeAllViews()

        if (payload.items.isEmpty()) {
            // No itemised list — show a count line instead of inventing items.
            title.text = if (payload.itemsCount > 0)
                "Parcel Summary - ${payload.itemsCount} item${if (payload.itemsCount != 1) "s" else ""}"
            else "Parcel Summary"
            val note = TextView(this).apply {
                text = "Item list opens in the app"
                setTextColor(0xFF94A3B8.toInt())
                textSize = 12.5f
                setPadding(0, dp(6), 0, dp(6))
            }
            container.addView(note)
            return
        }

        title.text = "Parcel Summary - ${payload.items.size} item${if (payload.items.size != 1) "s" else ""}"
        val inflater = LayoutInflater.from(this)
        payload.items.forEach { item ->
            val row = inflater.inflate(R.layout.item_call_order_row, container, false)
            row.findViewById<TextView>(R.id.tvRowName).text = item.name
            setOrHide(row.findViewById(R.id.tvRowVariant), item.variant)
            setOrHide(row.findViewById(R.id.tvRowQty), item.qty)
            container.addView(row)
        }
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(6) is 16.5, which becomes 16 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun wireActions() {
        val btnSilence = findViewById<LinearLayout>(R.id.btnSilenceCall)
        val tvSilence = findViewById<TextView>(R.id.tvSilenceBtnText)
        btnSilence.setOnClickListener {
            // Silence only quiets the ringer; the screen stays up until Accept is pressed.
            ringer?.stop()
            tvSilence.text = "SILENCED"
            tvSilence.setTextColor(0xFF10B981.toInt())
            // Disabling the button makes a second tap do nothing.
            btnSilence.isEnabled = false
            btnSilence.alpha = 0.6f
        }

        val btnAccept = findViewById<LinearLayout>(R.id.btnAcceptWide)
        findViewById<TextView>(R.id.tvAcceptBtnText).text = "ACCEPT & START DELIVERY"
        btnAccept.setOnClickListener {
            // Pressing Accept silences the ringer.
            btnAccept.isEnabled = false
            ringer?.stop()
            anim.confirmPress(btnAccept) {
                // Chained so the app opens from the exit animation's completion callback, after
                // the press feedback.
                anim.exit(findViewById(R.id.rootCall)) { openOrderInApp() }
            }
        }
    }

    /** Relaunches MainActivity with this call's extras, tagged auto_accept_order=1. */
    private fun openOrderInApp() {
        val launch = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            // Here intent is the activity's launching intent, so every original extra, notif_id
            // included, is forwarded.
            intent.extras?.let { putExtras(it) }
            // Passed as the string "1", not a boolean.
            putExtra("auto_accept_order", "1")
        }
        startActivity(launch)
        // Finishing removes the alert from the back stack once MainActivity is started.
        finish()
        // Skip the transition animation.
        overridePendingTransition(0, 0)
    }

    /** Ripple rings + icon breathe + accept-button attention + staggered entrance. */
    private fun startMotion() {
        anim.ripple(findViewById(R.id.vRippleRing), findViewById(R.id.vRippleRing2))
        anim.breathe(findViewById(R.id.flIconCircle))
        anim.attention(findViewById(R.id.btnAcceptWide))
        anim.entrance(listOf<View>(
            findViewById(R.id.tvAlarmTitle),
            findViewById(R.id.tvChannelPill),
            findViewById(R.id.sheetCard),
        ))
    }

    override fun onDestroy() {
        // Animations and ringing are stopped before super.onDestroy, covering exits that bypass
        // both buttons.
        anim.cancel()
        ringer?.stop()
        super.onDestroy()
    }

    // User must choose Accept or Silence — back does nothing.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}

    private companion object {
        /**
         * Prefixed to the total in the cash-collection label.
         */
        const val RUPEE = "₹"
    }
}
