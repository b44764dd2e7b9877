package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Type of an action carried by a presentation component. The constant names are the lower-case
 * strings of the JSON, so they serialize under their own names.
 */
@Serializable
enum class ActionType {
    /**
     * These names are the JSON values; renaming a constant changes what it reads and writes.
     */
    select_plan,
    select_presentation,
    select_options,
    validate_options,
    navigate,
    close,
    close_all,
    login,
    open_presentation,
    open_placement,
    promo_code,
    purchase,
    restore,
    open_flow_step,
    track_event,
    web_checkout,
    trigger_event,
}
