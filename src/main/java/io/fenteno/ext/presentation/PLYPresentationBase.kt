/*
 * Models a presentation in three stages, each holding its own state flow, host callbacks, color
 * overrides and close/back flags. A Builder collects identifiers and options, and build()
 * normalizes them into a Prepared, copying callbacks, colors and flags across. Displaying a
 * Prepared first passes it to PLYPresentationPreloader.fetchAndLoad to get a Loaded, while a
 * Loaded is shown directly. Display requests on one instance run one after another under a mutex
 * inside a coroutine on fentenoScope. Failures surface as an Error state, an onPresented(null,
 * error) call and an outcome for the display callback. Each stage writes itself to a Parcel field
 * by field, and no stage writes its callbacks or colors.
 */
package io.fenteno.ext.presentation

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import androidx.fragment.app.Fragment

import io.fenteno.common.executeActions
import io.fenteno.common.fentenoScope
import io.fenteno.common.start
import io.fenteno.common.toPLYError
import io.fenteno.ext.PLYConnection
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.presentation.models.Action
import io.fenteno.managers.presentation.PLYPresentationDisplayController
import io.fenteno.managers.presentation.PLYPresentationPreloader
import io.fenteno.models.Flow
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.PreviewInfo
import io.fenteno.models.TriggeringEvent
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.parcelize.parcelableCreator

/**
 * A presentation at one of three stages:
 *  - [Builder]   — the user-mutable form.
 *  - [Prepared]  — built identifiers and display options; the presentation
 *                  body has not been fetched yet.
 *  - [Loaded]    — the fully fetched presentation, ready to display.
 *
 * Host callbacks and color overrides are copied forward from one stage to
 * the next; each stage keeps them in its own `Volatile var`.
 */
