package io.fenteno.telemetry

import android.os.SystemClock

/** Monotonic time source. */
private object ElapsedRealtime : () -> Long {
    /**
     * Keeps counting through deep sleep and is unaffected by wall-clock changes.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
