/*
 * Exposes user attribute operations as a single facade over PLYUserDataStorage. Each write (set,
 * setMultiple, increment, decrement, clear, clearAll) is started with async in fentenoScope and
 * hands back a Deferred<Boolean> carrying the storage call's own result. Reads call storage
 * directly. Each typed set overload wraps its value in the matching PLYUserAttributeValue variant
 * before passing it on, so the storage layer receives a tagged value rather than a raw Any.
 */
package io.fenteno.ext

import io.fenteno.common.fentenoScope
import io.fenteno.internal.util.DateUtils
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.time.Instant
import java.util.Date

/**
 * The object holds no state of its own; every member forwards to PLYUserDataStorage, so attribute
 * state lives only there.
 */
object FentenoUserAttribute {
    /**
     * Removal is always tagged PLYUserAttributeSource.CLIENT, and no legal basis is passed here,
     * unlike the other writes.
     */
    fun clear(key: String): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.removeUserAttributeInternal(key, PLYUserAttributeSource.CLIENT)
        }
    }

    fun clearAll(): Deferred<Boolean> {
        return fentenoScope.async {
            // The snapshot is taken before clearing so the warning can list what was removed;
            // reading it afterwards would log an empty or partial map.
            val currentValues = getAll()
            // The also block returns the storage result unchanged, and the warning is logged only
            // when that result is true.
            PLYUserDataStorage.clearUserAttributesInternal().also { cleared ->
                if (cleared) {
                    "Clearing all user attributes: $currentValues".toLog("https://sdk-docs.example/su/paB7N7yI", LogLevel.WARN)
                }
            }
        }
    }

    /**
     * If value is omitted it defaults to 1, so decrement("visits") passes 1 and
     * decrement("visits", 3) passes 3 to the storage call. The legal basis defaults to OPTIONAL
     * here, as in every other write.
     */
    fun decrement(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.decrementUserAttributeInternal(key, value, processingLegalBasis)
        }
    }

    /**
     * Reads run synchronously on the caller's thread, unlike the writes, which are launched in
     * fentenoScope and return a Deferred.
     */
    fun get(key: String): Any? {
        return PLYUserDataStorage.getUserAttribute(key)
    }

    /**
     * clearAll also uses this to take its pre-clear snapshot.
     */
    fun getAll(): Map<String, Any> {
        return PLYUserDataStorage.getUserAttributes()
    }

    /**
     * Mirrors decrement, with the same default step of 1 and the same OPTIONAL legal basis, but
     * calls the storage increment.
     */
    fun increment(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.incrementUserAttributeInternal(key, value, processingLegalBasis)
        }
    }

    /**
     * The set overloads are chosen at compile time by the static type of value: set("k", 5)
     * resolves to the Int variant and set("k", 5f) to the Float variant. Each call produces a
     * different PLYUserAttributeValue subtype.
     */
    fun set(
        key: String,
        value: String,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.StringValue(value),
                processingLegalBasis
            )
        }
    }

    /**
     * Unlike the set overloads, the map goes to storage untyped as Map<String, Any>. No
     * PLYUserAttributeValue wrapping happens here, so any per-value typing is left to the storage
     * call.
     */
    fun setMultiple(
        map: Map<String, Any>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributesInternal(map, processingLegalBasis)
        }
    }

    fun set(
        key: String,
        value: Int,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.IntValue(value),
                processingLegalBasis
            )
        }
    }

    fun set(
        key: String,
        value: Float,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
       ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.FloatValue(value),
                processingLegalBasis
            )
        }
    }

    fun set(
        key: String,
        value: Boolean,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.BooleanValue(value),
                processingLegalBasis
            )
        }
    }

    fun set(
        key: String,
        value: Date,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            // The Date is converted through DateUtils.toISO8601 before being wrapped, so DateValue
            // receives that helper's output rather than the Date object.
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.DateValue(DateUtils.toISO8601(value)),
                processingLegalBasis
            )
        }
    }

    fun set(
        key: String,
        value: Instant,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.InstantValue(
                    value.toString()
                ),
                processingLegalBasis
            )
        }
    }

    /**
     * Each array overload converts its input with toList, which builds a new list. Later changes
     * to the caller's array therefore do not alter the value already handed to storage.
     */
    fun set(
        key: String,
        values: Array<String>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.StringArrayValue(values.toList()),
                processingLegalBasis
            )
        }
    }

    /**
     * Array<Int> is a boxed array, so a primitive IntArray does not match this overload and must
     * be converted by the caller.
     */
    fun set(
        key: String,
        values: Array<Int>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.IntArrayValue(values.toList()),
                processingLegalBasis
            )
        }
    }

    fun set(
        key: String,
        values: Array<Float>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.FloatArrayValue(values.toList()),
                processingLegalBasis
            )
        }
    }

    /**
     * Same pattern as the other array overloads, producing a BooleanArrayValue from a copied list.
     */
    fun set(
        key: String,
        values: Array<Boolean>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Deferred<Boolean> {
        return fentenoScope.async {
            PLYUserDataStorage.setUserAttributeInternal(
                key,
                PLYUserAttributeValue.BooleanArrayValue(values.toList()),
                processingLegalBasis
            )
        }
    }
}