sealed class PLYPresentationBase(
    open val placementId: String? = null,
    open val screenId: String? = null,
    open val contentId: String? = null
) : Parcelable {

    /**
     * Read-only view over the stage's own mutableState. Observers of a Prepared see only what is
     * emitted on that Prepared, which is why displayInternal emits its error on both the Prepared
     * and the Loaded it produced.
     */
    abstract val state: StateFlow<PLYPresentationState>
    /**
     * Each concrete stage owns its flow: Builder and Prepared start Idle, and Loaded starts
     * Loaded.
     */
    internal abstract val mutableState: MutableStateFlow<PLYPresentationState>

    internal var cachedRequestId: String? = null

    /** Serializes concurrent display requests on the same instance. */
    private val displayMutex = Mutex()

    /**
     * dispatchDisplay calls this with (null, error) when a display attempt throws. Builder.build
     * and Loaded.copy carry it forward.
     */
    abstract var onPresented: ((Loaded?, PLYError?) -> Unit)?

    abstract var onCloseRequested: (() -> Unit)?

    /**
     * Host-set display flags.
     */
    abstract var displayCloseButton: Boolean
    /**
     * Every stage writes these flags to its Parcel as 1 or 0 and reads them back as true for any
     * non-zero int. build and copy pass them through unchanged.
     */
    abstract var displayBackButton: Boolean

    /**
     * Terminal host callback for [Loaded.display]. Carried forward through
     * [Builder.build] and [Loaded.copy].
     */
    abstract var onDismissed: ((PLYPresentationOutcome) -> Unit)?

    /**
     * Optional user-supplied colors, carried forward from Builder to
     * Prepared to Loaded.
     */
    abstract var userProgressColor: Int?

    abstract var userBackgroundColor: Int?

    internal fun emitState(state: PLYPresentationState) {
        // An unconditional overwrite that can move the state backwards. launchSession uses it to
        // reset Dismissed or Error to Loaded before a new attempt.
        mutableState.value = state
    }

    /** Moves to Loaded only while the state is still Idle or Loading. */
    internal fun emitLoadedIfNotAdvanced() {
        val value = mutableState.value
        // Example: from Loading this moves to Loaded, but from Error or Dismissed nothing changes,
        // so a late load result does not hide a failure or dismissal.
        if (value == PLYPresentationState.Idle || value == PLYPresentationState.Loading) {
            mutableState.value = PLYPresentationState.Loaded
        }
    }

    /**
     * Entry point used by Loaded.launchSession. It returns at once and runs displayInternal in a
     * coroutine on fentenoScope, so callers learn of failures only through the state flow,
     * onPresented and the callback.
     */
    internal fun dispatchDisplay(
        context: Context,
        transition: PLYTransition? = null,
        callback: ((PLYPresentationOutcome) -> Unit)? = null
    ) {
        // A non-null callback becomes the new onDismissed before the coroutine starts. A null
        // callback leaves the handler set through the builder untouched.
        if (callback != null) {
            if (onDismissed != null) {
                PLYLogger.d("display(callback) is replacing the builder-set onDismissed callback")
            }
            onDismissed = callback
        }
        fentenoScope.launch {
            try {
                displayInternal(context, transition)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Any other throwable, including the PLYError thrown by displayInternal, is
                // converted with toPLYError and reported three ways: Error state on this instance,
                // onPresented(null, error), and an outcome passed to the callback.
                val error = e.toPLYError()
                emitState(PLYPresentationState.Error(error))
                onPresented?.invoke(null, error)
                PLYLogger.e("display() failed: ${e.message}", e)
                // The outcome carries this instance only when it is already a Loaded; for a
                // Prepared the first argument is null. When callback is null, no outcome is
                // delivered from this path.
                callback?.invoke(
                    PLYPresentationOutcome(this@PLYPresentationBase as? Loaded, null, null, error = error)
                )
            }
        }
    }

    /**
     * Resolves this stage to a Loaded and shows its flow. displayMutex is held for the whole call,
     * so two displayInternal calls on one instance never fetch or show at the same time.
     */
    internal suspend fun displayInternal(context: Context, transition: PLYTransition? = null) {
        displayMutex.withLock {
            // A Loaded is used as is, and a Prepared is handed to
            // PLYPresentationPreloader.fetchAndLoad to obtain its Loaded. A Builder throws a
            // PLYError, which dispatchDisplay then reports like any other failure.
            val loaded = when (this) {
                is Loaded -> this
                is Prepared -> PLYPresentationPreloader.fetchAndLoad(this)
                is Builder -> throw PLYError.Unknown(IllegalStateException("Cannot display an unbuilt presentation"))
            }
            // A Loaded without its own request falls back to a default PLYPresentationRequest().
            val displayed = loaded.displayFlowInternal(
                context,
                loaded.request ?: PLYPresentationRequest(),
                transition
            )
            // A false result from displayFlow is turned into an error. It is emitted on the
            // Loaded, and also on this instance when this is a different object such as the
            // Prepared. The throw then reaches dispatchDisplay's catch, which emits Error on this
            // instance again and notifies the host.
            if (!displayed) {
                val error = PLYError.Unknown(IllegalStateException("No context available to display presentation"))
                loaded.emitState(PLYPresentationState.Error(error))
                if (this !== loaded) {
                    emitState(PLYPresentationState.Error(error))
                }
                throw error
            }
        }
    }

    /**
     * User-configurable stage; [build] turns it into a [Prepared].
     */
    class Builder(
        override var placementId: String? = null,
        override var screenId: String? = null,
        override var contentId: String? = null,
        override var displayCloseButton: Boolean = true,
        override var displayBackButton: Boolean = true
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        /**
         * A Builder starts Idle. Its state flow is not shared with the Prepared returned by build.
         */
        override val mutableState: MutableStateFlow<PLYPresentationState> =
            MutableStateFlow(PLYPresentationState.Idle)
        override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        @Volatile
        override var onPresented: ((Loaded?, PLYError?) -> Unit)? = null

        @Volatile
        override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @Volatile
        override var userProgressColor: Int? = null

        @Volatile
        override var userBackgroundColor: Int? = null

        /**
         * Builder-only build path. Blank identifiers become null; the returned
         * [Prepared] inherits this builder's callbacks, colors and display flags.
         */
        fun build(): Prepared {
            // Trimming and then takeIf maps null, empty and whitespace-only ids to null. For
            // example, "  home " becomes "home" and "   " becomes null.
            val placementId = this.placementId?.trim()?.takeIf { it.isNotEmpty() }
            val screenId = this.screenId?.trim()?.takeIf { it.isNotEmpty() }
            val contentId = this.contentId?.trim()?.takeIf { it.isNotEmpty() }
            // Only identifiers, flags and template go through the constructor. Callbacks and
            // colors are assigned on the new instance afterwards, and its state starts Idle
            // whatever this builder's state is.
            return Prepared(
                placementId = placementId,
                screenId = screenId,
                contentId = contentId,
                displayCloseButton = displayCloseButton,
                displayBackButton = displayBackButton,
                template = template
            ).also { prepared ->
                prepared.onPresented = onPresented
                prepared.onCloseRequested = onCloseRequested
                prepared.onDismissed = onDismissed
                prepared.userBackgroundColor = userBackgroundColor
                prepared.userProgressColor = userProgressColor
            }
        }

        /**
         * The builder template name, passed on to the [Prepared] on [build].
         */
        @Volatile
        internal var template: String? = null

        /**
         * Each fluent setter returns this same Builder so that calls chain. placementId and
         * screenId take non-null values, while contentId also accepts null to clear it.
         */
        fun placementId(id: String): Builder = apply { placementId = id }

        fun screenId(id: String): Builder = apply { screenId = id }


        fun contentId(id: String?): Builder = apply { contentId = id }

        fun displayCloseButton(show: Boolean): Builder = apply { displayCloseButton = show }

        fun displayBackButton(show: Boolean): Builder = apply { displayBackButton = show }

        /**
         * Passing null clears a handler set earlier.
         */
        fun onPresented(handler: ((Loaded?, PLYError?) -> Unit)?): Builder =
            apply { onPresented = handler }

        /**
         * Optional user progress color.
         */
        fun progressColor(color: Int): Builder = apply { userProgressColor = color }

        /**
         * Optional user background color.
         */
        fun backgroundColor(color: Int): Builder = apply { userBackgroundColor = color }

        /**
         * Once the presentation reaches a Loaded, getFragment hands this handler to
         * PLYFlowManager.closeRequestedCallback.
         */
        fun onCloseRequested(handler: (() -> Unit)?): Builder =
            apply { onCloseRequested = handler }

        /**
         * A callback later passed to Loaded.display replaces this handler, and dispatchDisplay
         * logs that replacement.
         */
        fun onDismissed(handler: ((PLYPresentationOutcome) -> Unit)?): Builder =
            apply { onDismissed = handler }

        /**
         * Returns 0 because no file descriptors are written to the Parcel.
         */
        override fun describeContents(): Int = 0

        /**
         * Writes the three ids and then both flags as ints; createFromParcel must read them in
         * exactly this order. template, colors and callbacks are not written, so a restored
         * Builder has none of them.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(placementId)
            dest.writeString(screenId)
            dest.writeString(contentId)
            dest.writeInt(if (displayCloseButton) 1 else 0)
            dest.writeInt(if (displayBackButton) 1 else 0)
            // Callbacks are not parcelable.
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Builder> = object : Parcelable.Creator<Builder> {
                // Reads in the writer's order. A stored 0 becomes false and any other int becomes
                // true.
                override fun createFromParcel(parcel: Parcel): Builder = Builder(
                    placementId = parcel.readString(),
                    screenId = parcel.readString(),
                    contentId = parcel.readString(),
                    displayCloseButton = parcel.readInt() != 0,
                    displayBackButton = parcel.readInt() != 0
                )

                // Required by Parcelable.Creator for typed arrays; every slot starts null.
                override fun newArray(size: Int): Array<Builder?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Built presentation whose body is fetched on first display.
     */
    class Prepared(
        override val placementId: String? = null,
        override val screenId: String? = null,
        override val contentId: String? = null,
        override var displayCloseButton: Boolean = true,
        override var displayBackButton: Boolean = true,
        /**
         * The builder template name.
         * */
        internal val template: String? = null
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        /**
         * A Prepared starts Idle. displayInternal also emits an Error here when the display of its
         * Loaded fails.
         */
        override val mutableState: MutableStateFlow<PLYPresentationState> =
            MutableStateFlow(PLYPresentationState.Idle)
        override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        @Volatile
        override var onPresented: ((Loaded?, PLYError?) -> Unit)? = null

        @Volatile
        override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @Volatile
        override var userProgressColor: Int? = null

        @Volatile
        override var userBackgroundColor: Int? = null

        @Volatile
        internal var cachedLoaded: Loaded? = null


        /**
         * Internal and separate from the private displayMutex inherited from the base class.
         */
        internal val fetchMutex = Mutex()

        override fun describeContents(): Int = 0

        /**
         * Same layout as Builder's writer, with template appended last; the reader below must
         * match this order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(placementId)
            dest.writeString(screenId)
            dest.writeString(contentId)
            dest.writeInt(if (displayCloseButton) 1 else 0)
            dest.writeInt(if (displayBackButton) 1 else 0)
            dest.writeString(template)
            // Callbacks, colors, and cachedLoaded are not parcelled.
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Prepared> = object : Parcelable.Creator<Prepared> {
                // Reads the fields in the order writeToParcel wrote them, ending with template.
                override fun createFromParcel(parcel: Parcel): Prepared = Prepared(
                    placementId = parcel.readString(),
                    screenId = parcel.readString(),
                    contentId = parcel.readString(),
                    displayCloseButton = parcel.readInt() != 0,
                    displayBackButton = parcel.readInt() != 0,
                    template = parcel.readString()
                )

                override fun newArray(size: Int): Array<Prepared?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Fully fetched presentation together with its display options and
     * host callbacks.
     */
    class Loaded(
        override val placementId: String? = null,
        override val screenId: String? = null,
        val audienceId: String? = null,
        val abTestId: String? = null,
        val abTestVariantId: String? = null,
        val campaignId: String? = null,
        val flowId: String? = null,
        val language: String? = null,
        val type: PLYPresentationType = PLYPresentationType.NORMAL,
        val plans: List<PLYPresentationPlan> = emptyList(),
        val metadata: PLYPresentationMetadata? = null,
        val backgroundColor: String? = null,
        override val contentId: String? = null,
        val height: Int = 0,
        val displayMode: PLYTransition? = null,
        val connections: List<PLYConnection> = emptyList(),
        internal val preview: Boolean = false,
        internal val previewInfo: PreviewInfo? = null,
        internal val internalId: String? = null,
        internal val internalPlacementId: String? = null,
        internal val internalAudienceId: String? = null,
        internal val internalAbTestId: String? = null,
        internal val internalAbTestVariantId: String? = null,
        internal val requestId: String? = null,
        internal val internalCampaignId: String? = null,
        internal val triggeringEvent: TriggeringEvent? = null,
        internal val request: PLYPresentationRequest? = null,
        internal val flow: Flow? = null,
        internal val actions: List<Action> = emptyList(),
        override var displayCloseButton: Boolean = true,
        override var displayBackButton: Boolean = true
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        // A Loaded starts in the Loaded state; copy then overwrites it with the source's current
        // state.
        override val mutableState: MutableStateFlow<PLYPresentationState> =
            MutableStateFlow(PLYPresentationState.Loaded)
        override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        @Volatile
        override var onPresented: ((Loaded?, PLYError?) -> Unit)? = null

        @Volatile
        override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @Volatile
        override var userProgressColor: Int? = null

        @Volatile
        override var userBackgroundColor: Int? = null

        // @JvmOverloads gives Java callers display(context) and display(context, transition). All
        // three overloads go through launchSession and return a session at once, before the flow
        // is shown.
        @JvmOverloads
        fun display(context: Context, transition: PLYTransition? = null): PLYPresentationSession =
            launchSession(context, transition, null)

        fun display(
            context: Context,
            transition: PLYTransition?,
            callback: (PLYPresentationOutcome) -> Unit
        ): PLYPresentationSession = launchSession(context, transition, callback)

        // Same as the overload above, with no transition.
        fun display(context: Context, callback: (PLYPresentationOutcome) -> Unit): PLYPresentationSession =
            launchSession(context, null, callback)

        /** A dismissed or failed presentation is reset to Loaded before being shown again. */
        private fun launchSession(
            context: Context,
            transition: PLYTransition?,
            callback: ((PLYPresentationOutcome) -> Unit)?
        ): PLYPresentationSession {
            // Example: if the previous display ended in Dismissed, the state goes back to Loaded
            // before the new attempt. Idle, Loading and Loaded are left as they are.
            val current = state.value
            if (current is PLYPresentationState.Dismissed || current is PLYPresentationState.Error) {
                emitState(PLYPresentationState.Loaded)
            }
            // The session is created before dispatching and wraps this instance, so the caller
            // gets it even if the display later fails.
            val session = PLYPresentationSession(this)
            dispatchDisplay(context, transition, callback)
            return session
        }

        // A false return is treated by displayInternal as a failure to show, and it raises an
        // error.
        internal fun displayFlowInternal(
            context: Context?,
            resolvedRequest: PLYPresentationRequest,
            transition: PLYTransition? = null
        ): Boolean = PLYPresentationDisplayController.displayFlow(this, context, resolvedRequest, transition)

        // The public form uses PLYPresentationDisplayMode.DEFAULT with no request override and no
        // restoration token.
        fun buildView(context: Context, callback: ((PLYPresentationOutcome) -> Unit)? = null): PLYPresentationView? =
            buildView(context, PLYPresentationDisplayMode.DEFAULT, null, callback)

        // Passes every argument unchanged to PLYPresentationDisplayController.buildView and
        // returns its possibly null view.
        internal fun buildView(
            context: Context,
            displayMode: PLYPresentationDisplayMode,
            requestOverride: PLYPresentationRequest? = null,
            callback: ((PLYPresentationOutcome) -> Unit)? = null,
            restorationToken: String? = null
        ): PLYPresentationView? = PLYPresentationDisplayController.buildView(
            this,
            context,
            displayMode,
            requestOverride,
            callback,
            restorationToken
        )

        // PLYFlowManager holds one closeCallback and one closeRequestedCallback, so a second call
        // replaces the first call's callbacks, which the warning reports. The fragment gets a copy
        // whose request is marked FETCH_FRAGMENT, which leaves this instance's request unchanged.
        fun getFragment(callback: ((PLYPresentationOutcome) -> Unit)? = null): Fragment {
            PLYLogger.d(
                "Retrieving fragment for screen id: $screenId, flow id: ${flow?.vendorId}, displayMode: ${displayMode?.type}"
            )
            if (PLYFlowManager.isRunning) {
                PLYLogger.w(
                    "getFragment() called while a presentation is already displayed \u2014 closeCallback will be overwritten"
                )
            }
            PLYFlowManager.closeCallback = callback
            PLYFlowManager.closeRequestedCallback = onCloseRequested
            // The copy keeps callbacks, colors and current state. The display mode handed to the
            // fragment is this presentation's own transition.
            return PLYFlowParentFragment.newInstance(
                copy(
                    request = (request ?: PLYPresentationRequest()).copy(
                        displayMethod = PresentationDisplayMethod.FETCH_FRAGMENT
                    )
                ),
                displayMode
            )
        }

        fun back() {
            // Asks the current flow listener, if any, to handle a close request with the argument
            // false. With no listener the safe call does nothing.
            PLYPresentationViewController.getFlowListener()?.onCloseRequested(false)
        }

        fun close() {
            // Acts through Fenteno as a whole rather than on this instance.
            Fenteno.closeAllScreens()
        }

        /** Runs the given connection's actions, or those of the default connection when none is given. */
        fun execute(connection: PLYConnection? = null) {
            // Takes the first connection flagged default. If several are flagged only the first
            // counts, and with no argument and no default the call logs and returns.
            val connectionToExecute = connection ?: connections.firstOrNull { it.default }
            if (connectionToExecute == null) {
                PLYLogger.d("Provided connection is null and no default connection found for screen id: $screenId")
                return
            }
            // The actions run in a coroutine on fentenoScope, so execute does not wait for them.
            // executeActions gets the list and a lambda that calls start on each action.
            fentenoScope.launch {
                executeActions(connectionToExecute.actions) { action -> action.start() }
            }
        }

        // Built from public fields only. metadata and all internal fields are left out, type stays
        // the enum value, and displayMode is reduced to its type.
        fun toMap(): Map<String, Any?> = hashMapOf(
            "screenId" to screenId,
            "placementId" to placementId,
            "audienceId" to audienceId,
            "abTestId" to abTestId,
            "abTestVariantId" to abTestVariantId,
            "campaignId" to campaignId,
            "flowId" to flowId,
            "language" to language,
            "type" to type,
            "plans" to plans,
            "backgroundColor" to backgroundColor,
            "contentId" to contentId,
            "height" to height,
            "displayMode" to displayMode?.type
        )

        /** Copies this presentation, carrying over callbacks, colors and the current state. */
        internal fun copy(
            placementId: String? = this.placementId,
            screenId: String? = this.screenId,
            audienceId: String? = this.audienceId,
            abTestId: String? = this.abTestId,
            abTestVariantId: String? = this.abTestVariantId,
            campaignId: String? = this.campaignId,
            flowId: String? = this.flowId,
            language: String? = this.language,
            type: PLYPresentationType = this.type,
            plans: List<PLYPresentationPlan> = this.plans,
            metadata: PLYPresentationMetadata? = this.metadata,
            backgroundColor: String? = this.backgroundColor,
            contentId: String? = this.contentId,
            height: Int = this.height,
            displayMode: PLYTransition? = this.displayMode,
            connections: List<PLYConnection> = this.connections,
            preview: Boolean = this.preview,
            previewInfo: PreviewInfo? = this.previewInfo,
            internalId: String? = this.internalId,
            internalPlacementId: String? = this.internalPlacementId,
            internalAudienceId: String? = this.internalAudienceId,
            internalAbTestId: String? = this.internalAbTestId,
            internalAbTestVariantId: String? = this.internalAbTestVariantId,
            requestId: String? = this.requestId,
            internalCampaignId: String? = this.internalCampaignId,
            triggeringEvent: TriggeringEvent? = this.triggeringEvent,
            request: PLYPresentationRequest? = this.request,
            flow: Flow? = this.flow,
            actions: List<Action> = this.actions,
            displayCloseButton: Boolean = this.displayCloseButton,
            displayBackButton: Boolean = this.displayBackButton
        ): Loaded = Loaded(
            placementId,
            screenId,
            audienceId,
            abTestId,
            abTestVariantId,
            campaignId,
            flowId,
            language,
            type,
            plans,
            metadata,
            backgroundColor,
            contentId,
            height,
            displayMode,
            connections,
            preview,
            previewInfo,
            internalId,
            internalPlacementId,
            internalAudienceId,
            internalAbTestId,
            internalAbTestVariantId,
            requestId,
            internalCampaignId,
            triggeringEvent,
            request,
            flow,
            actions,
            displayCloseButton,
            displayBackButton
        ).also { copied ->
            copied.onPresented = onPresented
            copied.onCloseRequested = onCloseRequested
            copied.onDismissed = onDismissed
            copied.userBackgroundColor = userBackgroundColor
            copied.userProgressColor = userProgressColor
            // The copy's constructor starts it as Loaded; this line gives it the source's current
            // state, so a source in Error yields a copy in Error. The two state flows stay
            // separate, so later emits on one do not reach the other.
            copied.emitState(state.value)
        }

        override fun describeContents(): Int = 0

        // Field order here must match createFromParcel exactly. Lists are written as a count
        // followed by each element, and nullable objects as a 0/1 marker followed by the object
        // only after a 1. For example, two plans write 2, then plan one, then plan two.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(placementId)
            dest.writeString(screenId)
            dest.writeString(audienceId)
            dest.writeString(abTestId)
            dest.writeString(abTestVariantId)
            dest.writeString(campaignId)
            dest.writeString(flowId)
            dest.writeString(language)
            // The enum is stored by name, and the reader rebuilds it with valueOf.
            dest.writeString(type.name)
            dest.writeInt(plans.size)
            plans.forEach { it.writeToParcel(dest, flags) }
            // The possibly null metadata is written by PresentationMetadataParceler and read back
            // by its create.
            with(PresentationMetadataParceler) { metadata.write(dest, flags) }
            dest.writeString(backgroundColor)
            dest.writeString(contentId)
            dest.writeInt(height)
            if (displayMode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                displayMode.writeToParcel(dest, flags)
            }
            dest.writeInt(connections.size)
            connections.forEach { it.writeToParcel(dest, flags) }
            dest.writeInt(if (preview) 1 else 0)
            if (previewInfo == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                previewInfo.writeToParcel(dest, flags)
            }
            dest.writeString(internalId)
            dest.writeString(internalPlacementId)
            dest.writeString(internalAudienceId)
            dest.writeString(internalAbTestId)
            dest.writeString(internalAbTestVariantId)
            dest.writeString(requestId)
            dest.writeString(internalCampaignId)
            if (triggeringEvent == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                triggeringEvent.writeToParcel(dest, flags)
            }
            if (request == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                request.writeToParcel(dest, flags)
            }
            if (flow == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                flow.writeToParcel(dest, flags)
            }
            dest.writeInt(actions.size)
            actions.forEach { it.writeToParcel(dest, flags) }
            dest.writeInt(if (displayCloseButton) 1 else 0)
            dest.writeInt(if (displayBackButton) 1 else 0)
            // Callbacks are not parcelable and are dropped on the round-trip.
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Loaded> = object : Parcelable.Creator<Loaded> {
                // The reader consumes exactly what writeToParcel produced, in the same order. type
                // uses !! because the writer always writes a name there.
                override fun createFromParcel(parcel: Parcel): Loaded = Loaded(
                    placementId = parcel.readString(),
                    screenId = parcel.readString(),
                    audienceId = parcel.readString(),
                    abTestId = parcel.readString(),
                    abTestVariantId = parcel.readString(),
                    campaignId = parcel.readString(),
                    flowId = parcel.readString(),
                    language = parcel.readString(),
                    type = PLYPresentationType.valueOf(parcel.readString()!!),
                    plans = List(parcel.readInt()) {
                        // List(n) runs its block n times in order, so each plan is read
                        // sequentially from the current parcel position.
                        PLYPresentationPlan.CREATOR.createFromParcel(parcel)
                    },
                    metadata = PresentationMetadataParceler.create(parcel),
                    backgroundColor = parcel.readString(),
                    contentId = parcel.readString(),
                    height = parcel.readInt(),
                    displayMode = if (parcel.readInt() == 0) null
                    else PLYTransition.CREATOR.createFromParcel(parcel),
                    connections = List(parcel.readInt()) {
                        // Same count-then-elements pattern as plans.
                        PLYConnection.CREATOR.createFromParcel(parcel)
                    },
                    preview = parcel.readInt() != 0,
                    previewInfo = if (parcel.readInt() == 0) null
                    else parcelableCreator<PreviewInfo>().createFromParcel(parcel),
                    internalId = parcel.readString(),
                    internalPlacementId = parcel.readString(),
                    internalAudienceId = parcel.readString(),
                    internalAbTestId = parcel.readString(),
                    internalAbTestVariantId = parcel.readString(),
                    requestId = parcel.readString(),
                    internalCampaignId = parcel.readString(),
                    triggeringEvent = if (parcel.readInt() == 0) null
                    else parcelableCreator<TriggeringEvent>().createFromParcel(parcel),
                    request = if (parcel.readInt() == 0) null
                    else PLYPresentationRequest.CREATOR.createFromParcel(parcel),
                    flow = if (parcel.readInt() == 0) null
                    else Flow.CREATOR.createFromParcel(parcel),
                    actions = List(parcel.readInt()) {
                        // Actions are read last among the lists, right before the two flag ints.
                        Action.CREATOR.createFromParcel(parcel)
                    },
                    displayCloseButton = parcel.readInt() != 0,
                    displayBackButton = parcel.readInt() != 0
                )

                // Required by Parcelable.Creator for typed arrays; every slot starts null.
                override fun newArray(size: Int): Array<Loaded?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
