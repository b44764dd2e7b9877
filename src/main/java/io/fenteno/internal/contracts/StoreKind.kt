/*
 * Lists the supported app stores; appPackageIdHeaderName maps each to a header name.
 */
package io.fenteno.internal.contracts

internal enum class StoreKind {
    GOOGLE_PLAY,
    HUAWEI_APP_GALLERY,
    AMAZON_APP_STORE,
}
