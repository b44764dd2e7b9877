/*
 * Converts an optional PLYPurchaseContext into a serializable redemption context. It copies
 * version, source, sandbox and replay unchanged and maps both attribute lists into
 * RedemptionContextAttribute entries. A null context gives a null result, and any field left null
 * keeps its default.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable implementation of [PLYRedemptionPurchaseContext].
 */
@Serializable
internal data class RedemptionPurchaseContext(
    val version: Int? = null,
    val source: String? = null,
    val sandbox: Boolean? = null,
    val replay: Boolean? = null,

    @SerialName("built_in_attributes")
    val builtInAttributes: List<RedemptionContextAttribute>? = null,

    @SerialName("custom_attributes")
    val customAttributes: List<RedemptionContextAttribute>? = null
) : PLYRedemptionPurchaseContext {

    companion object {
        /**
         * A null or empty list both become null, never an empty list. For example, an empty list
         * yields null, while two attributes yield two entries carrying the same key, type and
         * value.
         */
        private fun List<PLYPurchaseContextAttribute>?.toContextAttributes(): List<RedemptionContextAttribute>? =
            this?.takeUnless { it.isEmpty() }?.map {
                RedemptionContextAttribute(key = it.key, type = it.type, value = it.value)
            }

        /**
         * customAttributes is filled from the context's attributesToRestore, not from a list of
         * the same name.
         */
        internal fun from(context: PLYPurchaseContext?): RedemptionPurchaseContext? =
            context?.let {
                RedemptionPurchaseContext(
                    version = it.version,
                    source = it.source,
                    sandbox = it.sandbox,
                    replay = it.replay,
                    builtInAttributes = it.builtInAttributes.toContextAttributes(),
                    customAttributes = it.attributesToRestore.toContextAttributes()
                )
            }
    }
}
