@file:JvmName("JvmCrashPersistedRecordKt")

package io.fenteno.telemetry.crash

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray

internal fun List<CrashOpenOperation>.toJsonArray(): JsonArray =
    buildJsonArray {
        // Element order follows the list, so a toJson and parse round trip keeps the operations in
        // the same order.
        forEach { add(it.toJson()) }
    }
