package io.fenteno.ext

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle

import io.fenteno.billing.redemption.redeemFromDeeplink
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationViewController

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Routes the SDK's deeplinks, `<scheme>://ply/<action>/…`:
 * - `redeem?token=<token>&auid=<anonymous user id>` starts a web redemption;
 * - `trigger_event/<name>?campaignIds=<a,b>` and `trigger_custom_event/<name>?campaignIds=` (built
 *   by the campaigns) fetch and display the presentation of that event.
 */
internal object PLYDeeplinkManager {

    private const val HOST = "ply"
    private const val REDEEM = "redeem"
    private const val TRIGGER_EVENT = "trigger_event"
    private const val TRIGGER_CUSTOM_EVENT = "trigger_custom_event"

    /**
     * Handles [uri] when it is an SDK deeplink. [activity] hosts what the deeplink shows;
     * [extras] are the properties of a custom trigger event.
     * @return true when the deeplink was recognised and handled.
     */
    fun handle(uri: Uri, activity: Activity?, extras: Map<String, Any?>?): Boolean {
        // Any other host is left to the app and reported as not handled.
        if (uri.host != HOST) return false
        // Deeplinks that come from outside the app (with a scheme) follow the app's setting.
        if (!uri.scheme.isNullOrEmpty() && !Fenteno.allowDeeplink) {
            PLYLogger.internalLog("[Deeplink] deeplink handling is disallowed; ignoring $uri.", level = LogLevel.INFO)
            return false
        }
        val segments = uri.pathSegments
        return when (segments.firstOrNull()) {
            REDEEM -> redeem(uri, activity)
            TRIGGER_EVENT -> triggerEvent(segments.getOrNull(1), uri, activity, isCustomEvent = false, extras = null)
            TRIGGER_CUSTOM_EVENT -> triggerEvent(segments.getOrNull(1), uri, activity, isCustomEvent = true, extras = extras)
            else -> false
        }
    }

    /** The application whose activities [followActivities] follows. */
    private var followed: Application? = null

    /**
     * From the start on, an SDK deeplink that opens one of the app's activities goes through
     * [handle] as [Fenteno.Builder.handleDeeplink]'s does, while [Fenteno.automaticDeeplinkHandling]
     * is on.
     */
    fun followActivities(context: Context) {
        // Without an Application as the application context, activities are not followed.
        val application = context.applicationContext as? Application ?: return
        // Registers the callbacks once per application, so a repeated call cannot handle each
        // deeplink twice.
        if (followed === application) return
        followed = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                val uri = activity.intent?.data ?: return
                // A non-null saved state means the activity is being recreated with the same
                // intent, whose deeplink was already handled.
                if (savedInstanceState == null && Fenteno.automaticDeeplinkHandling) handle(uri, activity, null)
            }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun redeem(uri: Uri, activity: Activity?): Boolean {
        val token = uri.getQueryParameter("token")
        // A missing or blank token leaves the uri unhandled.
        if (token.isNullOrBlank()) {
            PLYLogger.internalLog("[Redemption] redeem deeplink without a token; ignoring it.", level = LogLevel.WARN)
            return false
        }
        redeemFromDeeplink(token, uri.getQueryParameter("auid"), activity)
        return true
    }

    private fun triggerEvent(
        name: String?,
        uri: Uri,
        activity: Activity?,
        isCustomEvent: Boolean,
        extras: Map<String, Any?>?,
    ): Boolean {
        // A trigger deeplink without an event-name segment is not handled.
        if (name.isNullOrEmpty()) return false
        // Example: campaignIds=a,,b, yields [a, b]; a missing parameter yields an empty list.
        val campaignIds = uri.getQueryParameter("campaignIds")
            ?.split(",")
            ?.filter { it.isNotBlank() }
            .orEmpty()
        // Extras with null values are dropped. Non-custom events always pass null extras, so they
        // carry no properties.
        val request = PLYPresentationRequest(
            eventId = name,
            campaignIds = campaignIds,
            isCustomEvent = isCustomEvent,
            customEventProperties = extras?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap(),
        )
        // Fetching and displaying run in the background. True means the deeplink was accepted, not
        // that a presentation was shown.
        fentenoScope.launch {
            try {
                val presentation = Fenteno.fetchAsyncPresentationInternal(request)
                // When no activity was passed, falls back to the current activity and then to the
                // SDK's context.
                val host = activity ?: PLYPresentationViewController.currentActivity
                presentation.display(host ?: PLYManager.requireContext())
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                PLYLogger.e("Error displaying the presentation of event $name", t)
            }
        }
        return true
    }
}

/**
 * Keeps [auid] (handed over by a redeem deeplink) as the anonymous user id when none is stored yet.
 */
internal fun adoptAnonymousUserIdIfUnset(auid: String?) {
    // A null or blank auid never changes the stored id.
    if (auid.isNullOrBlank()) return
    val storage = PLYManager.storage
    // An anonymous id that is already stored is never overwritten.
    if (storage.anonymousUserId == null) {
        storage.anonymousUserId = auid
    }
}
