/*
 * Carries the billing response code of a failed billing connection.
 */
package io.fenteno.google

internal class BillingConnectionException(val responseCode: Int, message: String?) : Exception(message)
