package io.fenteno.telemetry

import kotlinx.serialization.json.JsonObject

/** Enqueues the encoded signal and, once it is durably enqueued, fires [onDurablyEnqueued]. */
private fun TelemetryBatcher.enqueueAsync(
    controller: TelemetryController,
    signal: TelemetrySignal,
    json: JsonObject,
    family: SignalFamily,
    onDurablyEnqueued: (() -> Unit)?,
) {
    // The callback runs only when enqueue returns true. A rejected signal gets no notification.
    if (enqueue(signal, controller.encode(json), family)) {
        onDurablyEnqueued?.invoke()
    }
}
