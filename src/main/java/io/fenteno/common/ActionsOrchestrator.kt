package io.fenteno.common

import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.presentation.PLYPresentationAction

/**
 * Maps a [PLYPresentationAction] variant to a camelCase string for telemetry.
 */
internal fun PLYPresentationAction.telemetryActionType(): String = when (this) {
    is PLYPresentationAction.Close -> "close"
    is PLYPresentationAction.CloseAll -> "closeAll"
    // Login, Restore and PromoCode are matched as objects, not with "is"; the when is exhaustive,
    // so a new variant must get a string here.
    PLYPresentationAction.Login -> "login"
    is PLYPresentationAction.Navigate -> "navigate"
    is PLYPresentationAction.Purchase -> "purchase"
    PLYPresentationAction.Restore -> "restore"
    is PLYPresentationAction.OpenPresentation -> "openPresentation"
    is PLYPresentationAction.OpenPlacement -> "openPlacement"
    PLYPresentationAction.PromoCode -> "promoCode"
    is PLYPresentationAction.WebCheckout -> "webCheckout"
    is PLYPresentationAction.OpenFlowStep -> "openFlowStep"
    is PLYPresentationAction.TrackEvent -> "trackEvent"
}

/**
 * Maps a [PLYInterceptResult] to a lowercase string for telemetry.
 */
internal fun PLYInterceptResult.telemetryResultName(): String = when (this) {
    // Every enum entry needs a branch, since the when has no else.
    PLYInterceptResult.SUCCESS -> "success"
    PLYInterceptResult.FAILED -> "failed"
    // This name is snake_case, unlike the camelCase action names.
    PLYInterceptResult.NOT_HANDLED -> "not_handled"
}
