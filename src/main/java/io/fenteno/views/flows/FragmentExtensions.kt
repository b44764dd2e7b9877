package io.fenteno.views.flows

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * True only while attached, not being removed and not detached; callers use it to skip work on a
 * fragment that is leaving its host.
 */
internal fun Fragment.isActiveInHost(): Boolean =
    isAdded && !isRemoving && !isDetached

/**
 * When the fragment state is already saved, runs [retry] on the next resume instead.
 * @return true if [retry] was deferred.
 */
internal fun Fragment.deferIfStateSaved(retry: () -> Unit): Boolean {
    // Returns false without registering anything, so the caller must run the work itself right
    // away.
    if (!isStateSaved) return false

    val observer = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            owner.lifecycle.removeObserver(this)
            retry()
        }
    }
    // The observer is registered only when state is already saved; each call registers a new
    // observer.
    lifecycle.addObserver(observer)
    return true
}
