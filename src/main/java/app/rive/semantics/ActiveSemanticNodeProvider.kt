/*
 * Wraps another accessibility node provider and forwards queries and actions only when they target
 * the host view or a virtual node the caller reports as active. Otherwise it returns null, false,
 * or does nothing. Every gated call first runs the synchronization callback, so the activity
 * checks see current state. When an accessibility-focus action succeeds and changes the focused
 * id, the change is reported through the focus-change callback.
 */
package app.rive.semantics

import android.os.Bundle

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat

internal class ActiveSemanticNodeProvider(
    private val delegate: AccessibilityNodeProviderCompat,
    private val isActiveVirtualNode: (Int) -> Boolean,
    private val accessibilityFocusedVirtualNodeId: () -> Int,
    private val inputFocusedVirtualNodeId: () -> Int,
    private val synchronizeBeforeQuery: () -> Unit,
    private val onAccessibilityFocusChanged: (oldVirtualId: Int, newVirtualId: Int) -> Unit,
) : AccessibilityNodeProviderCompat() {
    /**
     * The sync runs before the check, so a node that has just become inactive is refused; the host
     * view id always passes.
     */
    private fun isQueryable(virtualViewId: Int): Boolean {
        synchronizeBeforeQuery()
        return virtualViewId == AccessibilityNodeProviderCompat.HOST_VIEW_ID || isActiveVirtualNode(virtualViewId)
    }

    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? =
        if (isQueryable(virtualViewId)) delegate.createAccessibilityNodeInfo(virtualViewId) else null

    override fun findAccessibilityNodeInfosByText(
        text: String,
        virtualViewId: Int,
    ): MutableList<AccessibilityNodeInfoCompat>? =
        if (isQueryable(virtualViewId)) {
            delegate.findAccessibilityNodeInfosByText(text, virtualViewId)
        } else {
            null
        }

    override fun findFocus(focus: Int): AccessibilityNodeInfoCompat? {
        synchronizeBeforeQuery()

        // Int.MIN_VALUE means no node currently holds the focus
        val active =
            when (focus) {
                AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY -> {
                    val nodeId = accessibilityFocusedVirtualNodeId()
                    // An empty focus still reaches the delegate, which decides what to return; a
                    // focused id that is no longer active yields null instead.
                    nodeId == Int.MIN_VALUE || isActiveVirtualNode(nodeId)
                }

                AccessibilityNodeInfoCompat.FOCUS_INPUT -> {
                    val nodeId = inputFocusedVirtualNodeId()
                    nodeId == Int.MIN_VALUE || isActiveVirtualNode(nodeId)
                }

                else -> true
            }

        return if (active) delegate.findFocus(focus) else null
    }

    override fun performAction(
        virtualViewId: Int,
        action: Int,
        arguments: Bundle?,
    ): Boolean {
        if (!isQueryable(virtualViewId)) return false
        // Focus is read before and after the delegate call. For example, moving accessibility
        // focus from node 3 to node 5 reports (3, 5), while focusing node 5 again reports nothing.
        val previousFocus = accessibilityFocusedVirtualNodeId()
        val performed = delegate.performAction(virtualViewId, action, arguments)
        val currentFocus = accessibilityFocusedVirtualNodeId()
        if (performed && previousFocus != currentFocus && isAccessibilityFocusAction(action)) {
            onAccessibilityFocusChanged(previousFocus, currentFocus)
        }
        return performed
    }

    override fun addExtraDataToAccessibilityNodeInfo(
        virtualViewId: Int,
        info: AccessibilityNodeInfoCompat,
        extraDataKey: String,
        arguments: Bundle?,
    ) {
        if (isQueryable(virtualViewId)) {
            delegate.addExtraDataToAccessibilityNodeInfo(virtualViewId, info, extraDataKey, arguments)
        }
    }

    /**
     * Only these two actions can trigger the focus-change callback; other actions that move focus
     * do not.
     */
    private fun isAccessibilityFocusAction(focusAction: Int): Boolean =
        focusAction == AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS ||
            focusAction == AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS
}
