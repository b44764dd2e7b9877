/*
 * Hosts a multi-step flow inside one fragment. It builds a frame holding a FragmentContainerView,
 * then adds each step as a child fragment picked by transition type (modal, drawer, popin or
 * basic), or pushes it into the top child when that child is a PLYPushableContainer. It registers
 * itself as the PLYFlowListener of PLYPresentationViewController, so next-step, close, ready and
 * custom-screen callbacks from presented steps come back here. Flow state lives in the shared
 * PLYFlowManager (queue, runningFlow, transitionType), and steps fetched ahead of time sit in
 * PresentationRegistry under a StepActionKey. On recreation, saved state restores the container
 * id, session ownership and flow state instead of showing the first step again, and onDestroy
 * skips teardown when state was saved.
 */
package io.fenteno.views.flows.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.debug.DebugData
import io.fenteno.views.debug.attachOrDetachDebugButton
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.flows.StepActionKey
import io.fenteno.views.flows.deferIfStateSaved
import io.fenteno.views.flows.isActiveInHost
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import io.fenteno.views.setTransitionAnimation
import kotlinx.coroutines.launch

/**
 * The child fragment manager's back stack holds steps added with addToBackStack; steps pushed into
 * a container are counted by that container's pushedStepCount, not by this back stack.
 */
class PLYFlowParentFragment : Fragment(), PLYFlowListener {

    /** Whether this fragment owns the flow session */
    private var ownsFlowSession: Boolean = false

    companion object {
        /**
         * Either argument may be null; a missing one leaves its bundle key unset, so the matching
         * lazy reader below yields null.
         */
        fun newInstance(presentation: PLYPresentationBase.Loaded?, transition: PLYTransition?): PLYFlowParentFragment {
            val fragment = PLYFlowParentFragment()
            val args = bundleOf()
            presentation?.let { args.putParcelable("presentation", it) }
            transition?.let { args.putParcelable("transition", it) }
            fragment.arguments = args
            return fragment
        }

        /**
         * A fragment made from a request resolves its first step through the request overload of
         * showStep, which may use a prefetched presentation.
         */
        fun newInstance(request: PLYPresentationRequest, transition: PLYTransition?): PLYFlowParentFragment {
            val fragment = PLYFlowParentFragment()
            val args = bundleOf()
            args.putParcelable("request", request)
            transition?.let { args.putParcelable("transition", it) }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Read once from the arguments bundle, which the fragment manager keeps across recreation, so
     * these values stay the same for the fragment's whole life.
     */
    private val initialPresentation: PLYPresentationBase.Loaded? by lazy {
        arguments?.getParcelable("presentation")
    }
    private val initialRequest: PLYPresentationRequest? by lazy {
        arguments?.getParcelable("request")
    }
    private val initialTransition: PLYTransition? by lazy {
        arguments?.getParcelable("transition")
    }

    /**
     * Stays 0 until onCreateView assigns it; showStep adds every step fragment to this id.
     */
    private var fragmentContainerId: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Register back press callback to intercept back before actual navigation; bound to the
        // view, so a recreated view does not add another.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            // Back is swallowed while the top container cannot be dismissed and has no pushed
            // step. Otherwise handleBackPressed decides whether to pop a pushed step, pop a child
            // back-stack entry or leave the flow.
            val topFragment = childFragmentManager.fragments.lastOrNull()
            if (topFragment is PLYPushableContainer && !topFragment.isDismissible && topFragment.pushedStepCount == 0) {
                return@addCallback
            }
            handleBackPressed()
        }

        // Mark flow as displayed
        initialPresentation?.let {
            // Paired with flowRemoved in onDestroyView, so each view creation and each view
            // destruction are both reported.
            PLYFlowManager.flowDisplayed(it.flow)
        }

        val rootView = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Child fragments restored after recreation reattach to the container id they were added
        // with, so the saved id is reused. getInt returns 0 when the key is absent, and takeIf
        // turns that into a freshly generated id.
        fragmentContainerId = savedInstanceState?.getInt("ply_flow_fragment_container_id")
            ?.takeIf { it != 0 } ?: View.generateViewId()
        val fragmentContainer = FragmentContainerView(requireContext()).apply {
            id = fragmentContainerId
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        rootView.addView(fragmentContainer)
        return rootView
    }

    private var wasStateSaved: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved value wins. Otherwise ownership is true when either initial argument carries a
        // flow; for example, a request with no flow starts as false until onPresentationReady sees
        // a flow.
        ownsFlowSession = savedInstanceState?.getBoolean("ply_flow_owns_flow_session")
            ?: (initialPresentation?.flow != null || initialRequest?.flow != null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before the first step is shown, so callbacks from that step's view reach this
        // fragment.
        PLYPresentationViewController.setFlowListener(this)
        PLYLogger.d("PLYFlowParentFragment.onViewCreated: initialPresentation=${initialPresentation != null}, initialRequest=${initialRequest != null}, initialTransition=${initialTransition?.type}")

        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the step fragments on its own; only
            // flow state is restored, because showing the initial step again would stack a
            // duplicate.
            PLYFlowManager.restoreState(savedInstanceState)
            syncDebugButtonOverlay()
            return
        } else if (initialPresentation != null) {
            // Inside PLYFlowActivity the first step is not a back-stack entry, so a back press
            // there finds an empty stack and finishes the activity. When embedded elsewhere, the
            // first step is on the back stack and the first back press pops it.
            showStep(
                initialPresentation!!,
                initialTransition ?: initialPresentation!!.displayMode,
                addToBackStack = activity !is PLYFlowActivity
            )
        } else if (initialRequest != null) {
            showStep(
                initialRequest!!,
                initialTransition,
                addToBackStack = activity !is PLYFlowActivity
            )
        }

        syncDebugButtonOverlay()
    }

