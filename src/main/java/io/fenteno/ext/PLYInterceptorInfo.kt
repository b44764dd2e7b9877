package io.fenteno.ext

import android.app.Activity
import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Information passed along with an interceptor event.
 */
data class PLYInterceptorInfo(
    /** The activity from which the event was triggered. */
    val activity: Activity? = null,
    /** The content id associated with the interceptor event. */
    val contentId: String? = null,
    /** The loaded presentation when the interceptor was triggered. */
    val presentation: PLYPresentationBase.Loaded? = null,
)
