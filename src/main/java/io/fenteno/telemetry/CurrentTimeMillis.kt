package io.fenteno.telemetry

/** Wall-clock time source. */
private object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time can jump when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
