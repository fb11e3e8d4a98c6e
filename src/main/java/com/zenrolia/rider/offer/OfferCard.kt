/*
 * The incoming-offer card that OfferHost puts in OfferActivity or in an overlay window: the offer's
 * details, a countdown ring, a control that silences the ring and the slide to accept. The details
 * are read through CallPayload, so the card and the call screen share keys and rules. The first
 * callback accepts, the second stops the ring; the card never closes itself.
 */
package com.zenrolia.rider.offer

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrolia.rider.call.CallPayload
import java.util.Locale

class OfferCard(
    context: Context,
    data: Map<String, String>,
    private val onAccept: () -> Unit,
    private val onSilence: () -> Unit,
) : LinearLayout(context) {

    private val d = resources.displayMetrics.density
    private val main = Handler(Looper.getMainLooper())
    private val countdown = OfferCountdownView(context)
    private val slider = OfferSlideView(context) { accepted() }
    private val silenceBtn = TextView(context)
    private var left = SECONDS

    /** Counts down once a second; at 0 the ring stops and the offer shows expired. */
    private val tick = object : Runnable {
        override fun run() {
            left--
            countdown.set(left, SECONDS)
            if (left > 0) main.postDelayed(this, 1000)
            else { onSilence(); slider.setDead("Offer expired") }
        }
    }

    init {
        orientation = VERTICAL
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFFFF4D8F.toInt(), 0xFFE11D48.toInt())).apply { cornerRadius = 22f * d }
        elevation = 10f * d
        val pad = dp(16)
        setPadding(pad, pad, pad, pad)

        val p = CallPayload.from(Intent().apply { data.forEach { (k, v) -> putExtra(k, v) } })

        val head = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val info = LinearLayout(context).apply { orientation = VERTICAL }
        info.addView(text("NEW DELIVERY OFFER", 11f, 0xD9FFFFFF.toInt(), bold = true))
        line(info, p.orderNumber, 20f, bold = true)
        line(info, p.customerName, 14f)
        head.addView(info, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        head.addView(countdown, LayoutParams(dp(56), dp(56)))
        addView(head)

        line(this, p.address, 13f)
        line(this, if (p.total.isBlank()) "" else "₹${p.total}", 24f, bold = true)
        // The call screen's payment tag: what was prepaid, or the cash to collect.
        line(this, when {
            p.paymentMethod.isBlank() -> ""
            p.isPrepaid -> "PREPAID - ${p.paymentMethod.uppercase(Locale.ROOT)}"
            p.total.isNotBlank() -> "COLLECT ₹${p.total} CASH"
            else -> "CASH ON DELIVERY"
        }, 12f, bold = true)

        silenceBtn.apply {
            text = "SILENCE"
            textSize = 13f
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = 18f * d; setStroke(dp(1), 0xFFFFFFFF.toInt())
            }
            setPadding(dp(14), dp(6), dp(14), dp(6))
            setOnClickListener { onSilence(); markSilenced() }
        }
        addView(silenceBtn, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10); gravity = Gravity.END
        })
        addView(slider, LayoutParams(LayoutParams.MATCH_PARENT, dp(60)).apply { topMargin = dp(12) })
    }

    /** The entrance (a hinge swing in the Activity, a drop from the top in the overlay), then the countdown and the slider's hints. */
    fun start(hinge: Boolean) {
        if (hinge) {
            pivotY = height.toFloat(); rotationX = 60f; alpha = 0f
            animate().rotationX(0f).alpha(1f).setDuration(420).setInterpolator(OvershootInterpolator(1.2f)).start()
        } else {
            translationY = -(height + dp(40)).toFloat()
            animate().translationY(0f).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
        }
        countdown.set(left, SECONDS)
        main.postDelayed(tick, 1000)
        slider.startHints()
    }

    fun markSilenced() {
        silenceBtn.text = "SILENCED"
        silenceBtn.isEnabled = false
        silenceBtn.alpha = 0.6f
    }

    fun markMoved() { main.removeCallbacks(tick); slider.setDead("Offer moved") }

    fun markTaken() { main.removeCallbacks(tick); slider.setDead("Taken by another rider") }

    /** Stops the countdown, the hints and every animation, so nothing outlives the card. */
    fun stopAll() {
        main.removeCallbacks(tick)
        slider.stopHints()
        animate().cancel()
        countdown.animate().cancel()
    }

    private fun accepted() {
        main.removeCallbacks(tick)
        onAccept()
        slider.setDone("Accepted")
    }

    /** Adds a text line to [parent], or nothing when [value] is blank. */
    private fun line(parent: LinearLayout, value: String, size: Float, bold: Boolean = false) {
        if (value.isNotBlank()) parent.addView(text(value, size, 0xFFFFFFFF.toInt(), bold))
    }

    private fun text(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value; textSize = size; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun dp(v: Int) = (v * d).toInt()

    private companion object {
        /** The countdown ring's own default. */
        const val SECONDS = 60
    }
}
