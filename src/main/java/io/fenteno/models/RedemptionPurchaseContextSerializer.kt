/*
 * Makes the PLYRedemptionPurchaseContext interface serializable by passing every step, including
 * the descriptor, to the generated RedemptionPurchaseContext serializer.
 */
package io.fenteno.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object RedemptionPurchaseContextSerializer : KSerializer<PLYRedemptionPurchaseContext> {
    private val delegate = RedemptionPurchaseContext.serializer()

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): PLYRedemptionPurchaseContext {
        return delegate.deserialize(decoder)
    }

    override fun serialize(encoder: Encoder, value: PLYRedemptionPurchaseContext) {
        // The cast requires the value to be a RedemptionPurchaseContext, so any other
        // implementation of the interface throws ClassCastException.
        delegate.serialize(encoder, value as RedemptionPurchaseContext)
    }
}
