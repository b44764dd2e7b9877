package io.fenteno.billing.redemption

/**
 * What started a redemption on this device — a dimension of the `redemption_attempted` telemetry record.
 *
 * Two triggers share the one engine:
 * - [Deeplink] — an explicit redeem deeplink.
 * - [LaunchResume] — persisted-state reconciliation on `start`.
 *
 * The bare [wireValue] is the stable analytics tag.
 *
 * @internal
 */
internal enum class RedemptionTrigger(val wireValue: String) {
    /**
     * Wire values are analytics tags; renaming a constant is harmless but changing its string
     * splits the telemetry series.
     */
    Deeplink("deeplink"),
    LaunchResume("launch_resume"),
}