    override fun onStart() {
        super.onStart()
        // Reaching start again after a save means a later destroy is a real teardown, not
        // recreation.
        wasStateSaved = false
    }

    override fun onResume() {
        super.onResume()
        // The listener slot is shared. Claiming it again on resume points callbacks back at this
        // fragment after any other listener was set while this one was paused.
        PLYPresentationViewController.setFlowListener(this)
        // Republishes the latest queued step to the flow manager; nothing happens when the queue
        // is empty.
        PLYFlowManager.queue.lastOrNull()?.let {
            PLYFlowManager.update(it, false)
        }
    }

    /**
     * True only when the new step opens as a drawer over a drawer that is already on top;
     * setTransitionAnimation takes this flag to pick its animation.
     */
    private fun isDrawerToDrawer(transitionType: PLYTransitionType?): Boolean {
        if (transitionType != PLYTransitionType.DRAWER) return false
        val lastFragment = childFragmentManager.fragments.lastOrNull()
        return lastFragment is PLYFlowDrawerFragment
    }

    /**
     * Looks up a prefetched presentation first. If there is none, the new child fragment is built
     * from the request and loads its content itself.
     */
    private fun showStep(
        request: PLYPresentationRequest,
        transition: PLYTransition?,
        addToBackStack: Boolean = true
    ) {
        PLYFlowManager.transitionType = transition?.type?.name

        val transitionType = transition?.type
        val fromDrawer = isDrawerToDrawer(transitionType)

        // Check if we have a pre-loaded presentation in the PresentationRegistry
        val actionKey = run {
            val flow = request.flow
            StepActionKey(
                flowId = flow?.id ?: "",
                stepId = flow?.stepId ?: "",
                flowActionId = request.flowActionId,
                version = flow?.version ?: ""
            )
        }
        // Matches an entry that prefetchNextSteps registered under the same flow id, step id,
        // action id and version.
        val preLoadedHandle = PresentationRegistry.resolveByStep(actionKey)
        val preLoaded = preLoadedHandle?.toPublic()

        // Check if we should push onto current drawer/dialog
        if (transitionType == PLYTransitionType.PUSH && preLoaded != null) {
            val topFragment = childFragmentManager.fragments.lastOrNull()
            if (topFragment is PLYPushableContainer) {
                showStep(preLoaded, transition, addToBackStack)
                return
            }
        }

        // DRAWER and POPIN fragments also receive the transition; MODAL and basic fragments get
        // only the content.
        val fragment: Fragment = when (transitionType) {
            PLYTransitionType.MODAL -> {
                if (preLoaded != null) PLYFlowModalFragment.newInstance(preLoaded)
                else PLYFlowModalFragment.newInstance(request)
            }
            PLYTransitionType.DRAWER -> {
                if (preLoaded != null) PLYFlowDrawerFragment.newInstance(preLoaded, transition)
                else PLYFlowDrawerFragment.newInstance(request, transition)
            }
            PLYTransitionType.POPIN -> {
                if (preLoaded != null) PLYFlowDialogFragment.newInstance(preLoaded, transition)
                else PLYFlowDialogFragment.newInstance(request, transition)
            }
            else -> {
                if (preLoaded != null) PLYFlowBasicFragment.newInstance(preLoaded)
                else PLYFlowBasicFragment.newInstance(request)
            }
        }

        val transaction = childFragmentManager.beginTransaction()
            .setTransitionAnimation(transitionType, fromDrawer)

        if (addToBackStack) {
            // The entry name is the step id, or the current time in milliseconds when the request
            // has no flow; for example, step id "s2" gives "step_s2".
            val stepId = request.flow?.stepId ?: System.currentTimeMillis()
            transaction.addToBackStack("step_$stepId")
        }

        // add rather than replace keeps earlier step fragments underneath, so popping the entry
        // uncovers the previous step.
        transaction.add(fragmentContainerId, fragment)
            .commit()
    }

