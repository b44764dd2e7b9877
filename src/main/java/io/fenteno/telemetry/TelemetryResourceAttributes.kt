/*
 * Holds the device, app and SDK details of one Android installation and turns them into an OTLP
 * Resource made only of string attributes. toResource builds the list in a fixed order: service
 * and OS keys first, then device and app keys, then the build environment and its telemetry
 * context.
 */
package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue.StringValue
import io.fenteno.telemetry.otlp.KeyValue
import io.fenteno.telemetry.otlp.Resource

/**
 * Typed Android resource model.
 */
data class TelemetryResourceAttributes(
    val sdkVersion: String,
    val osVersion: String,
    val deviceManufacturer: String,
    val deviceModelIdentifier: String,
    val deviceId: String,
    val bridgeVersion: String?,
    val runningMode: String,
    val appTechnology: String,
    val appBundleId: String,
    val appVersion: String,
    val appName: String,
    val buildEnvironment: BuildEnvironment,
    val deviceType: String?,
    val language: String?,
    val sdkApiKey: String?,
) {
    /**
     * Required fields are always added, even when empty; bridgeVersion is added only when
     * non-null, while deviceType, language and sdkApiKey are also skipped when blank.
     */
    internal fun toResource(): Resource = Resource(
        buildList {
            add(KeyValue("service.name", StringValue(SERVICE_NAME)))
            add(KeyValue("service.version", StringValue(sdkVersion)))
            // os.type and os.name are constants, not read from the device.
            add(KeyValue("os.type", StringValue("linux")))
            add(KeyValue("os.name", StringValue("Android")))
            add(KeyValue("os.version", StringValue(osVersion)))
            add(KeyValue("device.manufacturer", StringValue(deviceManufacturer)))
            add(KeyValue("device.model.identifier", StringValue(deviceModelIdentifier)))
            add(KeyValue("device.id", StringValue(deviceId)))
            bridgeVersion?.let { add(KeyValue("fenteno.sdk.bridge_version", StringValue(it))) }
            add(KeyValue("fenteno.running_mode", StringValue(runningMode)))
            add(KeyValue("fenteno.app_technology", StringValue(appTechnology)))
            add(KeyValue("fenteno.app.bundle_id", StringValue(appBundleId)))
            add(KeyValue("fenteno.app.version", StringValue(appVersion)))
            add(KeyValue("fenteno.app.name", StringValue(appName)))
            deviceType?.takeIf { it.isNotBlank() }?.let {
                add(KeyValue("device.type", StringValue(it)))
            }
            language?.takeIf { it.isNotBlank() }?.let { add(KeyValue("fenteno.language", StringValue(it))) }
            add(KeyValue("fenteno.build_environment", StringValue(buildEnvironment.name)))
            // telemetryContext() is called on buildEnvironment, so this attribute and
            // fenteno.build_environment always appear together.
            add(
                KeyValue(
                    "fenteno.telemetry_context",
                    StringValue(buildEnvironment.telemetryContext().name),
                ),
            )
            sdkApiKey?.takeIf { it.isNotBlank() }?.let { add(KeyValue("fenteno.api_key", StringValue(it))) }
        },
    )

    private companion object {
        // Reported as service.name for every resource, whatever app embeds the SDK.
        const val SERVICE_NAME = "fenteno-android-sdk"
    }
}
