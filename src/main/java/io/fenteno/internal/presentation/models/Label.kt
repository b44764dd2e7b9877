/*
 * Describes a serializable label component with display text, an intro price text, highlights, and
 * optional plan, promo offer and countdown values. The countdown end date is derived once at
 * construction, and equals, hashCode and toString cover only the six constructor values, not that
 * date. offer() first resolves the plan through plan() and then asks that plan for the offer, so
 * it needs both vendor ids.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.common.CountdownHelper
import io.fenteno.common.containsCountdownTag
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("label")
internal class Label(
        val text: String? = null,
        @SerialName("intro_price_text") val introText: String? = null,
        @SerialName("plan_vendor_id") private val planVendorId: String? = null,
        @SerialName("promo_offer_vendor_id") private val offerVendorId: String? = null,
        val highlights: List<Highlight>? = null,
        @SerialName("countdown_in_seconds") private val countdownInSeconds: Long? = null
): Component() {

        // Computed from countdownInSeconds when the label is created, not serialized
        @Transient
        val countdownDate: Date? = countdownInSeconds?.let { CountdownHelper.getEndDate(it) }

        /**
         * A label counts as having a countdown if it has a derived end date or if either of its
         * texts carries a countdown tag, so text tags alone are enough.
         */
        fun hasCountdown(): Boolean =
                countdownDate != null || text.containsCountdownTag() || introText.containsCountdownTag()

        /**
         * countdownDate is left out, so two labels with the same countdownInSeconds are equal even
         * if they were built at different moments.
         */
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Label) return false

                if (text != other.text) return false
                if (introText != other.introText) return false
                if (planVendorId != other.planVendorId) return false
                if (offerVendorId != other.offerVendorId) return false
                if (highlights != other.highlights) return false
                if (countdownInSeconds != other.countdownInSeconds) return false

                return true
        }

        override fun hashCode(): Int {
                // A null field adds 0, so a label with every field null hashes to 0, which matches
                // equals.
                var result = text?.hashCode() ?: 0
                result = 31 * result + (introText?.hashCode() ?: 0)
                result = 31 * result + (planVendorId?.hashCode() ?: 0)
                result = 31 * result + (offerVendorId?.hashCode() ?: 0)
                result = 31 * result + (highlights?.hashCode() ?: 0)
                result = 31 * result + (countdownInSeconds?.hashCode() ?: 0)
                return result
        }

        override fun toString(): String {
                return "Label(text=$text, introText=$introText, planVendorId=$planVendorId, offerVendorId=$offerVendorId, highlights=$highlights, countdownInSeconds=$countdownInSeconds)"
        }

        suspend fun offer(): PLYPromoOffer? {
                // A missing offer id returns null before any plan lookup is made.
                val offerVendorId = offerVendorId ?: return null
                // A null plan, whether from a missing planVendorId or a failed lookup, also gives
                // null.
                val plan = plan() ?: return null
                return plan.getPromoOffer(offerVendorId)
        }

        /**
         * Returns null without calling Fenteno when planVendorId is absent.
         */
        suspend fun plan(): PLYPlan? {
                val planVendorId = planVendorId ?: return null
                return Fenteno.plan(planVendorId)
        }

}
