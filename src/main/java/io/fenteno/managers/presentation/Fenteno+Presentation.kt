package io.fenteno.managers.presentation

import android.content.Context
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.display
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Fetches the presentation described by [request], configuring the SDK first if
 * needed, and returns its public form with [request] attached. Failures that are
 * not a [PLYError] are wrapped in [PLYError.Unknown].
 */
internal suspend fun Fenteno.fetchAsyncPresentationInternal(
    request: PLYPresentationRequest,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT
): PLYPresentationBase.Loaded {
    if (!PLYManager.isConfigured()) {
        PLYManager.configure()
    }

    val result = try {
        PLYPresentationManager.getPresentation(
            presentationRequest = request,
            displayMode = displayMode,
            shouldForceRefresh = true
        )
    } catch (throwable: Throwable) {
        // Throws instead when the coroutine was cancelled, so a cancellation is neither logged nor
        // wrapped as a PLYError.
        currentCoroutineContext().ensureActive()
        PLYLogger.e("Fetch presentation failed ${throwable.message}", throwable)
        // Errors that are already a PLYError pass through unchanged; any other failure is wrapped
        // with its message and kept as the cause.
        throw when (throwable) {
            is PLYError -> throwable
            else -> PLYError.Unknown(
                IllegalStateException(
                    "Unable to retrieve presentation\n${throwable.message}",
                    throwable
                )
            )
        }
    }

    // copy makes a new Loaded that carries the caller's request; the metadata is logged from the
    // object before it is copied.
    return result.toPublic().apply {
        metadata?.log()
    }.copy(request = request)
}

/**
 * Creates a presentation for [placementId] and displays it, configuring the SDK
 * first if needed. Returns the displayed [PLYPresentationBase.Loaded].
 */
suspend fun Fenteno.displayAsyncPresentation(
    context: Context,
    placementId: String,
    transition: PLYTransition? = null,
    callback: ((PLYPresentationOutcome) -> Unit)? = null
): PLYPresentationBase.Loaded {
    if (!PLYManager.isConfigured()) {
        PLYManager.configure()
    }
    // The presentation is built only from the placement id and is fetched when display is called.
    val prepared = PLYPresentation {
        placementId(placementId)
    }
    return prepared.display(context, transition, callback)
}
