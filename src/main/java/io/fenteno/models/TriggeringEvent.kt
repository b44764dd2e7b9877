/*
 * Optional event type and name, both defaulting to null, parcelable and serializable.
 */
package io.fenteno.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class TriggeringEvent(
    val type: String? = null,
    val name: String? = null,
) : Parcelable
