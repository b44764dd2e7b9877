package io.fenteno.billing

import io.fenteno.common.toJsonElement
import io.fenteno.managers.PLYSessionManager
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The attributes sent with a receipt: the dynamic built-in attributes and the user's custom
 * attributes as JSON, each null when there is none.
 */
internal class ReceiptAttributes(
    val builtIn: Map<String, JsonElement?>?,
    val custom: Map<String, JsonElement?>?,
) {
    companion object {
        /** The attributes as they are now. */
        fun snapshot(): ReceiptAttributes = ReceiptAttributes(
            builtIn = PLYSessionManager.dynamicBuiltInAttributes.mapValues { it.value.value() }.toJsonObjectOrNull(),
            custom = PLYUserDataStorage.getUserAttributes().toJsonObjectOrNull(),
        )

        /**
         * Empty maps become null rather than an empty object, so a receipt without attributes
         * carries none; a value whose JSON form is not an object also gives null.
         */
        private fun Map<String, Any?>.toJsonObjectOrNull(): JsonObject? =
            takeIf { it.isNotEmpty() }?.toJsonElement() as? JsonObject
    }
}
