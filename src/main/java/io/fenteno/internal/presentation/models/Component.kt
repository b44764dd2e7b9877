/*
 * Base for serializable UI components. It merges the single action with the action list and adds
 * close_all to a lone purchase or restore action in Full running mode. It also collects actions
 * from nested child components and checks a selection against the options chosen.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.Fenteno
import kotlinx.serialization.Serializable

@Serializable
sealed class Component : Styled() {
    val type: String = ""
    val focusable: Boolean? = null
    val selected: SelectOption? = null
    private val action: Action? = null
    val actions: List<Action>? = null
        get() = field ?: listOfNotNull(action)
    val tileSelectedActions: List<Action> = emptyList()
    val expandToFill: Boolean? = null
    private val safeAreaTop: Boolean = false
    private val safeAreaBottom: Boolean = false

    private val actionTypes: List<ActionType>
        get() = actions?.mapNotNull { it.type } ?: emptyList()

    open fun hasHeight(): Boolean {
        return style().height != null || style().size != null || style().thickness != null
    }

    open fun hasWidth(): Boolean {
        return style().width != null
    }

    // Bit mask: 1 for top, 2 for bottom
    fun safeAreas(): Int {
        var safeAreaMask = 0
        if (safeAreaTop) safeAreaMask = safeAreaMask or 1
        // With both flags set, 1 or 2 gives 3.
        if (safeAreaBottom) safeAreaMask = safeAreaMask or 2
        return safeAreaMask
    }

    fun actions(): List<Action> {
        val allActions = actions ?: emptyList<Action>()
        // A list that is present but empty also falls back to the single action.
        val actions = allActions.ifEmpty {
            listOfNotNull(action)
        }

        // buy and restore button should always have a close_all action if running mode is full
        return if (actions.size == 1 && actions.first().type in listOf(ActionType.purchase, ActionType.restore) && Fenteno.getRunningMode() == PLYRunningMode.Full) {
            actions.plus(Action(type = ActionType.close_all))
        } else {
            actions
        }
    }

    fun allActions(): List<Action> {
        val actions = mutableListOf<Action>()

        actions.addAll(this.actions ?: listOf())

        // Recursing through ParentComponent children puts each child's actions after this
        // component's own, depth first.
        if (this is ParentComponent) {
            this.components().forEach{
                val childActions = it.allActions()
                actions.addAll(childActions)
            }
        }
        return actions
    }

    fun hasAction(vararg actions: ActionType): Boolean {
        return actionTypes.intersect(actions.toSet()).isNotEmpty()
    }

    fun hasMainAction(vararg actions: ActionType): Boolean {
        // Only the last action counts as the main one, so no actions gives false.
        return actions.any { it == actionTypes.lastOrNull() }
    }

    fun hasOptionsSelected(selectId: String, options: List<String>): Boolean {
        return selected?.let { select ->
            val minReached = !select.default && select.options.isEmpty() && options.size >= select.min
            val optionsSelected = select.options.any { option -> options.contains(option)}
            // A default selection still matches while fewer than min options are chosen.
            val defaultNotValidated = select.default && options.size < select.min

            select.id == selectId && (minReached || optionsSelected || defaultNotValidated)
        } ?: false
    }
}
