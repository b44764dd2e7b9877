/*
 * Checks DataProcessingPurposeSerializer in both directions: a set of purposes becomes a JSON
 * array of wire names, decoding that array gives back the same set, an empty set writes [], and an
 * unknown name makes decoding throw SerializationException.
 */
package io.fenteno.models.privacy

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class PurposeSerializationTest {
    private val setSerializer = SetSerializer(DataProcessingPurposeSerializer)

    @Test
    fun purposesTravelAsTheirWireNamesAndUnknownNamesAreRefused() {
        val purposes = setOf(DataProcessingPurpose.Analytics, DataProcessingPurpose.ThirdPartyIntegrations)
        val json = purposes.toMinifiedJson()
        assertEquals("""["analytics","third-party-integration"]""", json)
        assertEquals(purposes, Json.decodeFromString(setSerializer, json))
        assertEquals("[]", emptySet<DataProcessingPurpose>().toMinifiedJson())
        try {
            Json.decodeFromString(setSerializer, """["analytics","marketing"]""")
            // Reached only if decoding accepts the unknown name, which turns silent acceptance
            // into a failure.
            throw AssertionError("unknown purpose accepted")
        } catch (_: SerializationException) {
        }
    }
}