    private fun showStep(
        presentation: PLYPresentationBase.Loaded,
        transition: PLYTransition?,
        addToBackStack: Boolean
    ) {
        val transitionType = transition?.type
        PLYFlowManager.transitionType = transitionType?.name

        // Check if we should push onto current drawer/dialog
        if (transitionType == PLYTransitionType.PUSH) {
            val topFragment = childFragmentManager.fragments.lastOrNull()
            if (topFragment is PLYPushableContainer) {
                // The pushed step is not a new child of this fragment; handleBackPressed finds it
                // through pushedStepCount.
                topFragment.pushStep(presentation)
                // Push drawer overlays the current step — next step prefetch can proceed
                lifecycleScope.launch { prefetchNextSteps(presentation) }
                return
            }
        }

        val fromDrawer = isDrawerToDrawer(transitionType)

        // Same mapping as the request overload; here the content is already loaded, so no registry
        // lookup is needed.
        val fragment: Fragment = when (transitionType) {
            PLYTransitionType.MODAL -> {
                PLYFlowModalFragment.newInstance(presentation)
            }
            PLYTransitionType.DRAWER -> {
                PLYFlowDrawerFragment.newInstance(presentation, transition)
            }
            PLYTransitionType.POPIN -> {
                PLYFlowDialogFragment.newInstance(presentation, transition)
            }
            else -> {
                PLYFlowBasicFragment.newInstance(presentation)
            }
        }

        val transaction = childFragmentManager.beginTransaction()
            .setTransitionAnimation(transitionType, fromDrawer)

        if (addToBackStack) {
            val stepId = presentation.flow?.stepId ?: System.currentTimeMillis()
            transaction.addToBackStack("step_$stepId")
        }

        transaction.add(fragmentContainerId, fragment)
            .commit()
    }

    // -------------------------------------------------------------------------
    // Pre-loading (keyed by step id + flow action id)
    // -------------------------------------------------------------------------

    /**
     * Pre-load the current step's next-step destinations so they can be displayed instantly
     * via [PresentationRegistry.resolveByStep] on transition. Only unconditional open_flow_step
     * actions trigger prefetches.
     */
    private suspend fun prefetchNextSteps(presentation: PLYPresentationBase.Loaded) {
        try {
            for (action in presentation.actions) {
                if (action.type != ActionType.open_flow_step) continue
                if (action.conditional) continue

                // Carries the current step's close and back button settings and the current step
                // itself as previousPresentation, so the prefetched step is built like one
                // requested by onNextStepRequest.
                val nextRequest = PLYPresentationRequest(
                    displayCloseButton = presentation.displayCloseButton,
                    displayBackButton = presentation.displayBackButton,
                    flow = presentation.flow,
                    flowActionId = action.actionId,
                    previousPresentation = presentation,
                )
                // The outcome is registered as returned, whatever it holds.
                PLYPresentationManager.getPresentation(nextRequest, PLYPresentationDisplayMode.DEFAULT).let { outcome ->
                    val flowId = presentation.flow?.id
                    val stepId = presentation.flow?.stepId
                    val version = presentation.flow?.version
                    // Nothing is registered when any of the three flow fields is missing, because
                    // no complete key can be built.
                    if (flowId != null && stepId != null && version != null) {
                        val stepKey = StepActionKey(
                            flowId = flowId,
                            stepId = stepId,
                            flowActionId = action.actionId,
                            version = version
                        )
                        PresentationRegistry.registerStep(stepKey, outcome)
                    }
                }
            }
        } catch (e: Throwable) {
            PLYLogger.e("Error while prefetching flow next steps:", e)
        }
    }

