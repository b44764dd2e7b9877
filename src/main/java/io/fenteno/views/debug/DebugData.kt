/*
 * Holds the values read by the debug sheet when it opens; any field may be null.
 */
package io.fenteno.views.debug

import io.fenteno.ext.presentation.PLYPresentationBase

data class DebugData(
    val sdkVersion: String?,
    val userId: String?,
    val anonymousId: String?,
    val presentation: PLYPresentationBase.Loaded?
)
