/*
 * Maps provider strings to checkout providers; only STRIPE counts as supported.
 */
package io.fenteno.models

enum class PLYWebCheckoutProvider(val value: String) {
    STRIPE("stripe"),
    OTHER("other");

    fun isSupported(): Boolean {
        return this == STRIPE
    }

    companion object {
        fun fromString(value: String?): PLYWebCheckoutProvider {
            // Matches enum names case-insensitively, so "stripe" gives STRIPE; null or unknown
            // input yields OTHER.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: OTHER
        }
    }
}
