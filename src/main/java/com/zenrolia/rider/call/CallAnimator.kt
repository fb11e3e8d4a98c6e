package com.zenrolia.rider.call

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator

/**
 * Call screen choreography: staggered content entrance, two delayed ripple
 * loops, a breathing avatar, a subtle attention pulse, and a spring press on
 * the accept button that invokes its callback once the press animation ends.
 */
class CallAnimator {
  /**
   * Holds the infinitely repeating animators so cancel() can stop them; without it they would keep
   * running and keep updating their views.
   */
  private val loops = mutableListOf<ValueAnimator>()

  fun entrance(views: List<View>) {
    views.forEachIndexed { i, v ->
      v.alpha = 0f
      // 18dp converted to pixels, for example 18 × 2.75 density = 49.5px.
      v.translationY = v.resources.displayMetrics.density * 18f
      // View i starts after 60ms × i, so with five views the last starts at 240ms and settles at
      // 560ms.
      v.animate().alpha(1f).translationY(0f)
        .setStartDelay(60L * i).setDuration(320L)
        .setInterpolator(DecelerateInterpolator(1.6f)).start()
    }
  }

  /** Expanding rings; the second one, if given, starts 700ms later. */
  fun ripple(ring: View, secondRing: View?) {
    loop(ring, 0L)
    if (secondRing != null) loop(secondRing, 700L)
  }

  /** One ring: grows from 1.0 to 2.25 while fading out, repeating forever. */
  private fun loop(ring: View, delay: Long) {
    ring.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 1400L
      // The start delay applies only before the first run, so the two rings stay half of the
      // 1400ms cycle apart.
      startDelay = delay
      repeatCount = ValueAnimator.INFINITE
      interpolator = LinearInterpolator()
      addUpdateListener {
        val p = it.animatedValue as Float
        // Scale goes from 1.0 to 2.25, for example 1.625 at p = 0.5.
        val s = 1.25f * p + 1f
        ring.scaleX = s
        ring.scaleY = s
        val inv = 1f - p
        // Opacity is 0.75 at the start, 0.1875 at the midpoint and 0 at full size, so the jump
        // back to the small ring is invisible.
        ring.alpha = inv * inv * 0.75f
      }
      loops += this
    }.start()
  }

  /** Avatar breathing: barely-there scale pulse. */
  fun breathe(view: View) {
    view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    ValueAnimator.ofFloat(1f, 1.07f).apply {
      duration = 700L
      repeatCount = ValueAnimator.INFINITE
      // One full breath is 700ms out and 700ms back.
      repeatMode = ValueAnimator.REVERSE
      interpolator = DecelerateInterpolator()
      addUpdateListener { val s = it.animatedValue as Float; view.scaleX = s; view.scaleY = s }
      loops += this
    }.start()
  }

  /** A near-subliminal expand/contract, looping until cancelled. */
  fun attention(view: View) {
    view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    ValueAnimator.ofFloat(1f, 1.025f).apply {
      duration = 1100L
      repeatCount = ValueAnimator.INFINITE
      repeatMode = ValueAnimator.REVERSE
      interpolator = DecelerateInterpolator()
      addUpdateListener { val s = it.animatedValue as Float; view.scaleX = s; view.scaleY = s }
      loops += this
    }.start()
  }

  /** Spring the press into the button, settle, then invoke the callback. */
  fun confirmPress(view: View, then: () -> Unit) {
    // Stops the pulse loops and any entrance animation, so neither keeps writing scale while the
    // press plays.
    cancel()
    view.animate().cancel()
    val down = AnimatorSet().apply {
      // Starts from the current scale, so there is no jump if a pulse left the view slightly
      // enlarged.
      play(ObjectAnimator.ofFloat(view, View.SCALE_X, view.scaleX, 0.95f).setDuration(90))
        .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, view.scaleY, 0.95f).setDuration(90))
      play(ObjectAnimator.ofFloat(view, View.SCALE_X, 0.95f, 1.0f).setDuration(220))
        .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.95f, 1.0f).setDuration(220))
        .after(90)
      // Applies to every child animation, so the release springs past 1.0 before settling.
      interpolator = OvershootInterpolator(2.4f)
      addListener(object : AnimatorListenerAdapter() {
        // Also fires if the set is cancelled, so the callback runs in that case too.
        override fun onAnimationEnd(animation: Animator) = then()
      })
    }
    down.start()
  }

  /** Fades the root out while sliding it down, then invokes the callback. */
  fun exit(root: View, then: () -> Unit) {
    // Slides down by 12% of the height, for example 240px for a 2000px root; the end action does
    // not run if this animation is cancelled.
    root.animate().alpha(0f).translationY(root.height * 0.12f).setDuration(180L)
      .setInterpolator(AccelerateInterpolator())
      .withEndAction { then() }
      .start()
  }

  fun cancel() { loops.forEach { runCatching { it.cancel() } }; loops.clear() }
}
