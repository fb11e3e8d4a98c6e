package com.zenrolia.rider.call

/** UI-side order line: name, variant and quantity text. */
data class CallItem(val name: String, val variant: String, val qty: String)
