/*
 * Implements the drag-to-accept control: a touch listener on the knob turns finger movement into a
 * knob translation, and moveKnob keeps the pink fill and the fading label in step with it. On
 * release, a drag past 90% of the track pins the knob and calls onDone once; anything shorter
 * springs back and restarts the hint loop after 1.5 s. The hint and glow animators write the same
 * knob translation and label alpha as the drag, so they check the dragging flag. locked is set by
 * a full drag, setDone or setDead, and it stops further touches and hints.
 */
package com.zenrolia.rider.offer

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView

/**
 * SLIDE to accept: a dark track with the label centered, and a gradient
 * knob you drag from the left to the right. Only a complete drag
 * (≥90%) fires onDone — no accidental accepts from a sloppy touch.
 * Before the rider touches it, the knob plays a ghosted "drag me" hint
 * (nudging right + label glow) so the gesture is discoverable at a glance.
 */
class OfferSlideView(context: Context, private val onDone: () -> Unit) : FrameLayout(context) {

  /**
   * Screen density, used to turn every dp size below into pixels.
   */
  private val d = resources.displayMetrics.density
  private val trackBg = GradientDrawable().apply {
    cornerRadius = 30f * d; setColor(0xFF0F0F0F.toInt())
  }
  private val fill = View(context)
  private val label = TextView(context)
  private val knob = TextView(context)

  /**
   * dragging and locked are shared by the touch listener and both hint animators; once locked is
   * true, no code here clears it.
   */
  private var dragging = false
  private var downX = 0f
  private var startTx = 0f
  private var maxX = 0f
  private var locked = false
  private val main = Handler(Looper.getMainLooper())
  private var hint: ValueAnimator? = null
  private var glow: ValueAnimator? = null
  private var back: ValueAnimator? = null

  init {
    background = trackBg
    clipToOutline = true
    outlineProvider = android.view.ViewOutlineProvider.BACKGROUND

    fill.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
      intArrayOf(0xFFFF4D8F.toInt(), 0xFFE11D48.toInt())).apply {
      cornerRadius = 30f * d
    }
    // The fill starts 60dp wide, matching the knob's 5dp margin plus 50dp plus 5dp, so it sits
    // behind the knob at rest; moveKnob widens it by the knob's offset.
    addView(fill, LayoutParams((60 * d).toInt(), LayoutParams.MATCH_PARENT))

