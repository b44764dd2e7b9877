/*
 * Serializes values typed as the PLYRedemptionProperties interface through the generated
 * RedemptionProperties serializer, reusing its descriptor and forwarding both decoding and
 * encoding.
 */
package io.fenteno.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Delegates to the generated [RedemptionProperties] serializer.
 */
object RedemptionPropertiesSerializer : KSerializer<PLYRedemptionProperties> {
    private val delegate = RedemptionProperties.serializer()
    override val descriptor: SerialDescriptor = delegate.descriptor
    override fun deserialize(decoder: Decoder): PLYRedemptionProperties {
        return delegate.deserialize(decoder)
    }
    override fun serialize(encoder: Encoder, value: PLYRedemptionProperties) {
        // Only RedemptionProperties instances can be encoded; any other implementation of the
        // interface fails this cast with a ClassCastException.
        delegate.serialize(encoder, value as RedemptionProperties)
    }
}
