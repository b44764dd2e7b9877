package io.fenteno.models

import io.fenteno.ext.PLYChannel
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Returns the `subscription_attributes` entries for the active user
 * subscriptions, or `null` while not all subscriptions have been
 * retrieved from the network.
 */
fun emittedActiveSubscriptions(): JsonArray? {
    val storage = PLYUserSubscriptionsStorage
    if (!storage.allSubscriptionsRetrievedFromNetwork()) return null
    return JsonArray(
        buildList {
            storage.getActiveSubscriptions().forEach { subscription ->
                add(subscriptionAttributesEntry(subscription))
            }
        }
    )
}

/**
 * Returns the `subscription_attributes` entries for the expired user
 * subscriptions, or `null` while not all subscriptions have been
 * retrieved from the network or the persisted privacy purposes are not
 * loaded yet.
 */
fun emittedExpiredSubscriptions(): JsonArray? {
    val storage = PLYUserSubscriptionsStorage
    if (!storage.allSubscriptionsRetrievedFromNetwork()) return null
    // Expired entries also wait for the persisted privacy purposes, so an unloaded state yields
    // null instead of an empty array.
    if (!PLYManager.privacyManager.hasLoadedPersistedPurposes) return null
    return JsonArray(
        buildList {
            storage.getExpiredSubscriptions().forEach { subscription ->
                add(subscriptionAttributesEntry(subscription))
            }
        }
    )
}

/**
 * Builds the `subscription_attributes` entry for a single
 * [PLYSubscriptionData]. Shared between the active and expired
 * subscriptions.
 *
 * Promotional offers are stored inside [PLYPlan.promoOffers];
 * the [PLYSubscription.offerIdentifier] selects which one (if any) is
 * the current promotional offer.
 */
fun subscriptionAttributesEntry(entry: PLYSubscriptionData): JsonElement {
    val data = entry.data
    // Null when the subscription has no offer identifier or no promo offer of the plan has a
    // matching store offer id; the key is still written, as JSON null.
    val promotionalOffer =
        data.offerIdentifier?.let { offerIdentifier ->
            entry.plan.promoOffers.firstOrNull { it.storeOfferId == offerIdentifier }
        }?.let { promoOffer ->
            buildJsonObject {
                put("id", promoOffer.publicId.toJsonElement())
                put("vendor_id", promoOffer.vendorId.toJsonElement())
            }
        } ?: JsonNull
    // Plan ids come from subscriptionPlan(), so empty strings are emitted as JSON null rather than
    // "".
    val subscriptionPlan = entry.subscriptionPlan()

    return buildJsonObject {
        put("plan", buildJsonObject {
            put("id", subscriptionPlan.publicId.toJsonElement())
            put("vendor_id", subscriptionPlan.vendorId.toJsonElement())
        })
        put("promotional_offer", promotionalOffer)
        // A missing store type is reported as GOOGLE_PLAY_STORE, written as the enum constant
        // name.
        put("store_type", JsonPrimitive((data.storeType ?: StoreType.GOOGLE_PLAY_STORE).name))
        // Channel goes through the serializer, so any serial name on PLYChannel applies, unlike
        // the plain enum names used for store_type and offer_type.
        put("channel", StorageJson.json.encodeToJsonElement(
            PLYChannel.serializer(),
            data.channel ?: PLYChannel.IN_APP,
        ))
        // Unlike store_type and offer_type, a missing status has no default and is written as JSON
        // null.
        put("subscription_status", data.subscriptionStatus?.name.toJsonElement())
        put("offer_type", JsonPrimitive((data.offerType ?: PLYOfferType.NONE).name))
        put("purchased_at", data.purchasedAt.toJsonElement())
        put("original_purchased_at", data.originalPurchasedAt.toJsonElement())
        put("next_renewal_at", data.nextRenewalAt.toJsonElement())
        put("cancelled_at", data.cancelledAt.toJsonElement())
        // Revenue and durations are written as JSON numbers.
        put("cumulated_revenues_in_usd", JsonPrimitive(data.cumulatedRevenuesInUSD))
        put("subscription_duration_in_days", JsonPrimitive(data.subscriptionDurationInDays))
        put("subscription_duration_in_weeks", JsonPrimitive(data.subscriptionDurationInWeeks))
        put("subscription_duration_in_months", JsonPrimitive(data.subscriptionDurationInMonths))
    }
}

/**
 * Resolves the plan identifiers; empty values count as missing. The id
 * falls back to the subscription's plan id, the vendor id prefers the
 * subscription's plan vendor id over the plan's own.
 */
fun PLYSubscriptionData.subscriptionPlan(): SubscriptionPlan {
    // Only id falls back: an empty plan id gives data.planId, which may itself be empty.
    val id = plan.id.ifEmpty { null } ?: data.planId
    // No fallback for publicId; empty or null both become null.
    val publicId = plan.publicId?.ifEmpty { null }
    // Order matters: the subscription's vendor id wins, and the plan's is used only when that one
    // is empty.
    val vendorId = data.planVendorId.ifEmpty { null }
        ?: plan.vendorId?.ifEmpty { null }
    return SubscriptionPlan(
        id = id,
        publicId = publicId,
        vendorId = vendorId,
    )
}

/**
 * Null maps to JsonNull so every key is always present in the entry.
 */
private fun String?.toJsonElement(): JsonElement =
    this?.let { JsonPrimitive(it) } ?: JsonNull
