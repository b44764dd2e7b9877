package io.fenteno.telemetry.crash

import java.io.File

/**
 * File-backed [JvmCrashRecordSource]: claims the crash record through [JvmCrashFileStore]
 * and parses the claimed file into a [JvmCrashPersistedRecord]. A record that cannot be
 * parsed is discarded right away; [discard] releases (deletes) the claimed file.
 */
internal class FileJvmCrashRecordSource(
    private val directoryProvider: () -> File?,
) : JvmCrashRecordSource {

    private var claim: JvmCrashFileStore.Claim? = null

    override fun read(): JvmCrashPersistedRecord? {
        // Each call claims afresh; a claim from an earlier read that was never discarded is
        // overwritten here without being released.
        val claimed = JvmCrashFileStore.claim(directoryProvider()) ?: return null
        claim = claimed
        val parsed = JvmCrashPersistedRecord.parse(claimed.json)
        // An unparseable record is deleted at once, so it cannot be claimed again on every later
        // read.
        if (parsed == null) {
            discard()
            return null
        }
        return parsed
    }

    override fun discard() {
        claim?.release()
        claim = null
    }
}
