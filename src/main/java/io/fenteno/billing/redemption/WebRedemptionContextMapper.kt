package io.fenteno.billing.redemption

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYPurchaseContext
import io.fenteno.models.PLYPurchaseContextAttribute
import io.fenteno.network.PLYJsonProvider
import io.fenteno.storage.PLYDynamicBuiltInAttributeResult
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decodes and saves the `purchase_context` block of a redeem response.
 *
 * The whole block is ignored unless its `version` equals [SUPPORTED_VERSION]. Within a supported
 * block, each attribute is validated on its own: a missing key, a value whose JSON shape does not
 * match the declared `type`, an unknown `type`, or a write refused or failed in storage is logged
 * and skipped without affecting its siblings and without failing the redemption.
 *
 * Built-in attributes are written through [applyBuiltIn] and custom ones through [applyCustom];
 * a replayed block is simply re-applied.
 */
internal class WebRedemptionContextMapper(
    private val applyBuiltIn: (key: String, value: PLYUserAttributeValue) -> PLYDynamicBuiltInAttributeResult =
        { key, value -> PLYSessionManager.setDynamicBuiltInAttribute(key, value) },
    private val applyCustom: suspend (key: String, value: PLYUserAttributeValue) -> Boolean =
        { key, value ->
            PLYUserDataStorage.setUserAttributeInternal(
                key, value, PLYDataProcessingLegalBasis.OPTIONAL, PLYUserAttributeSource.FENTENO,
            )
        },
) {
    suspend fun save(rawContext: JsonElement?): PLYPurchaseContext? {
        // An absent or explicit JSON null means the response has no block, so it returns null
        // without logging.
        if (rawContext == null || rawContext is JsonNull) return null
        val context = try {
            // Rethrown so coroutine cancellation still propagates; the Throwable catch below would
            // otherwise swallow it.
            PLYJsonProvider.json.decodeFromJsonElement(PLYPurchaseContext.serializer(), rawContext)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            PLYLogger.internalLog("[Redemption] purchase_context is not shaped as the contract describes; ignoring the whole block.", t, LogLevel.WARN)
            return null
        }
        // Decoding only checks shape; the version gate and per-attribute validation happen in the
        // typed overload.
        return save(context)
    }

    suspend fun save(context: PLYPurchaseContext?): PLYPurchaseContext? {
        if (context == null) return null

        // A missing version is rejected the same way as a wrong one.
        if (context.version != SUPPORTED_VERSION) {
            PLYLogger.internalLog("[Redemption] purchase_context version ${context.version ?: "absent"} is not supported (expected $SUPPORTED_VERSION); ignoring the whole block.", level = LogLevel.WARN)
            return null
        }
        // A replay is only logged; it takes exactly the same write path as a first delivery.
        if (context.replay == true) {
            PLYLogger.internalLog("[Redemption] purchase_context is a replay; re-applying its attributes (idempotent).", level = LogLevel.INFO)
        }

        // saveBuiltIn and saveCustom catch every non-cancellation failure, so one bad attribute
        // never stops the loop.
        context.builtInAttributes.orEmpty().forEach { saveBuiltIn(it) }
        context.attributesToRestore.forEach { saveCustom(it) }
        return context
    }

    private fun saveBuiltIn(attribute: PLYPurchaseContextAttribute) {
        // Trimming makes a whitespace-only key count as missing, and the trimmed key is what gets
        // stored.
        val key = attribute.key?.trim()
        if (key.isNullOrEmpty()) {
            PLYLogger.internalLog("[Redemption] a built-in purchase_context attribute has no key; skipping it.", level = LogLevel.WARN)
            return
        }
        val value = toUserAttributeValue(attribute.type, attribute.value)
        if (value == null) {
            PLYLogger.internalLog("[Redemption] built-in purchase_context attribute '$key' does not match its declared type '${attribute.type}'; skipping it.", level = LogLevel.WARN)
            return
        }
        // A null here means applyBuiltIn threw and the error is already logged.
        val result = runCatchingAttribute(key) { applyBuiltIn(key, value) } ?: return
        when (result) {
            PLYDynamicBuiltInAttributeResult.STORED -> Unit
            // The key reaching this point is already trimmed and non-empty, so this result comes
            // from applyBuiltIn's own key rules.
            PLYDynamicBuiltInAttributeResult.SKIPPED_INVALID_KEY ->
                PLYLogger.internalLog("[Redemption] a built-in purchase_context attribute has a blank key; skipping it.", level = LogLevel.WARN)
            PLYDynamicBuiltInAttributeResult.SKIPPED_PRIVACY ->
                PLYLogger.internalLog("[Redemption] built-in purchase_context attribute '$key' cannot be stored: consent for dynamic built-in attributes is revoked.", level = LogLevel.WARN)
            PLYDynamicBuiltInAttributeResult.SKIPPED_LIMIT_REACHED ->
                PLYLogger.internalLog("[Redemption] built-in purchase_context attribute '$key' exceeds the number of dynamic built-in attributes the SDK stores; skipping it.", level = LogLevel.WARN)
            PLYDynamicBuiltInAttributeResult.SKIPPED_STORAGE_UNAVAILABLE ->
                PLYLogger.internalLog("[Redemption] built-in purchase_context attribute '$key' could not be written to the built-in attribute store; skipping it.", level = LogLevel.WARN)
        }
    }

    private suspend fun saveCustom(attribute: PLYPurchaseContextAttribute) {
        val key = attribute.key?.trim()
        if (key.isNullOrEmpty()) {
            PLYLogger.internalLog("[Redemption] a custom purchase_context attribute has no key; skipping it.", level = LogLevel.WARN)
            return
        }
        val value = toUserAttributeValue(attribute.type, attribute.value)
        if (value == null) {
            PLYLogger.internalLog("[Redemption] custom purchase_context attribute '$key' does not match its declared type '${attribute.type}'; skipping it.", level = LogLevel.WARN)
            return
        }
        // Only exceptions land in the catch; a plain refusal comes back as false and is handled
        // below.
        val stored = try {
            applyCustom(key, value)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            PLYLogger.internalLog("[Redemption] could not save custom purchase_context attribute '$key'.", t, LogLevel.ERROR)
            return
        }
        // False is a refusal, not an error, so it is logged at WARN rather than ERROR.
        if (!stored) {
            PLYLogger.internalLog("[Redemption] custom purchase_context attribute '$key' was refused by the storage or privacy gate; skipping it.", level = LogLevel.WARN)
        }
    }

    /** Runs [block], logging and swallowing a non-cancellation [Throwable]; returns null on failure. */
    private inline fun <T> runCatchingAttribute(key: String, block: () -> T): T? = try {
        block()
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Throwable) {
        PLYLogger.internalLog("[Redemption] could not save built-in purchase_context attribute '$key'.", t, LogLevel.ERROR)
        null
    }

    companion object {
        /** The only `purchase_context` schema version this SDK build understands. */
        private const val SUPPORTED_VERSION = 1

        /**
         * Converts the server's wire `(type, JSON value)` pair into a typed [PLYUserAttributeValue],
         * or `null` if the value is absent, the type is unknown or the value's JSON shape does not
         * match it.
         */
        fun toUserAttributeValue(type: String?, value: JsonElement?): PLYUserAttributeValue? {
            if (value == null || value is JsonNull) return null
            // An unrecognised type drops the attribute rather than guessing a type from the JSON
            // shape.
            val attributeType = PLYUserAttributeType.fromWireName(type ?: "") ?: return null
            return when (attributeType) {
                PLYUserAttributeType.STRING -> value.asString()?.let { PLYUserAttributeValue.StringValue(it) }
                PLYUserAttributeType.INT -> value.asInt()?.let { PLYUserAttributeValue.IntValue(it) }
                PLYUserAttributeType.FLOAT -> value.asFloat()?.let { PLYUserAttributeValue.FloatValue(it) }
                PLYUserAttributeType.BOOLEAN -> value.asBoolean()?.let { PLYUserAttributeValue.BooleanValue(it) }
                PLYUserAttributeType.DATE -> value.asDateString()?.let { PLYUserAttributeValue.DateValue(it) }
                // DATE and INSTANT pass the same parse check and differ only in the wrapper they
                // produce.
                PLYUserAttributeType.INSTANT -> value.asDateString()?.let { PLYUserAttributeValue.InstantValue(it) }
                PLYUserAttributeType.STRING_ARRAY -> mapArray(value) { it.asString() }?.let { PLYUserAttributeValue.StringArrayValue(it) }
                PLYUserAttributeType.INT_ARRAY -> mapArray(value) { it.asInt() }?.let { PLYUserAttributeValue.IntArrayValue(it) }
                PLYUserAttributeType.FLOAT_ARRAY -> mapArray(value) { it.asFloat() }?.let { PLYUserAttributeValue.FloatArrayValue(it) }
                PLYUserAttributeType.BOOLEAN_ARRAY -> mapArray(value) { it.asBoolean() }?.let { PLYUserAttributeValue.BooleanArrayValue(it) }
            }
        }

        /**
         * Returns the string content only for a real JSON string. `JsonPrimitive.content` is
         * lenient — it stringifies a number or boolean too — so those count as a shape mismatch.
         */
        private fun JsonElement.asString(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

        /** Returns a finite [Float] from a non-string JSON primitive, or null otherwise. */
        private fun JsonElement.asFloat(): Float? {
            val primitive = this as? JsonPrimitive ?: return null
            if (primitive.isString) return null
            // The whole primitive must parse as a number, so a JSON boolean is rejected.
            val double = primitive.content.toDoubleOrNull() ?: return null
            // Narrowing can overflow: 1e39 fits a Double but becomes Float infinity, which is then
            // rejected.
            val float = double.toFloat()
            return if (float.isFinite()) float else null
        }

        /** Returns the integer of a non-string JSON primitive, or null otherwise. */
        private fun JsonElement.asInt(): Int? {
            val primitive = this as? JsonPrimitive ?: return null
            if (primitive.isString) return null
            // Only whole numbers within Int range pass. For example, 3.0 and 3000000000 both yield
            // null, as does a JSON boolean.
            return primitive.content.toIntOrNull()
        }

        private fun JsonElement.asBoolean(): Boolean? {
            val primitive = this as? JsonPrimitive ?: return null
            if (primitive.isString) return null
            // A JSON null inside an array is a non-string primitive whose content is "null", so it
            // is rejected here and by the numeric parsers.
            return when (primitive.content) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }

        /**
         * A date/instant travels as a string. Keep it only if [DateUtils.toDate] can parse it, so an
         * invalid value is skipped and logged here.
         */
        private fun JsonElement.asDateString(): String? {
            val raw = asString() ?: return null
            // The raw string is kept, not the parsed date, so storage receives the wire text
            // unchanged.
            return if (DateUtils.toDate(raw) == null) null else raw
        }

        /**
         * Maps every element of a JSON array, returning null if the value is not an array or if any
         * element fails [transform]. An empty array yields an empty list.
         */
        private fun <T> mapArray(value: JsonElement?, transform: (JsonElement) -> T?): List<T>? {
            val array = value as? JsonArray ?: return null
            val result = mutableListOf<T>()
            for (element in array) {
                // One bad element drops the whole array instead of just that element. For example,
                // [1, "2"] as INT_ARRAY yields null, not [1].
                result.add(transform(element) ?: return null)
            }
            return result
        }
    }
}
