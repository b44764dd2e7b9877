/*
 * Caches presentations by request id in insertion order, capped at 30 with the oldest evicted
 * first, plus an index from step keys to request ids. Every public method is @Synchronized on the
 * object, so registration, eviction, removal and lookup never interleave. Lookups try the exact
 * request id first, then the newest match on vendor ids. Removal and eviction drop matching
 * step-index entries too.
 */
package io.fenteno.internal.presentation

import io.fenteno.internal.contracts.LoggerPort
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.models.Presentation
import io.fenteno.views.flows.StepActionKey

internal object PresentationRegistry {

    private val byRequestId = LinkedHashMap<String, Presentation>()
    // Step key -> request id index. Pruned in lockstep with `byRequestId`
    // so a step key never resolves to an evicted presentation.
    private val byStepKey = LinkedHashMap<StepActionKey, String>()
    private const val MAX_CACHED = 30

    // Caller is @Synchronized; no need for a separate `synchronized(this)` here.
    private fun evictIfNeeded() {
        val iter = byRequestId.iterator()
        // The iterator starts at the oldest entry, so 31 entries lose only the first and the loop
        // stops at 30.
        while (byRequestId.size > MAX_CACHED && iter.hasNext()) {
            val entry = iter.next()
            iter.remove()
            byStepKey.values.removeAll { it == entry.key }
            PortHolder.loggerPort.internalLog(
                "PresentationRegistry: evicted ${entry.key} (size=${byRequestId.size})"
            )
        }
    }

    @Synchronized
    fun remove(requestId: String?, vendorId: String?, placementVendorId: String?) {
        val removedByRequestId = requestId?.let { byRequestId.remove(it) } != null
        if (removedByRequestId) {
            byStepKey.values.removeAll { it == requestId }
        }
        // The vendor fallback runs only when the request id removed nothing; a null
        // placementVendorId removes every presentation with that vendorId.
        if (!removedByRequestId && vendorId != null) {
            val keys = byRequestId.filterValues { presentation ->
                if (placementVendorId != null) {
                    presentation.vendorId == vendorId && presentation.placementVendorId == placementVendorId
                } else {
                    presentation.vendorId == vendorId
                }
            }.keys
            // `filterValues` builds a separate map, so removing from `byRequestId` while walking
            // `keys` is allowed.
            keys.forEach { byRequestId.remove(it) }
            if (keys.isNotEmpty()) byStepKey.values.removeAll { it in keys }
        }
    }

    @Synchronized
    fun clear() {
        byRequestId.clear()
        byStepKey.clear()
    }

    @Synchronized
    fun clearStepIndex() {
        byStepKey.clear()
    }

    @Synchronized
    fun register(presentation: Presentation) {
        // Removing before re-inserting moves an existing request id to the end, so re-registering
        // counts as newest for eviction and lookups.
        byRequestId.remove(presentation.requestId)
        byRequestId[presentation.requestId] = presentation
        evictIfNeeded()
    }

    @Synchronized
    fun registerStep(key: StepActionKey, presentation: Presentation) {
        register(presentation)
        // The presentation was just made newest, so the eviction inside `register` cannot drop the
        // entry this key points to.
        byStepKey[key] = presentation.requestId
    }

    @Synchronized
    fun resolveByStep(key: StepActionKey): Presentation? =
        byStepKey[key]?.let { byRequestId[it] }

    @Synchronized
    fun resolve(requestId: String?, presentationId: String?, placementId: String?): Presentation? {
        if (requestId != null) byRequestId[requestId]?.let { return it }
        val all = byRequestId.values
        val byBoth = if (presentationId != null && placementId != null) {
            // `lastOrNull` picks the most recently registered match.
            all.lastOrNull { it.vendorId == presentationId && it.placementVendorId == placementId }
        } else null
        if (byBoth != null) return byBoth
        val byPres = if (presentationId != null) all.lastOrNull { it.vendorId == presentationId } else null
        if (byPres != null) return byPres
        return null
    }

    @Synchronized
    fun lastOrNull(): Presentation? = byRequestId.values.lastOrNull()
}
