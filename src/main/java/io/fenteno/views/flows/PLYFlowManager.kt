package io.fenteno.views.flows

import android.os.Bundle
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYCustomScreenProvider
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.internal.presentation.models.CloseSource
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.Flow
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.PLYPresentationViewController
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

/**
 * Process-wide flow state. queue holds the back stack with the newest step last.
 */
internal object PLYFlowManager {

    /**
     * Mutated only here; outside code sees it through the read-only queue view.
     */
    private val _queue = ArrayList<PLYPresentationBase.Loaded>()

    /** Note: index 0 is the first step, index 1 the second, etc. */
    val queue: List<PLYPresentationBase.Loaded>
        get() = Collections.unmodifiableList(_queue)

    /** Flow of the presentation currently displayed. */
    internal var currentDisplayedFlow: Flow? = null
        private set

    /**
     * Completed by [notifyPresentationLoaded] / [notifyPresentationLoadFailed].
     * Cleared via [cancelPresentationDeferred].
     */
    private var presentationLoadedDeferred: CompletableDeferred<PLYPresentationBase.Loaded>? = null

    /**
     * Invoked once the pending presentation is loaded (with the presentation) or failed to load (with the error).
     */
    var presentedCallback: ((loadedPresentation: PLYPresentationBase.Loaded?, presentedError: PLYError?) -> Unit)? = null

    /** Invoked with the latest presentation when the flow is stopped. */
    internal var closeCallback: ((result: PLYPresentationOutcome) -> Unit)? = null

    internal var closeRequestedCallback: (() -> Unit)? = null

    private var customScreenProvider: PLYCustomScreenProvider? = null

    /**
     * Id representing the current running instance of flows.
     * It is generated when a flow starts running without a session.
     *
     * Used by [restoreState] to check whether the saved state belongs to the current session.
     */
    var sessionId: UUID? = null
        private set

    private var isPaused = false

    /** True when a flow is currently running */
    var isRunning = false

    /**
     * Null while paused or stopped, even though currentFlow keeps the last flow.
     */
    val runningFlow: Flow?
        get() = if (isRunning) currentFlow else null

    private var currentFlow: Flow? = null

    /**
     * Number of the oldest steps dropped from the queue by [saveState] (see
     * [MAX_STATE_QUEUE_SIZE]). Persisted via [saveState] and consumed by [popLastStep]
     * once the queue is empty.
     */
    private var truncatedStepCount = 0

    var fromActionId: String? = null

    /** Transition type used between flow steps. */
    var transitionType: String? = null

    internal fun setCustomScreenProvider(customScreenProvider: PLYCustomScreenProvider?) {
        this.customScreenProvider = customScreenProvider
    }

    internal fun setPresentedCallback(presentedCallback: ((loadedPresentation: PLYPresentationBase.Loaded?, presentedError: PLYError?) -> Unit)?) {
        this.presentedCallback = presentedCallback
    }

    /**
     * Stop the flow and clear cache
     */
    fun stop(emitPresentationClosed: Boolean) {
        // Read before the queue is cleared, so the result and close event still get the top step.
        val latestPresentation = queue.lastOrNull()
        // A paused flow (a presentation without a flow is shown) is stopped as a running one.
        if (isRunning || isPaused) {
            // Send the result callback with the latest presentation
            PLYPresentationManager.sendResultCallback(closeCallback, latestPresentation)
            // Callbacks are cleared right after the result is sent, so a second stop sends nothing
            // and leaks no listener.
            closeCallback = null
            closeRequestedCallback = null
            presentedCallback = null

            PLYLogger.internalLog("Flow hard stop, clearing flow cache and queue...")

            if (emitPresentationClosed) {
                PLYEventManager.newEvent(PLYEvent.PresentationClosed(latestPresentation))
            }

            // pause() sets isRunning to false and isPaused is cleared after it, so every later
            // stop takes the "nothing to stop" branch until update() runs again.
            pause()
            isPaused = false
            PresentationRegistry.clearStepIndex()
            _queue.clear()
            // Reset together with the queue; otherwise a later popLastStep on an empty queue would
            // still report steps left.
            truncatedStepCount = 0
            sessionId = null
            fromActionId = null
            transitionType = null
            cancelPresentationDeferred()
            PLYPresentationManager.sessionClosed()
        } else {
            PLYLogger.internalLog("Not a running flow, nothing to stop.")
        }
    }

    // ---- Backstack Logic ----

    /**
     * Update the flow state with a new presentation, adding it to the queue when [addToQueue] is true.
     */
    fun update(presentation: PLYPresentationBase.Loaded, addToQueue: Boolean = true) {
        PLYLogger.internalLog("Updating flowManager with presentation: ${presentation.screenId}, flow: ${presentation.flow}")
        // A presentation without a flow ends the running state but leaves the queue and sessionId
        // as they are.
        if (presentation.flow == null) {
            pause()
            return
        }
        currentFlow = presentation.flow
        if (addToQueue) {
            _queue.add(presentation)
        }
        if (!isRunning) {
            PLYLogger.internalLog("Flow was not running, starting flow...")
            isRunning = true
            isPaused = false
            // An existing sessionId is kept, for example after restoreState. A new id is made only
            // when none is set, so restore checks can match.
            sessionId = sessionId ?: UUID.randomUUID()
        }

        PLYPresentationManager.sessionStarted(presentation)
        PLYLogger.internalLog("Flow presentations queue (${queue.size}): ${queue.joinToString { it.screenId.toString() }}")
    }

