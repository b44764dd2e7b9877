/*
 * Maps a store kind to the header name that carries the app package id; a null kind gets the
 * Google Play header name.
 */
package io.fenteno.internal.contracts

internal fun StoreKind?.appPackageIdHeaderName(): String = when (this) {
    StoreKind.HUAWEI_APP_GALLERY -> "X-HUAWEI-APP-PACKAGE-ID"
    StoreKind.AMAZON_APP_STORE -> "X-AMAZON-APP-PACKAGE-ID"
    StoreKind.GOOGLE_PLAY, null -> "X-ANDROID-APP-PACKAGE-ID"
}
