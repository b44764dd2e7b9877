/*
 * Holds one presentation's data, with nearly every field nullable, and resolves it into the values
 * that screens and the public API use. The accessor methods fill gaps with defaults: colour
 * objects win over plain colour strings, and a missing header button is built from the
 * close-button fields. toPublic maps the internal ids to their vendor ids in a
 * PLYPresentationBase.Loaded and picks a presentation type. It also collects actions from the root
 * component and the connections through allActions. plans() is suspend because it resolves each
 * plan through Fenteno.plan.
 */
package io.fenteno.models

import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYConnection
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationMetadata
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.Colors
import io.fenteno.internal.presentation.models.Component
import io.fenteno.managers.PLYManager
import io.fenteno.views.putAlphaHexInFront
import io.fenteno.views.presentation.models.PLYTransition
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * requestId gets a fresh random UUID for each instance built without one, but copy() passes the
 * current value on, so copies share their source's requestId.
 */
data class Presentation(
    val id: String,
    val vendorId: String? = null,
    val backgroundColor: String? = null,
    val backgroundColors: Colors? = null,
    val closeButtonColor: String? = null,
    val closeButtonColors: Colors? = null,
    val defaultPlanVendorId: String? = null,
    val defaultPresentationVendorId: String? = null,
    val isCloseButtonVisible: Boolean? = null,
    val language: String? = null,
    val root: Component? = null,
    val rootLandscape: Component? = null,
    val preview: Boolean = false,
    val previewInfo: PreviewInfo? = null,
    val version: Int = 1,
    val height: Int = 0,
    val campaignId: String? = null,
    val campaignVendorId: String? = null,
    val triggeringEvent: TriggeringEvent? = null,
    val abTestId: String? = null,
    val abTestVariantId: String? = null,
    val abTestVariantVendorId: String? = null,
    val abTestVendorId: String? = null,
    val placementId: String? = null,
    val placementVendorId: String? = null,
    val audienceId: String? = null,
    val audienceVendorId: String? = null,
    val isFallback: Boolean? = null,
    val hasPaywall: Boolean? = null,
    val isClient: Boolean? = null,
    val contentId: String? = null,
    val plans: List<PLYPresentationPlan>? = null,
    val metadata: JsonObject? = null,
    val headerButton: HeaderButton? = null,
    val backButton: HeaderButton? = null,
    val isMarkdownEnabled: Boolean = false,
    val selects: List<Select>? = null,
    val flow: Flow? = null,
    val displayMode: PLYTransition? = null,
    val connections: List<PLYConnection>? = null,
    val assetsToPrefetch: List<PLYAsset> = emptyList(),
    val requestId: String = UUID.randomUUID().toString(),
    val requestDuration: Long? = null
) {
    // Actions from root come first, then each connection's actions in list order; duplicates are
    // kept, and rootLandscape is not searched.
    fun allActions(): List<Action> = buildList {
        root?.allActions()?.let { addAll(it) }

        connections?.forEach { connection ->
            addAll(connection.actions)
        }
    }

    // Returns null when no back button is set; otherwise a null field falls back to visible, a
    // single close action, or LEADING alignment.
    fun backButton(): HeaderButton? {
        return backButton?.copy(
            isVisible = backButton.isVisible ?: true,
            actions = backButton.actions
                ?: listOf(Action(type = ActionType.close)),
            alignment = backButton.alignment ?: PLYHeaderButtonAlignment.LEADING
        )
    }

    // The colour from backgroundColors is used when it yields non-null; only then does the plain
    // backgroundColor string apply.
    fun backgroundColor(): String? {
        return backgroundColors?.color() ?: backgroundColor
    }

    fun closeButtonColor(): String? {
        return closeButtonColors?.color() ?: closeButtonColor
    }

    // Unlike backButton(), this never returns null: without a headerButton one is built with
    // TRAILING alignment whose visibility mirrors isCloseButtonVisible.
    fun headerButton(): HeaderButton {
        var header = headerButton
            ?: HeaderButton(
                isVisible = isCloseButtonVisible,
                alignment = PLYHeaderButtonAlignment.TRAILING,
                closeButtonVisible = isCloseButtonVisible,
                closeButtonColors = closeButtonColors ?: Colors(closeButtonColor, closeButtonColor),
            )

        // A supplied header with no alignment also gets TRAILING, so callers always see a non-null
        // alignment; isVisible is left as given.
        if (header.alignment == null) {
            header = header.copy(alignment = PLYHeaderButtonAlignment.TRAILING)
        }

        return header
    }

    // Plans with no planVendorId are skipped, as are those for which Fenteno.plan returns null.
    // A null plan list gives an empty list.
    suspend fun plans() = plans?.mapNotNull { plan ->
        plan.planVendorId?.let { id ->
            Fenteno.plan(id)
        }
    } ?: emptyList()

    // The top-level preview flag always overrides previewInfo.enabled, including when previewInfo
    // is absent.
    fun preview() =
        (previewInfo ?: PreviewInfo()).copy(
            enabled = preview
        )

    // The landscape layout is chosen only when one exists and the device is in landscape mode;
    // otherwise root is returned, which may be null.
    fun rootComponent() = if (rootLandscape != null && PLYManager.isLandscapeMode())
        rootLandscape
    else
        root

    // Fields named with Id carry vendor ids here, while the internal ids go into the
    // internal-prefixed parameters.
    fun toPublic() = PLYPresentationBase.Loaded(
        placementId = placementVendorId,
        screenId = vendorId,
        audienceId = audienceVendorId,
        abTestId = abTestVendorId,
        abTestVariantId = abTestVariantVendorId,
        campaignId = campaignVendorId,
        flowId = flow?.vendorId,
        language = language,
        type = when {
            // The checks run in order, so isClient = true with hasPaywall = false gives CLIENT,
            // not DEACTIVATED.
            isClient == true -> {
                PLYPresentationType.CLIENT
            }

            // Only an explicit false counts here; hasPaywall = null falls through to the later
            // checks.
            hasPaywall == false -> {
                PLYPresentationType.DEACTIVATED
            }

            // A fallback presentation that is also a client or has no paywall is reported by the
            // earlier branch instead.
            isFallback == true -> {
                PLYPresentationType.FALLBACK
            }

            else -> PLYPresentationType.NORMAL
        },
        plans = plans ?: emptyList(),
        metadata = metadata?.let { PLYPresentationMetadata(it) },
        backgroundColor = backgroundColor()?.putAlphaHexInFront(),
        contentId = contentId,
        height = height,
        displayMode = displayMode,
        connections = connections ?: emptyList(),
        preview = preview,
        previewInfo = previewInfo,
        internalId = id,
        internalPlacementId = placementId,
        internalAudienceId = audienceId,
        internalAbTestId = abTestId,
        internalAbTestVariantId = abTestVariantId,
        requestId = requestId,
        internalCampaignId = campaignId,
        triggeringEvent = triggeringEvent,
        flow = flow,
        actions = allActions()
    )
}
