/*
 * Runs presentation actions and turns each one into its effect. executeActions walks a list of
 * actions in order, passing each to a caller-supplied executor, usually Action.start. Chains that
 * contain any non-close action hold a file-wide mutex, so only one such chain runs at a time.
 * Action.start branches on the action type: it emits analytics events, updates selections through
 * the view controller, writes user attributes, or enqueues a PLYPresentationAction on
 * ActionsOrchestrator. The mutex is normally released by the chain that took it, but
 * resetActionChainLock can release it from outside.
 */
package io.fenteno.common

import android.net.Uri
import io.fenteno.ext.ActionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import kotlinx.coroutines.sync.Mutex

/**
 * Shared by every chain in the process. It is taken with tryLock, not lock, so a chain that finds
 * it held is dropped rather than queued.
 */
private val actionChainLock = Mutex()

/**
 * Executes a list of actions sequentially.
 *
 * Unless the chain only contains close actions, the global action lock is held while
 * the chain runs; a chain started while the lock is held is ignored.
 * The chain stops at the first action throwing [ActionFailedException].
 *
 * @param actions The list of actions to execute
 * @param execute The suspend function that executes each action
 */
suspend fun executeActions(actions: List<Action>, execute: suspend (Action) -> Unit) {
    // An empty list returns before touching the lock, so nothing is logged and the lock state is
    // unchanged.
    if (actions.isEmpty()) return

    // Close actions must never wait for the lock, so a chain of only close actions skips it.
    val hasNonCloseActions = actions.any { it.type != ActionType.close && it.type != ActionType.close_all }

    // Each call gets a fresh owner token. If the lock was force-released and then taken by another
    // chain, this chain's unlock(owner) throws because the owner differs. That throw is swallowed
    // below, so the other chain keeps its hold.
    val owner = Any()
    // For example, [select_plan, purchase] started while another chain holds the lock is logged
    // and skipped entirely. A chain of only [close] runs anyway.
    if (hasNonCloseActions && !actionChainLock.tryLock(owner)) {
        val actionNames = actions.mapNotNull { it.type?.name }
        PLYLogger.d("Action chain [${actionNames.joinToString()}] ignored — action lock is active")
        return
    }

    // Starts at -1 and is updated before each execute call, so the catch block knows which action
    // threw.
    var currentIndex = -1
    // Only ActionFailedException is caught and logged. Any other exception propagates to the
    // caller, but the finally block still releases the lock.
    try {
        try {
            for (index in actions.indices) {
                currentIndex = index
                execute(actions[index])
            }
        } catch (e: ActionFailedException) {
            // For example, with actions [a, b, c] failing at index 1, the remaining sublist is [c]
            // and the log reads "1 pending action(s) cancelled: [c]". Actions with a null type are
            // left out of both the count and the names.
            val actionName = actions.getOrNull(currentIndex)?.type?.name ?: "unknown"
            val remainingNames = actions.subList(currentIndex + 1, actions.size).mapNotNull { it.type?.name }
            var message = "Action $actionName failed: ${e.message}."
            if (remainingNames.isNotEmpty()) {
                message += " ${remainingNames.size} pending action(s) cancelled: $remainingNames"
            }
            PLYLogger.i(message)
        }
    } finally {
        // A close-only chain never acquired the lock, so it must not release it.
        if (hasNonCloseActions) {
            try {
                actionChainLock.unlock(owner)
            } catch (e: IllegalStateException) {
            }
        }
    }
}

/**
 * Unlocking without an owner releases the mutex no matter who holds it. When the mutex is free,
 * unlock throws IllegalStateException, which is swallowed, so calling this on a free lock does
 * nothing.
 */
private fun forceUnlockActionChainLock() {
    try {
        actionChainLock.unlock()
    } catch (e: IllegalStateException) {
    }
}

/**
 * Releases the action chain lock regardless of its owner.
 */
fun resetActionChainLock() {
    // Any chain still running after this call continues without the lock. Its own later unlock
    // fails silently.
    forceUnlockActionChainLock()
}

/**
 * Executes the action if it's of an expected type.
 * @param component the source of the action
 * @param properties the PLYProperties to apply the action on
 */
