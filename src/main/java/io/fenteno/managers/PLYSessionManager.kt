package io.fenteno.managers

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.PLYDynamicBuiltInAttributeResult
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.views.presentation.PLYPresentationViewController
import java.util.UUID

/**
 * State of the current app session: whether the SDK start succeeded, the session id and count,
 * debug mode, and whether the app is in the foreground. When the app comes to the foreground
 * while a start waits for it, the start is resumed.
 */
internal object PLYSessionManager : DefaultLifecycleObserver {

    /** True once a start has run to its end; reset when a start fails. */
    @Volatile
    var sdkStarted: Boolean = false

    /** Duration of the last successful start, in milliseconds. */
    @Volatile
    var sdkStartDuration: Long? = null

    /** Message of the error that stopped the last start. */
    @Volatile
    var sdkStartError: String? = null

    /** Id of the current session; null until the first session starts. */
    @Volatile
    var sessionId: UUID? = null
        private set

    /** Whether debug mode is on (debug overlay, internal logs in logcat). */
    @Volatile
    var debugModeEnabled: Boolean = false

    /**
     * The presentation on which the user last tapped a purchase, restore or web checkout action;
     * the purchase events and receipts name it. Cleared once that purchase ends.
     */
    @Volatile
    var lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null
        private set

    /** The presentation shown last, by the SDK or as the app's own screen. */
    @Volatile
    var lastDisplayedPresentation: PLYPresentationBase.Loaded? = null

    /** Keeps the presentation shown now as the one of the purchase action being tapped. */
    fun updateLastPurchasedActionPresentation() {
        // Becomes null when no presentation view controller is current, which clears any
        // presentation kept earlier.
        lastPurchasedActionPresentation = PLYPresentationViewController.current?.loadedPresentation
    }

    fun clearLastPurchasedActionPresentation() {
        lastPurchasedActionPresentation = null
    }

    /** Number of app sessions started on this installation, this one included. */
    val numberOfAppSessions: Int
        get() = PLYManager.storage.numberOfAppSessions

    /**
     * Whether the app is at least started (visible). Needs the process lifecycle, which the
     * manifest's startup provider initialises.
     */
    fun isApplicationVisible(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Starts a new session: a new id, one more session counted.
     */
    fun startNewSession() {
        sessionId = UUID.randomUUID()
        // Read from and written back to storage rather than counted here; clearForPrivacy resets
        // the same value to zero.
        PLYManager.storage.numberOfAppSessions = PLYManager.storage.numberOfAppSessions + 1
        PLYLogger.internalLog("New session started: $sessionId")
    }

    /**
     * Forgets the session data tied to the restricted [attributes]: the session count, which
     * stands for the app session attributes.
     */
    fun clearForPrivacy(attributes: List<BuiltInAttribute>) {
        // Restricting either app session attribute resets the count, since both attributes come
        // from it.
        if (BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT in attributes ||
            BuiltInAttribute.Consent.LAST_APP_SESSION_AT in attributes
        ) {
            PLYManager.storage.numberOfAppSessions = 0
        }
        if (BuiltInAttribute.Consent.DYNAMIC_ATTRIBUTES in attributes) {
            // Takes the same lock as every other access to the map.
            synchronized(dynamicBuiltIns) { dynamicBuiltIns.clear() }
        }
    }

    /** Most dynamic built-in attributes kept at once. */
    private const val MAX_DYNAMIC_BUILT_IN_ATTRIBUTES = 50

    /** Built-in attributes handed over by the backend (a redemption's purchase context), by key. */
    private val dynamicBuiltIns = mutableMapOf<String, PLYUserAttributeValue>()

    /** The dynamic built-in attributes as they are now; sent with receipts. */
    val dynamicBuiltInAttributes: Map<String, PLYUserAttributeValue>
        get() = synchronized(dynamicBuiltIns) { dynamicBuiltIns.toMap() }

    /** Keeps [value] as the dynamic built-in attribute [key] for this session, unless consent or the limit stops it. */
    fun setDynamicBuiltInAttribute(key: String, value: PLYUserAttributeValue): PLYDynamicBuiltInAttributeResult {
        // Checked before consent, so a blank key reports SKIPPED_INVALID_KEY even when dynamic
        // attributes are refused.
        if (key.isBlank()) return PLYDynamicBuiltInAttributeResult.SKIPPED_INVALID_KEY
        if (PLYManager.privacyManager.isAttributedDisabled(BuiltInAttribute.Consent.DYNAMIC_ATTRIBUTES)) {
            return PLYDynamicBuiltInAttributeResult.SKIPPED_PRIVACY
        }
        return synchronized(dynamicBuiltIns) {
            // Replacing a key already kept is allowed at the limit; only a new key is refused once
            // 50 are kept. The check and the insert run under one lock, so two callers cannot both
            // pass the size check.
            if (key !in dynamicBuiltIns && dynamicBuiltIns.size >= MAX_DYNAMIC_BUILT_IN_ATTRIBUTES) {
                PLYDynamicBuiltInAttributeResult.SKIPPED_LIMIT_REACHED
            } else {
                dynamicBuiltIns[key] = value
                PLYDynamicBuiltInAttributeResult.STORED
            }
        }
    }

    /** The app came to the foreground: runs a start that was waiting for it. */
    override fun onStart(owner: LifecycleOwner) {
        val configurationManager = PLYManager.configurationManager
        // Only a start that was deferred is resumed; otherwise coming to the foreground does
        // nothing here.
        if (configurationManager.waitingToConfigure) {
            configurationManager.startConfiguration()
        }
    }
}
