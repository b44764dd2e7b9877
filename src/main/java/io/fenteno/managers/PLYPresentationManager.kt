package io.fenteno.managers

import android.content.res.Configuration
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.models.PLYError
import io.fenteno.models.Presentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.network.dto.toDomain
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode

/**
 * Fetches presentations from the backend, keeps the request being displayed with its close handler,
 * and reports the outcome of a closed presentation.
 */
internal object PLYPresentationManager {

    /**
     * Theme chosen by the app (Fenteno.Builder.themeMode). SYSTEM follows the device's night mode.
     */
    @Volatile
    var themeMode: PLYThemeMode = PLYThemeMode.SYSTEM

    /** Request of the presentation configured last for display. */
    @Volatile
    var currentRequest: PLYPresentationRequest? = null
        /**
         * Changed only by configureNewPresentation and sessionClosed.
         */
        private set

    /** Whether the presentation configured last stands in for one that could not be shown. */
    @Volatile
    var isFallback: Boolean = false
        private set

    /** Close handler of a presentation displayed outside a flow (an embedded view). */
    @Volatile
    var closeCallbackHandler: ((PLYPresentationOutcome) -> Unit)? = null
        private set

    /** Presentation of the running display session, from sessionStarted to sessionClosed. */
    @Volatile
    var sessionPresentation: PLYPresentationBase.Loaded? = null
        private set

    /**
     * True when presentations are drawn with their dark colours: DARK and LIGHT decide alone;
     * SYSTEM reads the night mode of the app's configuration (false without a context).
     */
    fun isDarkModeEnabled(): Boolean {
        return when (themeMode) {
            PLYThemeMode.DARK -> true
            PLYThemeMode.LIGHT -> false
            PLYThemeMode.SYSTEM -> {
                // Without a context, the light colours are used.
                val uiMode = PLYManager.safeContext?.resources?.configuration?.uiMode ?: return false
                // The mask drops the other uiMode bits. The infix and binds tighter than ==.
                uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    /**
     * Fetches the presentation that [presentationRequest] names (placement, presentation id or
     * flow step) and registers it so that views built from the request find it. [presentationType]
     * names a builder template; [shouldForceRefresh] bypasses the client's repeat-call limit. A
     * reply without a presentation ends in [PLYError.Network] (with its HTTP code when the call
     * failed).
     */
    suspend fun getPresentation(
        presentationRequest: PLYPresentationRequest,
        displayMode: PLYPresentationDisplayMode,
        presentationType: String? = null,
        shouldForceRefresh: Boolean = false,
    ): Presentation {
        // Only the parts that are set become parameters.
        val query = buildMap {
            presentationRequest.placementId?.let { put("placement_id", it) }
            presentationRequest.presentationId?.let { put("presentation_id", it) }
            presentationRequest.contentId?.let { put("content_id", it) }
            presentationRequest.flow?.id?.let { put("flow_id", it) }
            presentationRequest.flow?.stepId?.let { put("flow_step_id", it) }
            presentationRequest.flow?.version?.let { put("flow_version", it) }
            presentationRequest.flowActionId?.let { put("flow_action_id", it) }
            presentationRequest.previousPresentation?.internalId?.let { put("previous_presentation_id", it) }
            presentationRequest.eventId?.let { put("event_id", it) }
            if (presentationRequest.campaignIds.isNotEmpty()) {
                // The ids are sent as one comma-separated value, and left out when the list is
                // empty.
                put("campaign_ids", presentationRequest.campaignIds.joinToString(","))
            }
            presentationType?.let { put("type", it) }
            if (displayMode == PLYPresentationDisplayMode.PREVIEW) put("preview", "true")
            // The language is always sent.
            put("language", PLYManager.getLanguage().toLanguageTag())
            // Added last, so queryOptions override any key of the same name set above.
            putAll(presentationRequest.queryOptions)
        }
        // The measured time also covers the conversion to the domain model.
        val start = System.currentTimeMillis()
        val response = PLYManager.apiService.getPresentation(query, shouldForceRefresh)
        val body = response.body()?.presentation
        if (!response.isSuccessful || body == null) {
            // The error body is read as text for the message.
            throw PLYError.Network(response.code(), response.errorBody()?.string())
        }
        val presentation = body.toDomain().copy(requestDuration = System.currentTimeMillis() - start)
        // Registered before returning, so views built from the request can find it.
        PresentationRegistry.register(presentation)
        PLYLogger.d("Presentation ${presentation.vendorId} fetched for placement ${presentation.placementVendorId}")
        return presentation
    }

    /**
     * Makes [request] the one being displayed. Its close handler receives the outcome when a
     * presentation shown outside a flow closes.
     */
    fun configureNewPresentation(
        request: PLYPresentationRequest,
        isFallback: Boolean,
        closeCallbackHandler: ((PLYPresentationOutcome) -> Unit)?,
    ) {
        currentRequest = request
        this.isFallback = isFallback
        this.closeCallbackHandler = closeCallbackHandler
    }

    /**
     * Hands [callback] the outcome gathered while [presentation] was shown (close reason, purchase
     * result, plan), then clears it so that it is reported once.
     */
    fun sendResultCallback(
        callback: ((PLYPresentationOutcome) -> Unit)?,
        presentation: PLYPresentationBase.Loaded?,
    ) {
        // The outcome is cleared before the callback runs. It is reported once, and anything the
        // callback starts begins from an empty outcome.
        val outcome = PLYPresentationViewController.outcome.copy(presentation = presentation)
        PLYPresentationViewController.clearOutcome()
        callback?.invoke(outcome)
    }

    /** A flow shows [presentation]: it becomes the session's and the last displayed one. */
    fun sessionStarted(presentation: PLYPresentationBase.Loaded) {
        sessionPresentation = presentation
        // lastDisplayedPresentation is left in place when the session closes.
        PLYSessionManager.lastDisplayedPresentation = presentation
    }

    /** The flow has stopped: no presentation session runs any more. */
    fun sessionClosed() {
        // isFallback is not reset here; it keeps its value until the next
        // configureNewPresentation.
        sessionPresentation = null
        currentRequest = null
        closeCallbackHandler = null
    }
}
