/*
 * Serializable record of an A/B test and its assigned variant, built from event facts with a date
 * string supplied by the caller; newAbTest fills every field from the facts, while updateABTest
 * revises an existing record.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

@Serializable
data class PLYABTestEntity(
    val vendorId: String,
    val internalId: String,
    val variantId: String,
    val internalVariantId: String,
    val date: String
) {

    companion object {
        // Missing ids from the facts are stored as empty strings
        internal fun newAbTest(facts: PLYEventFacts, currentDate: String): PLYABTestEntity {
            return PLYABTestEntity(
                vendorId = facts.abTestId ?: "",
                internalId = facts.internalAbTestId ?: "",
                variantId = facts.abTestVariantId ?: "",
                internalVariantId = facts.internalAbTestVariantId ?: "",
                date = currentDate
            )
        }

        // Keeps the test ids, replaces the variant ids and the date
        internal fun updateABTest(abTest: PLYABTestEntity, facts: PLYEventFacts, currentDate: String): PLYABTestEntity {
            // copy leaves vendorId and internalId untouched, so any test ids in the facts are
            // ignored here, even if they differ.
            return abTest.copy(
                variantId = facts.abTestVariantId ?: "",
                internalVariantId = facts.internalAbTestVariantId ?: "",
                date = currentDate
            )
        }

    }
}