    /**
     * Method used to pause current presentation flow
     */
    fun pause() {
        PLYLogger.internalLog("Flow paused")
        isPaused = true
        isRunning = false
    }

    /**
     * Method used to remove last presentation from the queue.
     * @return true if there is at least 1 step in the current flow left
     */
    fun popLastStep(): Boolean {
        // Safe on an empty queue. The truncated counter below still decides the result.
        if (queue.isNotEmpty()) {
            _queue.removeAt(queue.lastIndex)
        }

        return queue.lastOrNull()?.let {
            // The new top is re-applied without being added again, so currentFlow follows the back
            // stack.
            update(it, false)
            true
        } ?: run {
            // Queue is empty: consume one of the steps dropped by saveState, if any.
            when {
                // With no queue left, each dropped step counts as one more step. For example, 25
                // steps saved as 20 (5 dropped) give 25 true pops in total.
                truncatedStepCount > 0 -> {
                    truncatedStepCount--
                    true
                }
                else ->
                    false
            }
        }
    }

    /**
     * Pops `count` steps off the top of the queue, then updates with the new top step, if any.
     */
    fun popSteps(count: Int) {
        // Capped at the queue size, so asking for more pops than there are steps empties the queue
        // and never throws. A negative count removes nothing. truncatedStepCount is not touched
        // here.
        val n = count.coerceAtMost(_queue.size)
        repeat(n) { _queue.removeAt(_queue.lastIndex) }
        // If the queue ends up empty, update is not called and the running state stays as it was.
        queue.lastOrNull()?.let { update(it, false) }
    }

    // ---- Build / Show ----

    /**
     * Invoked by SDK when a new custom screen was requested to be displayed.
     */
    fun requestCustomScreen(
        containerViewId: Int,
        presentation: PLYPresentationBase.Loaded,
        flowListener: PLYFlowListener?
    ) {
        val customScreen = customScreenProvider?.onCustomScreenRequested(presentation)
        if (customScreen == null) {
            PLYLogger.log("No custom screen provided for presentation: ${presentation.screenId}", null, LogLevel.WARN)
        }
        // The listener is called even when no custom screen was provided, and gets null.
        flowListener?.onCustomScreenLoaded(containerViewId, customScreen, presentation)
    }

    public fun flowDisplayed(flow: Flow?) {
        currentDisplayedFlow = flow
    }

    /**
     * Clear [currentDisplayedFlow] when the flow with the given id is removed, and set the close source to SYSTEM.
     */
    public fun flowRemoved(flow: Flow?) {
        if (flow == null) return
        // Matched by id, so removing a different flow leaves the current one and the close source
        // unchanged.
        if (currentDisplayedFlow?.id == flow.id) {
            currentDisplayedFlow = null
            PLYPresentationViewController.setCloseSource(CloseSource.SYSTEM)
        }
    }

    /**
     * Called when the presentation failed to load.
     * Notifies the pending presented callback with the error and completes
     * the pending deferred exceptionally.
     */
    fun notifyPresentationLoadFailed(error: Throwable) {
        PLYLogger.internalLog("Presentation load failed: ${error.message}")
        // Non-PLYError causes are wrapped for the callback, but the deferred gets the throwable
        // itself.
        val fentenoError = error as? PLYError
            ?: PLYError.Unknown(IllegalStateException(error.message, error))
        val callback: ((loadedPresentation: PLYPresentationBase.Loaded?, error: PLYError?) -> Unit)?
        val deferred: CompletableDeferred<PLYPresentationBase.Loaded>?
        synchronized(this) {
            // Both are taken and cleared under the lock, so only one of loaded, failed or cancel
            // can complete them. They are invoked outside the lock so that callbacks cannot
            // deadlock on this object.
            callback = presentedCallback
            presentedCallback = null
            deferred = presentationLoadedDeferred
            presentationLoadedDeferred = null
        }
        callback?.invoke(null, fentenoError)
        deferred?.completeExceptionally(error)
    }

    /**
     * Called once the presentation is loaded. Notifies the pending presented
     * callback and completes the pending deferred.
     */
    fun notifyPresentationLoaded(presentation: PLYPresentationBase.Loaded) {
        PLYLogger.internalLog("Presentation loaded: ${presentation.screenId}")
        val callback: ((loadedPresentation: PLYPresentationBase.Loaded?, error: PLYError?) -> Unit)?
        val deferred: CompletableDeferred<PLYPresentationBase.Loaded>?
        synchronized(this) {
            callback = presentedCallback
            presentedCallback = null
            deferred = presentationLoadedDeferred
            presentationLoadedDeferred = null
        }
        callback?.invoke(presentation, null)
        deferred?.complete(presentation)
    }

