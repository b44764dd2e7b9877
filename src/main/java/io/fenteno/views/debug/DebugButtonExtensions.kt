/*
 * Adds or removes a draggable debug button and its trash bin as children of this view group. An
 * existing button found among the children is reused instead of adding another one.
 */
@file:JvmName("DebugFabButtonKt")

package io.fenteno.views.debug

import android.view.ViewGroup
import androidx.core.view.children

fun ViewGroup.attachOrDetachDebugButton(
    shouldAttach: Boolean,
    isDebugModeEnabled: Boolean,
    dataProvider: () -> DebugData,
    onDebugModeChanged: (Boolean) -> Unit
) {
    val existingButton = children.find { it is DebugFabButton } as? DebugFabButton
    val existingTrash = children.find { it is DebugTrashBin }

    if (shouldAttach) {
        if (existingButton == null) {
            val trashBin = DebugTrashBin(context)
            val fabButton = DebugFabButton(
                context,
                trashBin,
                dataProvider,
                isDebugModeEnabled,
                onDebugModeChanged
            )

            // The bin is added first and the button is raised to the front, so the button stays
            // drawn above the bin while it is dragged over it.
            addView(trashBin)
            addView(fabButton)
            fabButton.bringToFront()
        } else {
            // An existing button keeps the provider and callback it was built with, and only its
            // flag is refreshed.
            existingButton.updateDebugState(isDebugModeEnabled)
        }
    } else {
        if (existingButton != null) removeView(existingButton)
        if (existingTrash != null) removeView(existingTrash)
    }
}