    label.text = "Slide karke Accept karo"
    label.textSize = 15f
    label.setTextColor(0xFFFFFFFF.toInt())
    label.typeface = android.graphics.Typeface.create("sans-serif-black", android.graphics.Typeface.NORMAL)
    label.gravity = Gravity.CENTER
    // The left padding moves the centred text past the knob so the knob does not cover it.
    label.setPadding((44 * d).toInt(), 0, 0, 0)
    addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    knob.text = "➜"
    knob.textSize = 22f
    knob.setTextColor(0xFFFFFFFF.toInt())
    knob.gravity = Gravity.CENTER
    knob.typeface = android.graphics.Typeface.DEFAULT_BOLD
    knob.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
      intArrayOf(0xFFFF4D8F.toInt(), 0xFFE11D48.toInt())).apply { shape = GradientDrawable.OVAL }
    knob.elevation = 6f * d
    addView(knob, LayoutParams((50 * d).toInt(), (50 * d).toInt()).apply {
      leftMargin = (5 * d).toInt(); topMargin = (5 * d).toInt()
    })

    knob.setOnTouchListener { _, ev ->
      if (locked) return@setOnTouchListener false
      when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Stopping hints here keeps the nudge from fighting the finger, and cancelling the
          // spring-back lets a new grab take over from wherever the knob currently is.
          dragging = true; stopHints(); back?.cancel()
          downX = ev.rawX; startTx = knob.translationX
          // Stops a scrolling parent from taking over the horizontal drag.
          parent?.requestDisallowInterceptTouchEvent(true)
          true
        }
        MotionEvent.ACTION_MOVE -> {
          // Raw screen X is used because the knob's own coordinates shift as it is translated; the
          // result is clamped to the track.
          if (dragging) moveKnob((startTx + ev.rawX - downX).coerceIn(0f, maxX))
          true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          dragging = false
          // Example: at density 2 on a 600px track, maxX is 480 and accept needs at least 432px;
          // the maxX > 0 check blocks accepting before layout has run.
          if (maxX > 0f && knob.translationX >= maxX * 0.9f) {
            moveKnob(maxX); locked = true; onDone()
          } else {
            back = ValueAnimator.ofFloat(knob.translationX, 0f).apply {
              duration = 350; interpolator = OvershootInterpolator(1.4f)
              addUpdateListener { moveKnob(it.animatedValue as Float) }
              start()
            }
            // Rider gave up? re-teach after a beat
            main.postDelayed({ if (!locked) startHints() }, 1500)
          }
          true
        }
        else -> false
      }
    }
  }

  override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
    super.onSizeChanged(w, h, ow, oh)
    // Example: w = 600px at density 2 gives maxX = 600 − 120 = 480px of travel.
    maxX = w - 60 * d               // knob(50) + 5 margin * 2 — keeps it inside
  }

  private fun moveKnob(x: Float) {
    knob.translationX = x
    val lp = fill.layoutParams
    lp.width = (60 * d + x).toInt()
    fill.layoutParams = lp
    // Fades from 1 down to 0.2 at full travel, so halfway gives 0.6; maxOf avoids dividing by zero
    // while maxX is still 0.
    label.alpha = (1f - (x / maxOf(1f, maxX)) * 0.8f)
  }

  /** Repeating ghosted nudge + glowing label until the rider interacts. */
  fun startHints() {
    if (locked) return
    stopHints()
    hint = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 1800; startDelay = 600; repeatCount = ValueAnimator.INFINITE
      interpolator = android.view.animation.AccelerateDecelerateInterpolator()
      addUpdateListener {
        // The guard lets a pending hint frame skip its update instead of snapping the knob away
        // from the finger.
        if (dragging) return@addUpdateListener
        val f = it.animatedValue as Float
        // 0..60%: idle, 60..75%: nudge out ~14dp, 75..88%: return, rest idle
        val nudge = when {
          f < 0.60f -> 0f
          // Example: f = 0.675 is halfway through the nudge-out phase, giving 7dp.
          f < 0.75f -> 14 * d * ((f - 0.60f) / 0.15f)
          f < 0.88f -> 14 * d * (1 - ((f - 0.75f) / 0.13f))
          else -> 0f
        }
        knob.translationX = nudge
      }
      start()
    }
    // Breathes the label between 55% and full opacity, reversing every 1.1 s.
    glow = ValueAnimator.ofFloat(0.55f, 1f).apply {
      duration = 1100; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
      addUpdateListener { if (!dragging) label.alpha = it.animatedValue as Float }
      start()
    }
  }

  fun stopHints() {
    hint?.cancel(); hint = null
    glow?.cancel(); glow = null
    // Resets only when idle, so cancelling hints does not snap back a knob that is being held or
    // is already finished.
    if (!dragging && !locked) { knob.translationX = 0f; label.alpha = 1f }
  }

  fun setDone(text: String) {
    locked = true; stopHints()
    // Pins the knob at the end with moveKnob, so the fill spans the track and the label fades
    // until it is set back to 1.
    moveKnob(maxX)
    knob.text = "✓"; knob.setTextColor(0xFFE11D48.toInt())
    knob.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFFFFFF.toInt()) }
    label.text = text; label.alpha = 1f
    // The padding moves to the right because the knob now sits at the right end.
    label.setPadding(0, 0, (44 * d).toInt(), 0)
  }

  fun setDead(text: String) {
    locked = true; stopHints()
    // Greys the track and hides both fill and knob, leaving only the label.
    trackBg.setColor(0xFFA1A1AA.toInt())
    fill.visibility = View.GONE
    knob.visibility = View.GONE
    label.text = text; label.alpha = 1f
    label.setPadding(0, 0, 0, 0)
  }
}