    @Synchronized
    fun cancelPresentationDeferred() {
        presentationLoadedDeferred?.cancel()
        presentationLoadedDeferred = null
    }

    // ---- Lifecycle persistence ----

    /**
     * Restores backstack state from a saved bundle.
     * Only restores if the singleton queue is empty; a non-empty singleton is kept as is.
     */
    fun restoreState(savedState: Bundle) {
        @Suppress("DEPRECATION")
        val savedSessionId = savedState.getSerializable(KEY_FLOW_SESSION_ID) as? UUID
        // The same session is already in memory: nothing to restore
        if (queue.isNotEmpty() && savedSessionId != null && sessionId == savedSessionId) return

        // Any other in-memory state wins, including a different session or a bundle with no id.
        if (queue.isNotEmpty()) {
            val reason = when {
                savedSessionId == null -> "bundle has no session ID"
                else -> "different session (saved=$savedSessionId, current=$sessionId)"
            }
            PLYLogger.w("Skipping restore: singleton has state — $reason")
            return
        }

        @Suppress("DEPRECATION")
        val savedQueue: ArrayList<PLYPresentationBase.Loaded> = savedState.getParcelableArrayList(KEY_FLOW_QUEUE)
            ?: return

        // Steps without a flow or screenId are dropped. If none remain, nothing is changed.
        val validStates = savedQueue.filter { it.flow != null && it.screenId != null }
        if (validStates.isEmpty()) return

        PLYLogger.internalLog("Restoring flow state: ${validStates.size} steps in queue")

        _queue.clear()
        _queue.addAll(validStates)
        sessionId = savedSessionId
        // Restores the saved running flag as it was, without calling update, so sessionStarted is
        // not fired here.
        isRunning = savedState.getBoolean(KEY_FLOW_IS_RUNNING, false)
        truncatedStepCount = savedState.getInt(KEY_FLOW_TRUNCATED_STEPS, 0)

        currentFlow = savedState.getParcelable(KEY_FLOW_CURRENT_FLOW)
        currentDisplayedFlow = savedState.getParcelable(KEY_FLOW_CURRENT_DISPLAYED_FLOW)
        transitionType = savedState.getString(KEY_FLOW_TRANSITION_TYPE)
        fromActionId = savedState.getString(KEY_FLOW_FROM_ACTION_ID)
    }

    /**
     * Saves current backstack state into the bundle to survive process death.
     */
    fun saveState(outState: Bundle) {
        // Nothing to save when no flow is running and the queue is empty
        if (!isRunning && _queue.isEmpty()) return

        // Keep only the most recent steps; the number of dropped steps is saved too.
        val trimCount = if (_queue.size > MAX_STATE_QUEUE_SIZE) {
            // For example, 27 steps with a limit of 20 gives trimCount 7, and only the last 20 are
            // written.
            _queue.size - MAX_STATE_QUEUE_SIZE
        } else 0
        val queueToSave = if (trimCount > 0) {
            _queue.drop(trimCount)
        } else {
            _queue
        }
        // Clear some fields of each step and of its request before saving.
        val sanitized = ArrayList(queueToSave.map { pres ->
            pres.copy(
                request = pres.request?.copy(contentId = null),
            )
        })
        outState.putParcelableArrayList(KEY_FLOW_QUEUE, sanitized)
        @Suppress("DEPRECATION")
        sessionId?.let { outState.putSerializable(KEY_FLOW_SESSION_ID, it) }
        outState.putBoolean(KEY_FLOW_IS_RUNNING, isRunning)
        // The steps dropped before this state was restored stay counted, with the current trim.
        outState.putInt(KEY_FLOW_TRUNCATED_STEPS, truncatedStepCount + trimCount)

        currentFlow?.let { outState.putParcelable(KEY_FLOW_CURRENT_FLOW, it) }
        currentDisplayedFlow?.let { outState.putParcelable(KEY_FLOW_CURRENT_DISPLAYED_FLOW, it) }
        transitionType?.let { outState.putString(KEY_FLOW_TRANSITION_TYPE, it) }
        fromActionId?.let { outState.putString(KEY_FLOW_FROM_ACTION_ID, it) }

    }

    private const val KEY_FLOW_QUEUE = "ply_flow_queue"
    private const val KEY_FLOW_SESSION_ID = "ply_flow_session_id"
    private const val KEY_FLOW_IS_RUNNING = "ply_flow_is_running"
    private const val KEY_FLOW_TRUNCATED_STEPS = "ply_flow_truncated_steps"
    private const val KEY_FLOW_CURRENT_FLOW = "ply_flow_current_flow"
    private const val KEY_FLOW_CURRENT_DISPLAYED_FLOW = "ply_flow_current_displayed_flow"
    private const val KEY_FLOW_TRANSITION_TYPE = "ply_flow_transition_type"
    private const val KEY_FLOW_FROM_ACTION_ID = "ply_flow_from_action_id"

    /**
     * Max number of flow steps kept in the serialized Bundle. The oldest
     * steps are dropped when exceeded. See saveState.
     */
    private const val MAX_STATE_QUEUE_SIZE = 20
}
