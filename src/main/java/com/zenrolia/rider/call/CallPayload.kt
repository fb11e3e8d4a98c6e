/*
 * Builds a flat description of an incoming delivery order from Intent string extras and turns it
 * into a spoken announcement. The `from` factory reads each field through `str`, which tries
 * alternative extra names in order, and decodes an optional compact JSON item list into `CallItem`
 * rows. Derived values stay on the payload: a prepaid flag from the payment method text, and
 * `speech()` for text-to-speech. Missing or unusable extras become empty strings or zero, never
 * nulls.
 */
package com.zenrolia.rider.call

import android.content.Intent
import org.json.JSONArray

data class CallPayload(
    val orderId: String,
    val orderNumber: String,
    val customerName: String,
    val customerPhone: String,
    val address: String,
    val total: String,
    val paymentMethod: String,
    val itemsCount: Int,
    val items: List<CallItem>,
    val stopsCount: Int,
) {
    /**
     * Blank payment text counts as not prepaid; otherwise any method whose lowercase text contains
     * "cash" or "cod" is treated as collected on delivery, so "UPI" gives true and "Cash on
     * delivery" gives false.
     */
    val isPrepaid: Boolean
        get() {
            val pm = paymentMethod.lowercase()
            if (pm.isBlank()) return false
            return !pm.contains("cash") && !pm.contains("cod")
        }

    /**
     * The order number is spoken only when neither name nor total is present: name "Ravi" with
     * total "250" gives "New delivery order, for Ravi, amount 250 rupees. Please accept.", while
     * only "Order #42" gives "New delivery order, Order #42. Please accept." When all three are
     * blank it returns an empty string, which the ringer takes as nothing to say.
     */
    fun speech(): String {
        val parts = mutableListOf("New delivery order")
        if (customerName.isNotBlank()) parts += "for $customerName"
        if (total.isNotBlank()) parts += "amount $total rupees"
        if (orderNumber.isBlank() && parts.size == 1) return ""
        if (orderNumber.isNotBlank() && parts.size == 1) parts += orderNumber
        return parts.joinToString(", ") + ". Please accept."
    }

    companion object {
        /**
         * Returns the first key whose trimmed value is non-blank and is neither the literal "null"
         * nor "0"; so a total of "0" is read as missing and the next key is tried.
         */
        private fun str(intent: Intent, vararg keys: String): String {
            for (k in keys) {
                val v = intent.getStringExtra(k)?.trim().orEmpty()
                if (v.isNotBlank() && v != "null" && v != "0") return v
            }
            return ""
        }

        fun from(intent: Intent): CallPayload {
            val orderId = str(intent, "order_id")
            val address = str(intent, "delivery_address", "customer_address")
            // The rupee sign is stripped so the spoken text does not read it before the word
            // "rupees".
            val total = str(intent, "total", "total_amount").replace("₹", "").trim()
            val items = parseItems(intent.getStringExtra("items_json"))
            val itemsCount = str(intent, "items_count").toIntOrNull() ?: 0
            var orderNumber = str(intent, "order_number")
            // Falls back to a label built from the order id, so the ringer still has something to
            // announce when `order_number` is absent.
            if (orderNumber.isBlank() && orderId.isNotBlank()) orderNumber = "Order #$orderId"
            return CallPayload(
                orderId = orderId,
                orderNumber = orderNumber,
                customerName = str(intent, "customer_name"),
                customerPhone = str(intent, "customer_phone"),
                address = address,
                total = total,
                paymentMethod = str(intent, "payment_method", "payment_mode"),
                itemsCount = if (items.isNotEmpty()) items.size else itemsCount,
                items = items,
                stopsCount = str(intent, "stops_count").toIntOrNull() ?: 0,
            )
        }

        /**
         * Any malformed JSON yields an empty list rather than an exception; entries that are not
         * objects or have a blank "n" are skipped individually.
         */
        private fun parseItems(json: String?): List<CallItem> {
            if (json.isNullOrBlank()) return emptyList()
            return runCatching {
                val arr = JSONArray(json)
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val name = o.optString("n").trim()
                    if (name.isEmpty()) return@mapNotNull null
                    val qty = o.optDouble("q", 0.0)
                    val price = o.optDouble("a", 0.0)
                    val variant = o.optString("v").trim()
                    // Non-positive quantity or price is omitted, so q=2 with a=150 gives "× 2
                    // ₹150", and q=0 with a=150 gives just "₹150".
                    val meta = listOfNotNull(
                        qty.takeIf { it > 0 }?.let { "× ${trimNum(it)}" },
                        price.takeIf { it > 0 }?.let { "₹${trimNum(it)}" },
                    ).joinToString("   ")
                    CallItem(name, variant, meta)
                }
            }.getOrDefault(emptyList())
        }

        /**
         * Whole numbers drop the decimal part (3.0 becomes "3") and anything else keeps two
         * decimals (2.5 becomes "2.50").
         */
        private fun trimNum(d: Double): String =
            if (d == kotlin.math.floor(d)) d.toLong().toString()
            else String.format("%.2f", d)
    }
}
