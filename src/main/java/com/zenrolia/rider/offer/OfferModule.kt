package com.zenrolia.rider.offer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.lang.ref.WeakReference

/** Module that lets the app's JS probe that the native offer exists and
 *  dismiss it. */
class OfferModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  init {
    // The newest module instance replaces the stored context. It is held weakly so the static
    // emitOrderPush never keeps a torn-down React context alive.
    current = WeakReference(ctx)
  }

  override fun getName(): String = "RiderOffer"

  override fun getConstants(): MutableMap<String, Any> =
    mutableMapOf<String, Any>().apply {
      put("hasNativeOffer", true)
      put("hasOrderCard", true)
    }

  /** Dismiss the branded offer (order taken by another rider / expired). */
  @ReactMethod
  fun dismiss(offerId: String?) {
    // A null id from JS is passed on as an empty string.
    OfferHost.dismiss(ctx, offerId ?: "")
  }

  // Required by RN (NativeEventEmitter shim) — no-ops.
  @ReactMethod
  fun addListener(eventName: String?) {}

  @ReactMethod
  fun removeListeners(count: Double) {}

  companion object {
    /**
     * Volatile so a context stored during module init is visible to emitOrderPush called from
     * another thread.
     */
    @Volatile
    private var current: WeakReference<ReactApplicationContext>? = null

    /** Emits "riderOrderPush" with the order id to the running JS app.
     *  Returns false if the RN runtime isn't live. */
    fun emitOrderPush(orderId: String): Boolean {
      // No module created yet, or its context already collected: nothing to emit to.
      val ctx = current?.get() ?: return false
      return try {
        // Any failure while emitting is reported as false, never thrown to the caller.
        if (!ctx.hasActiveReactInstance()) return false
        ctx.emitDeviceEvent("riderOrderPush", Arguments.createMap().apply {
          putString("order_id", orderId)
        })
        true
      } catch (t: Throwable) { false }
    }
  }
}
