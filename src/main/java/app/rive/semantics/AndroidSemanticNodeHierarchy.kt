/*
 * Copies a projected semantic hierarchy onto an accessibility node by setting its parent and
 * children to their virtual ids from the registry.
 */
package app.rive.semantics

import android.view.View

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal fun AccessibilityNodeInfoCompat.applySemanticNodeHierarchy(
    host: View,
    riveNodeId: Int,
    hierarchy: ProjectedSemanticHierarchy,
    registry: AndroidVirtualNodeIdRegistry,
): Boolean {
    if (!hierarchy.contains(riveNodeId) || registry.virtualIdForRiveNode(riveNodeId) == null) return false

    // Every id is resolved before setParent or addChild runs, so a missing parent or child id
    // returns false and leaves the node unchanged.
    val parentVirtualId =
        hierarchy.parentOf(riveNodeId)?.let { parentId ->
            registry.virtualIdForRiveNode(parentId) ?: return false
        }
    val childVirtualIds =
        hierarchy.childrenOf(riveNodeId).map { childId ->
            registry.virtualIdForRiveNode(childId) ?: return false
        }

    parentVirtualId?.let { parentId -> setParent(host, parentId) }
    childVirtualIds.forEach { childId -> addChild(host, childId) }
    return true
}
