package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An asset that can be fetched ahead of display, in its light and dark variants.
 */
@Serializable
data class PLYAsset(
    val type: String? = null,
    val url: String? = null,
    @SerialName("dark_url")
    val darkUrl: String? = null,
)

/**
 * URLs of the image assets (an asset without a type counts as an image), light variant before dark,
 * each URL once.
 */
fun getImageUrls(assets: List<PLYAsset>): List<String> =
    assets.filter { it.type == null || it.type == "image" }
        .flatMap { listOfNotNull(it.url, it.darkUrl) }
        .distinct()
