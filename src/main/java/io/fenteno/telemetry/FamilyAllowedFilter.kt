package io.fenteno.telemetry

/** Queue-drain predicate that asks [controller] whether a family is allowed. */
private class FamilyAllowedFilter(
    private val controller: TelemetryController,
) : (SignalFamily) -> Boolean {
    /**
     * Asks the controller each time it is called, so allow-list changes apply to later drains.
     */
    override fun invoke(family: SignalFamily): Boolean = controller.isFamilyAllowed(family)
}
