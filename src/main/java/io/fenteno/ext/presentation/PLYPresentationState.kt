/*
 * Models a presentation's lifecycle as a closed set of states; only Dismissed and Error carry
 * data.
 */
package io.fenteno.ext.presentation

import io.fenteno.models.PLYError

sealed class PLYPresentationState {

    object Idle : PLYPresentationState()
    object Loading : PLYPresentationState()
    object Loaded : PLYPresentationState()
    object Displayed : PLYPresentationState()
    data class Dismissed(val outcome: PLYPresentationOutcome) : PLYPresentationState()
    data class Error(val error: PLYError) : PLYPresentationState()
}
