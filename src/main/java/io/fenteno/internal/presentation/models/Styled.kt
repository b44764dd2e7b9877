/*
 * Picks a component's style from an optional map keyed by state value, falling back to the normal
 * entry, then DefaultStyle.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.ext.ComponentState
import kotlinx.serialization.Serializable

@Serializable
abstract class Styled {

    private var styles: Map<String, Style>? = null

    var state: ComponentState = ComponentState.normal

    open fun defaultStyle(): Style {
        return styles?.get(ComponentState.normal.value) ?: DefaultStyle()
    }

    open fun style(): Style {
        // Missing states fall back to defaultStyle, which subclasses may override.
        return styles?.get(state.value) ?: defaultStyle()
    }

    fun hasState(state: ComponentState): Boolean {
        return styles?.get(state.value) != null
    }
}
