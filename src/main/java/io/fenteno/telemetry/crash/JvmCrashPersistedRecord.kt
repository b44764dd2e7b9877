/*
 * Converts a crash record to one flat JSON object and back. toJson writes each field under its own
 * key and leaves out null fields and an empty open-operation list. parse supplies a default for
 * any missing key. Open operations are handled through CrashOpenOperation's own toJson and
 * parseAll.
 */
package io.fenteno.telemetry.crash

import io.fenteno.telemetry.TelemetryJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Crash record as persisted to disk: written as JSON by [toJson] and read back by [parse].
 */
internal data class JvmCrashPersistedRecord(
    val attribution: AnrAttribution,
    val faultingFrame: String?,
    val exceptionType: String,
    val message: String,
    val stacktraceJson: String,
    val timestampMillis: Long,
    val threadId: Long?,
    val threadName: String?,
    val sessionId: String?,
    /** Operations that were still open (not ended) when the crash was captured. */
    val openOperations: List<CrashOpenOperation>,
) {
    /** Canonical wire form this record round-trips as — same JSON [parse] consumes. */
    fun toJson(): String =
        buildJsonObject {
            put("attribution", attribution.wireValue)
            // A null optional field is left out instead of being written as JSON null, so parse
            // reads the absent key back as null.
            faultingFrame?.let { put("faultingFrame", it) }
            put("exceptionType", exceptionType)
            put("message", message)
            put("stacktraceJson", stacktraceJson)
            put("timestampMillis", timestampMillis)
            threadId?.let { put("threadId", it) }
            threadName?.let { put("threadName", it) }
            sessionId?.let { put("sessionId", it) }
            // An empty list is omitted, so parse passes a null element to
            // CrashOpenOperation.parseAll.
            if (openOperations.isNotEmpty()) {
                put("openOperations", openOperations.toJsonArray())
            }
        }.toString()

    companion object {
        /**
         * Only [AnrAttribution.FaultingFrame] is restored as is; any other `attribution`
         * value becomes [AnrAttribution.InStack]. Returns null when [text] cannot be parsed.
         */
        fun parse(text: String): JvmCrashPersistedRecord? =
            try {
                // Any failure below falls to the catch and yields null, for example text that is
                // not a JSON object or a non-numeric timestampMillis.
                val root = TelemetryJson.json.parseToJsonElement(text).jsonObject
                // An absent key gives null here and falls to the else branch like any unknown
                // value.
                val attribution = when (root["attribution"]?.jsonPrimitive?.content) {
                    AnrAttribution.FaultingFrame.wireValue -> AnrAttribution.FaultingFrame
                    else -> AnrAttribution.InStack
                }
                // Missing keys get defaults: exceptionType "unknown", message empty,
                // stacktraceJson "{}" and timestampMillis 0. threadId uses longOrNull, so a
                // non-numeric value becomes null and the parse still succeeds.
                JvmCrashPersistedRecord(
                    attribution = attribution,
                    faultingFrame = root["faultingFrame"]?.jsonPrimitive?.content,
                    exceptionType = root["exceptionType"]?.jsonPrimitive?.content ?: "unknown",
                    message = root["message"]?.jsonPrimitive?.content ?: "",
                    stacktraceJson = root["stacktraceJson"]?.jsonPrimitive?.content ?: "{}",
                    timestampMillis = root["timestampMillis"]?.jsonPrimitive?.long ?: 0L,
                    threadId = root["threadId"]?.jsonPrimitive?.longOrNull,
                    threadName = root["threadName"]?.jsonPrimitive?.content,
                    sessionId = root["sessionId"]?.jsonPrimitive?.content,
                    openOperations = CrashOpenOperation.parseAll(root["openOperations"]),
                )
            } catch (_: Throwable) {
                // FileJvmCrashRecordSource treats null as an unreadable record and discards the
                // claimed file.
                null
            }
    }
}

/**
 * Each operation is serialized by its own toJson, in list order.
 */
internal fun List<CrashOpenOperation>.toJsonArray(): JsonArray =
    buildJsonArray {
        forEach { add(it.toJson()) }
    }
