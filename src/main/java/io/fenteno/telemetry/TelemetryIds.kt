package io.fenteno.telemetry

import kotlin.random.Random

/**
 * OTLP id value convention: `traceId` is the 32-char lowercase-hex encoding of a 16-byte id, `spanId` the 16-char lowercase-hex
 * encoding of an 8-byte id.
 */
internal object TelemetryIds {

    /**
     * Output length is always twice the byte count, so 16 bytes give 32 chars and 8 give 16.
     */
    private fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (byte in bytes) {
            // OR-ing 0x100 forces a three-digit hex string, and dropping the first char keeps a
            // zero-padded pair: byte 0x0A gives "10a" then "0a".
            append(((byte.toInt() and 0xFF) or 0x100).toString(16).substring(1)) // "%02x" without String.format
        }
    }

    /** A fresh 32-char lowercase-hex trace id (16 random bytes). */
    fun newTraceId(): String = hex(Random.nextBytes(16))

    /** A fresh 16-char lowercase-hex span id (8 random bytes). */
    fun newSpanId(): String = hex(Random.nextBytes(8))
}
