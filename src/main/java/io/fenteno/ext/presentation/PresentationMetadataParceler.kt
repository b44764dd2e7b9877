/*
 * Parcels presentation metadata as a single JSON string, which create decodes back.
 */
package io.fenteno.ext.presentation

import android.os.Parcel
import kotlinx.parcelize.Parceler
import kotlinx.serialization.json.Json

object PresentationMetadataParceler : Parceler<PLYPresentationMetadata?> {
    override fun create(parcel: Parcel): PLYPresentationMetadata? {
        return parcel.readString()?.let { Json.decodeFromString(PLYPresentationMetadata.serializer(), it) }
    }

    override fun PLYPresentationMetadata?.write(parcel: Parcel, flags: Int) {
        // A null metadata writes a null string, which create reads back as null.
        parcel.writeString(this?.let { Json.encodeToString(PLYPresentationMetadata.serializer(), it) })
    }
}