suspend fun Action.start(component: Component? = null, properties: PresentationProperties? = null) {
    // A null type or an unlisted type falls to else and does nothing. Each early return below only
    // abandons this one action. It does not throw ActionFailedException, so executeActions goes on
    // to the next action.
    when (type) {
        ActionType.select_plan -> {
            // The event fires only when the plan actually changes. The selection is still applied
            // even when planVendorId is null or already selected.
            if (planVendorId != null && planVendorId != properties?.selectedPlanId) {
                // The event carries the newly selected plan id.
                PLYEventManager.newEvent(PLYEvent.PlanSelected(planVendorId))
            }
            PLYPresentationViewController.applySelectedForPlan(component, planVendorId)
        }
        ActionType.select_presentation -> {
            // The event carries the new id and the previously selected one.
            if (presentationVendorId != null && presentationVendorId != properties?.selectedPresentationId) {
                PLYEventManager.newEvent(PLYEvent.PresentationSelected(presentationVendorId, properties?.selectedPresentationId))
            }
            PLYPresentationViewController.applySelectedForPresentation(component, presentationVendorId)
        }
        ActionType.select_options -> {
            // Without a select id, nothing is applied.
            PLYPresentationViewController.applySelectedForOptions(select?.id ?: return, select?.options, properties = properties)
        }
        ActionType.validate_options -> {
            // If the select id, its current selection or the matching select component is missing,
            // neither the event nor the attribute is produced.
            val selectId = select?.id ?: return
            val selectedOptionIds = properties?.selectedOptions?.get(selectId) ?: return
            val selectComponent = properties.presentation.selects?.find { it.id == selectId } ?: return
            PLYEventManager.newEvent(
                PLYEvent.OptionsValidated(
                    selectId = selectId,
                    selectedOptionIds = selectedOptionIds,
                    availableOptionIds = selectComponent.options?.mapNotNull { it.id } ?: emptyList(),
                    presentation = properties.presentation.toPublic()
                )
            )

            // The attribute is written only after the validation event, and only when the select
            // declares a keyed user attribute.
            val attribute = selectComponent.userAttribute ?: return
            val key = attribute.key ?: return
            // Values follow the order of the component's options, not the order in which they were
            // selected, and they may contain nulls.
            val rawValues = selectComponent.options
                ?.filter { selectedOptionIds.contains(it.id) }
                ?.map { it.value } ?: emptyList()

            when (attribute.type) {
                PLYUserAttributeType.STRING -> {
                    // Scalar types take the first selected option's value. For example, if options
                    // a and b are both selected for a STRING attribute, "a" is stored.
                    val value = rawValues.firstOrNull() ?: return
                    PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.StringValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                }
                PLYUserAttributeType.INT -> {
                    // A value that does not parse as an Int stores nothing. It is not stored as a
                    // default.
                    val value = rawValues.firstOrNull()?.toIntOrNull() ?: return
                    PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.IntValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                }
                PLYUserAttributeType.FLOAT -> {
                    val value = rawValues.firstOrNull()?.toFloatOrNull() ?: return
                    PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.FloatValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                }
                PLYUserAttributeType.BOOLEAN -> {
                    // toBooleanStrictOrNull accepts only the exact strings "true" and "false".
                    val value = rawValues.firstOrNull()?.toBooleanStrictOrNull() ?: return
                    PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.BooleanValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                }
                PLYUserAttributeType.DATE -> {
                    val value = rawValues.firstOrNull() ?: return
                    // The value is parsed and then re-serialized as ISO 8601, so any input format
                    // DateUtils can read is stored in one form.
                    val date = DateUtils.toDate(value) ?: return
                    PLYUserDataStorage.setUserAttribute(
                        key,
                        PLYUserAttributeValue.DateValue(DateUtils.toISO8601(date)),
                        PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                PLYUserAttributeType.STRING_ARRAY -> {
                    // Array types keep every value that survives filtering or parsing and may
                    // store an empty list. For example, INT_ARRAY with values ["1", "x", "3"]
                    // stores [1, 3].
                    PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.StringArrayValue(rawValues.filterNotNull()), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                }
                PLYUserAttributeType.INT_ARRAY -> {
                    PLYUserDataStorage.setUserAttribute(
                        key,
                        PLYUserAttributeValue.IntArrayValue(rawValues.mapNotNull { it?.toIntOrNull() }),
                        PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                PLYUserAttributeType.FLOAT_ARRAY -> {
                    PLYUserDataStorage.setUserAttribute(
                        key,
                        PLYUserAttributeValue.FloatArrayValue(rawValues.mapNotNull { it?.toFloatOrNull() }),
                        PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                PLYUserAttributeType.BOOLEAN_ARRAY -> {
                    PLYUserDataStorage.setUserAttribute(
                        key,
                        PLYUserAttributeValue.BooleanArrayValue(rawValues.mapNotNull { it?.toBooleanStrictOrNull() }),
                        PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                else -> { }
            }
        }
        ActionType.navigate -> {
            // A null url skips both the event and the navigation.
            url?.let {
                PLYEventManager.newEvent(PLYEvent.LinkOpened(it))
                ActionsOrchestrator.enqueue(
                    PLYPresentationAction.Navigate(url = Uri.parse(it), title = title),
                    properties
                )
            }
        }
        ActionType.close -> {
            ActionsOrchestrator.enqueue(PLYPresentationAction.Close(closeReason = PLYCloseReason.BUTTON), properties)
        }
        ActionType.close_all -> {
            ActionsOrchestrator.enqueue(PLYPresentationAction.CloseAll(closeReason = PLYCloseReason.BUTTON), properties)
        }
        ActionType.login -> {
            PLYEventManager.newEvent(PLYEvent.LoginTapped())
            ActionsOrchestrator.enqueue(PLYPresentationAction.Login, properties)
        }
        ActionType.open_presentation -> {
            // Falls back to the presentation currently selected in the properties.
            val presentationId = presentationVendorId ?: properties?.selectedPresentationId
            if (presentationId == null) {
                PLYLogger.w("Missing presentationVendorId for open_presentation action")
                return
            }
            ActionsOrchestrator.enqueue(
                PLYPresentationAction.OpenPresentation(
                    presentationId = presentationId,
                    flowTransition = transition
                ),
                properties
            )
        }
        ActionType.open_placement -> {
            val placementId = placementVendorId
            if (placementId == null) {
                PLYLogger.w("Missing placementVendorId for open_placement action")
                return
            }
            ActionsOrchestrator.enqueue(
                PLYPresentationAction.OpenPlacement(
                    placementId = placementId,
                    flowTransition = transition
                ),
                properties
            )
        }
        ActionType.promo_code -> {
            PLYEventManager.newEvent(PLYEvent.PromocodeTapped())
            ActionsOrchestrator.enqueue(PLYPresentationAction.PromoCode, properties)
        }
        ActionType.purchase -> {
            // If no plan resolves, the view is reset to its normal state before returning.
            val plan = PLYPresentationViewController.getPlanToPurchase(planVendorId, properties)
            if (plan == null) {
                PLYLogger.w("Plan was not found for purchase with $planVendorId")
                PLYPresentationViewController.resetToNormalState(properties)
                return
            }
            val promoOffer = offerVendorId?.let { plan.getPromoOffer(it) }

            // Only a promotional offer is applied to the purchase
            val validPromoOffer = when (plan.offerType(promoOffer?.storeOfferId)) {
                PLYOfferType.PROMOTIONAL_OFFER -> promoOffer
                else -> null
            }
            // This runs before the event is built, because the event reads
            // lastPurchasedActionPresentation.
            PLYSessionManager.updateLastPurchasedActionPresentation()
            PLYEventManager.newEvent(
                PLYEvent.PurchaseTapped(
                    plan.vendorId,
                    validPromoOffer?.vendorId,
                    lastPurchasedPresentation = PLYSessionManager.lastPurchasedActionPresentation
                )
            )
            // When there is no valid promotional offer, getSubscriptionOffer receives a null store
            // offer id.
            ActionsOrchestrator.enqueue(PLYPresentationAction.Purchase(plan, plan.getSubscriptionOffer(validPromoOffer?.storeOfferId), validPromoOffer), properties)
        }
        ActionType.restore -> {
            PLYSessionManager.updateLastPurchasedActionPresentation()
            PLYEventManager.newEvent(PLYEvent.RestoreTapped())
            ActionsOrchestrator.enqueue(PLYPresentationAction.Restore, properties)
        }
        ActionType.open_flow_step -> {
            // actionId is used as the flow node to open.
            val nodeId = actionId
            if (nodeId == null) {
                PLYLogger.w("Missing actionId for open_flow_step action")
                return
            }
            ActionsOrchestrator.enqueue(
                PLYPresentationAction.OpenFlowStep(nodeId, transition, conditional),
                properties
            )
        }
        ActionType.track_event -> {
            // An empty name is treated the same as a missing one.
            val name = eventName?.takeIf { it.isNotEmpty() }
            if (name != null) {
                ActionsOrchestrator.enqueue(PLYPresentationAction.TrackEvent(name), properties)
            } else {
                PLYLogger.w("Missing event_name for track_event action, nothing is tracked.")
            }
        }
        ActionType.web_checkout -> {
            // The tapped event and the session update happen before any validation, so they are
            // recorded even when the checkout is later abandoned.
            PLYEventManager.newEvent(
                PLYEvent.WebCheckoutTapped(
                    webCheckoutProvider = webCheckoutProvider,
                    url = url
                )
            )
            PLYSessionManager.updateLastPurchasedActionPresentation()

            val provider = PLYWebCheckoutProvider.fromString(webCheckoutProvider)
            if (provider == null) {
                PLYLogger.w("Missing or unknown webCheckoutProvider for web_checkout action")
                return
            }
            // Exceptions raised while parsing the url or resolving the reference id are logged at
            // INFO and swallowed. They never become ActionFailedException, so the chain continues.
            try {
                if (url == null) {
                    PLYLogger.w("Missing url for web_checkout action")
                    return
                }

                val uri = Uri.parse(url)
                // The reference id is resolved from the provider and the raw url string.
                val clientRefId = PLYManager.webCheckoutManager.getClientReferenceId(
                    provider = provider,
                    url = url
                )
                if (clientRefId == null) {
                    PLYLogger.w("Missing clientReferenceId for web_checkout action")
                    return
                }
                // The query parameter key is checked only after the reference id has been
                // resolved.
                if (webCheckoutQueryParameter == null) {
                    PLYLogger.w("Missing queryParameterKey for web_checkout action")
                    return
                }

                ActionsOrchestrator.enqueue(
                    PLYPresentationAction.WebCheckout(
                        url = uri,
                        clientReferenceId = clientRefId,
                        queryParameterKey = webCheckoutQueryParameter,
                        webCheckoutProvider = provider
                    ),
                    properties
                )
            } catch (e: Exception) {
                PLYLogger.log(e.message ?: "Web Checkout receipt error", logLevel = LogLevel.INFO)
            }
        }
        else -> { }
    }
}
