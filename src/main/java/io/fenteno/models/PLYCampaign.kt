package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A campaign of the configuration: its dates (ISO 8601) and the caps that limit how often its
 * presentation is shown. A missing cap does not limit.
 */
@Serializable
data class PLYCampaign(
    @SerialName("id")
    val publicId: String,
    @SerialName("start_date")
    val startDate: String? = null,
    @SerialName("end_date")
    val endDate: String? = null,
    @SerialName("exposure_window")
    val exposureWindow: ExposureWindow? = null,
    @SerialName("impression_cap")
    val impressionCap: ImpressionCap? = null,
    @SerialName("frequency_cap")
    val frequencyCap: FrequencyCap? = null,
) {
    /** Time after the first display during which the campaign may be shown. */
    @Serializable
    data class ExposureWindow(val unit: ExposureUnit, val value: Long)

    /** Largest number of displays. */
    @Serializable
    data class ImpressionCap(val unit: ImpressionUnit, val value: Int)

    /** Least gap between two displays. */
    @Serializable
    data class FrequencyCap(val unit: FrequencyUnit, val value: Int)
}

/**
 * Each unit decodes only from its serial name below.
 */
@Serializable
enum class ExposureUnit {
    @SerialName("seconds")
    SECONDS,
}

@Serializable
enum class ImpressionUnit {
    @SerialName("displays")
    DISPLAYS,
}

@Serializable
enum class FrequencyUnit {
    /**
     * A frequency cap counts its gap either in app sessions or in seconds between displays.
     */
    @SerialName("app_sessions")
    APP_SESSIONS,
    @SerialName("seconds")
    SECONDS,
}
