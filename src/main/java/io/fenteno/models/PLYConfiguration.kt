package io.fenteno.models

import io.fenteno.internal.presentation.models.Font
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The configuration the backend sends at start. Every field has a default, which is also what the
 * SDK uses before the configuration is fetched. Intervals of the event batches are in seconds,
 * the request threshold and the web checkout timings in milliseconds.
 */
@Serializable
data class PLYConfiguration(
    @SerialName("allow_campaigns")
    val allowCampaigns: Boolean = true,
    /** The telemetry section, read by the telemetry controller. */
    val telemetry: JsonElement? = null,
    val fonts: List<Font> = emptyList(),
    @SerialName("tracked_events")
    val trackedEvents: List<String> = emptyList(),
    @SerialName("tracked_custom_events")
    val trackedCustomEvents: List<String> = emptyList(),
    @SerialName("assets_to_prefetch")
    val assetsToPrefetch: List<PLYAsset> = emptyList(),
    @SerialName("offering_max_number")
    val offeringMaxNumber: Int = 10,
    @SerialName("policy_upgrade")
    val policyUpgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.WITH_TIME_PRORATION,
    @SerialName("policy_eqgrade")
    val policyEqgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.WITH_TIME_PRORATION,
    @SerialName("policy_downgrade")
    val policyDowngrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.DEFERRED,
    /**
     * Least time between two identical restricted calls. The default equals the client's own
     * default, so that the client takes the backend's value once it is fetched.
     */
    @SerialName("request_limitation_threshold")
    val requestLimitationThreshold: Double = 1.0,
    @SerialName("events_batch_max_size")
    val eventsBatchMaxSize: Int = 20,
    @SerialName("events_batch_min_interval")
    val eventsBatchMinInterval: Long = 10,
    @SerialName("events_batch_max_interval")
    val eventsBatchMaxInterval: Long = 120,
    @SerialName("custom_events_batch_max_size")
    val customEventsBatchMaxSize: Int = 20,
    @SerialName("custom_events_batch_min_interval")
    val customEventsBatchMinInterval: Long = 10,
    @SerialName("custom_events_batch_max_interval")
    val customEventsBatchMaxInterval: Long = 120,
    @SerialName("web_checkout_receipt_status_polling_frequency")
    val webCheckoutReceiptStatusPollingFrequency: Long = 2000,
    @SerialName("web_checkout_receipt_validation_timeout")
    val webCheckoutReceiptValidationTimeout: Long = 300000,
    @SerialName("presentation_debug_feature_enabled")
    val presentationDebugFeatureEnabled: Boolean = false,
    val campaigns: List<PLYCampaign> = emptyList(),
    val triggers: List<PLYTrigger> = emptyList(),
)
