/*
 * Loads a prepared presentation at most once per Prepared instance and keeps its state emissions
 * and callbacks in step. fetchAndLoad holds the Prepared's fetch mutex, so concurrent callers wait
 * and then take the cached path. refreshCallbacks runs on both the cached path and the fresh path,
 * so the Prepared's latest callbacks and display options replace those already on the Loaded.
 */
package io.fenteno.managers.presentation

import io.fenteno.common.toPLYError
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal object PLYPresentationPreloader {

    /**
     * Copies the callbacks and display options of [prepared] onto [loaded].
     */
    private fun refreshCallbacks(
        prepared: PLYPresentationBase.Prepared,
        loaded: PLYPresentationBase.Loaded
    ): PLYPresentationBase.Loaded {
        // These are reassigned on every call, so callbacks set on the Prepared after the first
        // fetch still reach the cached Loaded.
        loaded.onPresented = prepared.onPresented
        loaded.onCloseRequested = prepared.onCloseRequested
        loaded.onDismissed = prepared.onDismissed
        loaded.userBackgroundColor = prepared.userBackgroundColor
        loaded.userProgressColor = prepared.userProgressColor
        loaded.displayCloseButton = prepared.displayCloseButton
        loaded.displayBackButton = prepared.displayBackButton
        return loaded
    }

    /**
     * Fetches the presentation described by [prepared] and caches the result on it.
     *
     * The whole routine runs under [PLYPresentationBase.Prepared.fetchMutex]. When a
     * result is already cached it is returned without a new fetch. Otherwise
     * [PLYPresentationState.Loading] is emitted before fetching and
     * [PLYPresentationState.Error] when the fetch fails.
     */
    suspend fun fetchAndLoad(prepared: PLYPresentationBase.Prepared): PLYPresentationBase.Loaded {
        // A second caller waits here until the first finishes. If the first fetch failed,
        // cachedLoaded is still null and the second caller fetches again.
        prepared.fetchMutex.withLock {
            // An earlier fetch already resolved this Prepared instance: reuse its result.
            prepared.cachedLoaded?.let { cached ->
                prepared.emitLoadedIfNotAdvanced()
                // Both the Prepared and the cached Loaded are sent the loaded emission, the same
                // pair as after a fresh fetch.
                cached.emitLoadedIfNotAdvanced()
                return refreshCallbacks(prepared, cached)
            }

            prepared.emitState(PLYPresentationState.Loading)

            val presentation = try {
                PLYPresentationManager.getPresentation(
                    presentationRequest = PLYPresentationRequest(
                        placementId = prepared.placementId,
                        presentationId = prepared.screenId,
                        contentId = prepared.contentId,
                        backgroundColor = prepared.userBackgroundColor?.let {
                            // For an Int color, "%08X" writes eight uppercase hex digits, so
                            // 0xFF112233 becomes "#FF112233".
                            String.format("#%08X", it)
                        },
                        progressColor = prepared.userProgressColor?.let {
                            String.format("#%08X", it)
                        },
                    ).copy(displayMethod = PresentationDisplayMethod.FETCH_CONTROLLER),
                    displayMode = PLYPresentationDisplayMode.DEFAULT,
                    presentationType = prepared.template,
                    shouldForceRefresh = true,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general catch, so a cancelled fetch emits no
                // Error state.
                throw e
            } catch (e: Throwable) {
                // Nothing is cached on failure, so the next call starts a new fetch.
                prepared.emitState(PLYPresentationState.Error(e.toPLYError()))
                throw e
            }

            val loaded = presentation.toPublic()
            loaded.cachedRequestId = presentation.requestId
            refreshCallbacks(prepared, loaded)
            // The cache is set while the lock is still held, so every later caller takes the early
            // return.
            prepared.cachedLoaded = loaded
            prepared.emitLoadedIfNotAdvanced()
            loaded.emitLoadedIfNotAdvanced()
            return loaded
        }
    }
}
