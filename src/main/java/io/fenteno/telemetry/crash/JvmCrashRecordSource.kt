package io.fenteno.telemetry.crash

/**
 * Crash persistence abstraction for the JVM crash path.
 *
 * Implementations must be fully contained on the crash path: every method
 * swallows its own failures so the telemetry machinery can never interfere with
 * the host's normal uncaught-exception handling.
 */
internal interface JvmCrashRecordSource {

    /**
     * Read the persisted crash record, or `null` when none is pending.
     */
    fun read(): JvmCrashPersistedRecord?

    /**
     * Delete the persisted slot.
     */
    fun discard()
}
