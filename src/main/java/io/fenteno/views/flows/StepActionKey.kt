package io.fenteno.views.flows

/**
 * Identifies an action within a given flow step and version.
 */
internal data class StepActionKey(
    val flowId: String,
    val stepId: String,
    val flowActionId: String?,
    val version: String
)
