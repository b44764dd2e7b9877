/*
 * String helpers for hashing, building Uris and URL encoding, exposed to Java as
 * StringExtensionsCommon.
 */
@file:JvmName("StringExtensionsCommon")

package io.fenteno.common

import android.net.Uri
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Each digest byte becomes two lowercase hex digits, so SHA-256 yields 64 characters.
 */
private fun String.hashString(algorithm: String): String {
    return MessageDigest.getInstance(algorithm)
        .digest(toByteArray())
        .fold("", { str, it -> str + "%02x".format(it) })
}

internal fun String.md5(): String = hashString("MD5")

internal fun String.sha1(): String = hashString("SHA-1")

internal fun String.sha256(): String = hashString("SHA-256")

internal fun String.sha512(): String = hashString("SHA-512")

/**
 * Null or blank input gives null. Parameters with null or blank values are left out of the query.
 */
internal fun String?.toUri(vararg params: Pair<String, String?>): Uri? {
    if (this.isNullOrBlank()) return null
    val baseUri = Uri.parse(this) ?: return null
    if (params.isEmpty()) return baseUri

    return baseUri.buildUpon().apply {
        params.forEach { (key, value) ->
            if (!value.isNullOrBlank()) {
                appendQueryParameter(key, value)
            }
        }
    }.build()
}

/**
 * Any decoding failure, such as a malformed percent sequence, returns an empty string.
 */
internal fun String.urlDecode(): String {
    return try {
        URLDecoder.decode(this, Charsets.UTF_8.name())
    } catch (e: Throwable) {
        ""
    }
}

internal fun String?.urlEncode(): String {
    return try {
        URLEncoder.encode(this, Charsets.UTF_8.name())
    } catch (e: Throwable) {
        ""
    }
}
