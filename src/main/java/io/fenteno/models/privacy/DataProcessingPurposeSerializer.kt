/*
 * Maps each purpose to and from a plain string for kotlinx serialization, with deserialize and
 * serialize each holding their own copy of the names that DataProcessingPurpose.name also carries.
 */
package io.fenteno.models.privacy

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object DataProcessingPurposeSerializer : KSerializer<DataProcessingPurpose> {
    /**
     * A primitive string descriptor makes formats encode the purpose as a scalar, not a structure.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "DataProcessingPurpose", PrimitiveKind.STRING
    )

    override fun deserialize(decoder: Decoder): DataProcessingPurpose {
        // Unlike fromName, an unknown or differently cased name aborts decoding with
        // SerializationException instead of becoming Analytics.
        return when (val serializedName = decoder.decodeString()) {
            "analytics" -> DataProcessingPurpose.Analytics
            "identified-analytics" -> DataProcessingPurpose.IdentifiedAnalytics
            "campaigns" -> DataProcessingPurpose.Campaigns
            "personalization" -> DataProcessingPurpose.Personalization
            "third-party-integration" -> DataProcessingPurpose.ThirdPartyIntegrations
            else -> throw SerializationException("Unknown DataProcessingPurpose: $serializedName")
        }
    }

    override fun serialize(encoder: Encoder, value: DataProcessingPurpose) {
        // The when has no else branch because the class is sealed, so a new subclass will not
        // compile until it gets a name here.
        val serializedName = when (value) {
            is DataProcessingPurpose.Analytics -> "analytics"
            is DataProcessingPurpose.IdentifiedAnalytics -> "identified-analytics"
            is DataProcessingPurpose.Campaigns -> "campaigns"
            is DataProcessingPurpose.Personalization -> "personalization"
            is DataProcessingPurpose.ThirdPartyIntegrations -> "third-party-integration"
        }
        encoder.encodeString(serializedName)
    }

}