    // -------------------------------------------------------------------------
    // PLYFlowListener
    // -------------------------------------------------------------------------

    override suspend fun onPresentationRequest(context: Context, request: PLYPresentationRequest?): PLYPresentationView {
        // A null request is replaced by a default one; its contentId is written to the store
        // manager before the presentation is configured.
        val nonNullRequest = request ?: PLYPresentationRequest()
        PLYStoreManager.contentId = nonNullRequest.contentId
        PLYPresentationManager.configureNewPresentation(nonNullRequest, true, null)
        return PLYPresentationView(
            context,
            bundleOf("request" to nonNullRequest, "displayMode" to "DEFAULT")
        )
    }

    override fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        // Returns early when this fragment is not active in its host. When deferIfStateSaved
        // returns true, this call is handed to it as a lambda that calls the method again, and
        // nothing more happens now.
        if (!isActiveInHost()) return
        if (deferIfStateSaved { onNextStepRequest(actionId, isConditional, transition) }) return

        PLYFlowManager.fromActionId = actionId
        val loaded = PLYFlowManager.queue.lastOrNull()

        // Button settings come from the last queued step and default to true when the queue is
        // empty; the flow itself comes from PLYFlowManager.runningFlow.
        val request = PLYPresentationRequest(
            displayCloseButton = loaded?.displayCloseButton ?: true,
            displayBackButton = loaded?.displayBackButton ?: true,
            backgroundColor = transition?.backgroundColors?.color(),
            flow = PLYFlowManager.runningFlow,
            flowActionId = actionId,
            isConditionalFlowAction = isConditional,
            previousPresentation = loaded,
        )

