package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Store that sells the app's products.
 */
@Serializable
enum class StoreType {
    /**
     * Serialized by constant name, so renaming a constant changes the serialized value.
     */
    GOOGLE_PLAY_STORE,
    HUAWEI_APP_GALLERY,
    AMAZON_APP_STORE,
}
