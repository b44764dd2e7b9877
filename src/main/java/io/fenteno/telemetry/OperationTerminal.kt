/*
 * Lists the fixed set of end states, from success through store and purchase failures to
 * cancellation.
 */
package io.fenteno.telemetry

// Terminal outcomes of an operation.
enum class OperationTerminal {
    success,
    already_purchased,
    item_not_owned,
    deferred,
    no_products_to_restore,
    purchase_failed,
    restoration_failed,
    store_error,
    consumed_error,
    superseded,
    cancelled;
}