        // Uses the default addToBackStack = true, so each later step becomes a back-stack entry.
        showStep(request, transition)
    }

    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        // Ownership can switch on here even when the fragment started without a flow, but it is
        // never switched off.
        if (presentation.flow != null) ownsFlowSession = true
        // Prefetching runs in lifecycleScope, so it is cancelled if this fragment is destroyed.
        lifecycleScope.launch {
            prefetchNextSteps(presentation)
        }
    }

    override fun onCloseRequested(all: Boolean) {
        if (!isActiveInHost()) return
        if (deferIfStateSaved { onCloseRequested(all) }) return

        if (!all) {
            handleBackPressed()
        } else {
            // popBackStack is asynchronous, so the loop queues one pop for each entry counted now;
            // this fragment is then popped from its parent.
            for (i in 0 until childFragmentManager.backStackEntryCount) {
                childFragmentManager.popBackStack()
            }
            parentFragmentManager.popBackStack()
            // Closing all passes ownership to stop, just as the last back press does.
            PLYFlowManager.stop(ownsFlowSession)
            if (activity is PLYFlowActivity) {
                activity?.supportFinishAfterTransition()
            }
        }
    }

    override fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded) {
        // The target is the top child. When that child has pushed steps, the target is instead the
        // pushed step's fragment inside it; without either, the method returns.
        var targetView = childFragmentManager.fragments.lastOrNull() ?: return
        val topContainer = targetView as? PLYPushableContainer
        if (topContainer != null && topContainer.pushedStepCount > 0) {
            targetView = targetView.childFragmentManager.fragments.lastOrNull() ?: return
        }
        // The view with containerViewId is used, or the target's root view when no such view
        // exists. It is emptied before the custom content is added, and the method returns if
        // neither view is found.
        val container = (targetView.view?.findViewById<ViewGroup>(containerViewId) ?: targetView.view as? ViewGroup)?.apply {
            removeAllViews()
        } ?: return

        when (customScreen) {
            is PLYCustomScreen.View -> {
                container.addView(customScreen.view)
            }
            is PLYCustomScreen.Fragment -> {
                val fragment = customScreen.fragment
                val transaction = targetView.childFragmentManager.beginTransaction()
                transaction.replace(container.id, fragment)
                transaction.commit()
            }
            else -> {
                PLYLogger.w("No custom screen provided")
            }
        }
        // Runs even when no custom screen was provided, so the step is still reported as displayed
        // and recorded in the flow manager.
        Fenteno.clientPresentationDisplayed(presentation)
        PLYFlowManager.update(presentation)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        childFragmentManager.clearFragmentResultListener("flow_next_step")
        // Only a flow that came with the initial presentation is reported removed.
        initialPresentation?.flow?.let { PLYFlowManager.flowRemoved(it) }
    }

    /**
     * Unwinds one level per press. A pushed step inside the top container goes first, then a child
     * back-stack entry, and only then the flow itself. When popLastStep returns false, the flow is
     * stopped before the pop.
     */
    private fun handleBackPressed() {
        if (!isActiveInHost()) return
        val topFragment = childFragmentManager.fragments.lastOrNull()
        // A step pushed inside the top container is popped first
        if (topFragment is PLYPushableContainer && topFragment.pushedStepCount > 0) {
            if (!PLYFlowManager.popLastStep()) {
                PLYFlowManager.stop(ownsFlowSession)
            }
            topFragment.popPushedStep()
            return
        }
        if (childFragmentManager.backStackEntryCount > 0) {
            if (!PLYFlowManager.popLastStep()) {
                PLYFlowManager.stop(ownsFlowSession)
            }
            childFragmentManager.popBackStack()
            return
        }
        // Nothing is left to pop inside, so the fragment removes itself from its parent, stops the
        // flow and, inside PLYFlowActivity, finishes the activity.
        parentFragmentManager.popBackStack()
        PLYFlowManager.stop(ownsFlowSession)
        if (activity is PLYFlowActivity) {
            requireActivity().supportFinishAfterTransition()
        }
    }

    /**
     * The button is attached only when the debug feature is enabled and the flow is either a
     * preview or in debug mode. Toggling debug mode calls this method again to attach or detach
     * the button; nothing happens before a view exists.
     */
    private fun syncDebugButtonOverlay() {
        val debugEnabled = PLYManager.configuration.presentationDebugFeatureEnabled
        val isPreviewed = initialPresentation?.preview == true
        val overlayHost = view as? ViewGroup ?: return
        overlayHost.attachOrDetachDebugButton(
            shouldAttach = debugEnabled && (isPreviewed || PLYSessionManager.debugModeEnabled),
            isDebugModeEnabled = PLYSessionManager.debugModeEnabled,
            dataProvider = {
                val journeyStep = PLYFlowManager.queue.lastOrNull()
                DebugData(
                    sdkVersion = Fenteno.sdkVersion,
                    userId = PLYManager.storage.vendorUserId,
                    anonymousId = Fenteno.anonymousUserId,
                    // Prefer the last flow step in the queue; fall back to the last displayed presentation.
                    presentation = journeyStep ?: PLYSessionManager.lastDisplayedPresentation
                )
            },
            onDebugModeChanged = { checked ->
                Fenteno.setDebugMode(checked)
                syncDebugButtonOverlay()
            }
        )
    }

    /**
     * The container id and ownership saved here are read back in onCreateView and onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Marks that state was saved, so a destroy before the next onStart does not tear down the
        // flow.
        wasStateSaved = true
        outState.putInt("ply_flow_fragment_container_id", fragmentContainerId)
        outState.putBoolean("ply_flow_owns_flow_session", ownsFlowSession)
        PLYFlowManager.saveState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // For example, on a rotation the configuration is changing, so the recreated fragment
        // keeps the flow running.
        val isConfigChange = activity?.isChangingConfigurations == true
        if (isConfigChange || wasStateSaved) return
        // Only clear flow listener if it is still this fragment
        if (PLYPresentationViewController.getFlowListener() === this) {
            PLYPresentationViewController.setFlowListener(null)
            // Cancel any pending deferred presentation load
            PLYFlowManager.cancelPresentationDeferred()
            PLYFlowManager.closeRequestedCallback = null
            // Before stopping, the flow is marked running whenever a close callback is registered.
            if (PLYFlowManager.closeCallback != null) {
                PLYFlowManager.isRunning = true
            }
            PLYFlowManager.stop(ownsFlowSession)
        }
    }
}
