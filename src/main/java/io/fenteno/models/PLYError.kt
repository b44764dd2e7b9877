/*
 * Gathers the errors reported to the app into one sealed hierarchy over Exception, so they can be
 * thrown and matched exhaustively in a when. The case classes carry their own data (HTTP code,
 * body, cause), while the objects are single shared instances, so a message replaced on one is
 * seen by every later throw of that case.
 */
package io.fenteno.models

/**
 * Errors the SDK reports to the app. The singleton cases carry a message that the SDK may
 * replace with a more precise one before throwing them.
 */
public sealed class PLYError(override var message: String?, cause: Throwable? = null) : Exception(message, cause) {
    public class Application(message: String) : PLYError(message)
    /**
     * The message is taken from the cause when the cause has one, else it is "Unknown error".
     */
    public class Unknown(cause: Throwable? = null) : PLYError(cause?.message ?: "Unknown error", cause)
    /**
     * For code 404 and body "x" the message is "Network error (404): x"; with both null it is just
     * "Network error".
     */
    public class Network(public val code: Int?, public val body: String? = null) :
        PLYError("Network error" + (code?.let { " ($it)" } ?: "") + (body?.let { ": $it" } ?: ""))
    public class ValidationFailed : PLYError("The receipt validation failed")

    public object Configuration : PLYError("The SDK is not configured")
    public object AbsentReceipt : PLYError("No receipt was returned")
    public object ReceiptValidationTimeOut : PLYError("The receipt validation timed out")
    public object CloudServiceNetworkConnectionFailed : PLYError("The store could not be reached")
    public object PaymentCancelled : PLYError("The payment was cancelled")
    public object BillingUnavailable : PLYError("Billing is not available on this device")
    public object StoreProductNotAvailable : PLYError("The product is not available in the store")
    public object GoogleDeveloperError : PLYError("The store rejected the request (developer error)")
    public object GoogleError : PLYError("The store reported an error")
}
