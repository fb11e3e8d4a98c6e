/*
 * Draws a circular countdown: a faint full-circle track, an arc that shrinks as seconds run out,
 * and the remaining seconds with "sec" underneath. The caller pushes new values through set, which
 * clamps them, recolours the arc and starts a pulse when 1 to 10 seconds are left. onDraw derives
 * the arc sweep from the ratio of left to total and insets the circle so the stroke stays inside
 * the view.
 */
package com.zenrolia.rider.offer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.max

/**
 * Countdown ring — a draining arc with the seconds and "sec" inside. Inset from
 * the box edge so the stroke stays fully inside the view.
 */
class OfferCountdownView(context: Context) : View(context) {

    /**
     * Screen density scales the stroke widths, text sizes and text offsets, so the ring looks the
     * same across screens.
     */
    private val d = resources.displayMetrics.density

    /*
     * White countdown ring with "sec" inside. Near the end (1..10s) the arc
     * turns dark and pulses.
     */
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The track is always drawn as a full 360° circle under the arc, so the spent part of the
        // countdown still shows.
        style = Paint.Style.STROKE; strokeWidth = d * 4.5f; color = 0x40FFFFFF
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = d * 4.5f; strokeCap = Paint.Cap.ROUND
        color = 0xFFFFFFFF.toInt()
    }
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER; textSize = d * 17f
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val unit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xD9FFFFFF.toInt(); textAlign = Paint.Align.CENTER; textSize = d * 8f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    /**
     * Until set is first called the ring draws as full: 60 of 60 seconds.
     */
    private var left = 60; private var total = 60
    private val box = RectF()

    fun set(left: Int, total: Int) {
        // Clamping keeps left at 0 or above and total at 1 or above, so onDraw never divides by
        // zero or draws a negative sweep.
        this.left = max(0, left); this.total = max(1, total)
        // Under 10s: dark ring + a gentle pulse.
        arc.color = if (this.left in 1..10) 0xFF0F0F0F.toInt() else 0xFFFFFFFF.toInt()
        // Each call made with 1 to 10 seconds left starts a new grow-and-shrink animation: 220 ms
        // up to 112% scale, then 220 ms back.
        if (this.left in 1..10) {
            animate().scaleX(1.12f).scaleY(1.12f).setDuration(220)
                .withEndAction { animate().scaleX(1f).scaleY(1f).setDuration(220).start() }.start()
        }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        // The inset is one dp plus half the stroke; at density 2 the stroke is 9 px, so the inset
        // is 2 + 4.5 = 6.5 px on every side.
        val inset = d + arc.strokeWidth / 2
        box.set(inset, inset, width - inset, height - inset)
        c.drawArc(box, 0f, 360f, false, track)
        // With 15 of 60 seconds left, the sweep is 15 × 360 / 60 = 90°. It starts at -90°, the top
        // of the ring, and runs clockwise.
        val sweep = left * 360f / total
        if (sweep > 0f) c.drawArc(box, -90f, sweep, false, arc)
        val cx = width / 2f; val cy = height / 2f
        // The digits sit 3 dp below the centre and "sec" 13 dp below it, so the pair stays roughly
        // centred as a block.
        c.drawText("$left", cx, cy + d * 3f, num)
        c.drawText("sec", cx, cy + d * 13f, unit)
    }
}
