/*
 * Gives stack subtypes a nullable gap and distribution, writable only within this class.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

@Serializable
sealed class Stack : ParentComponent() {
    var gap: Float? = null
        private set
    var distribution: String? = null
        private set
}
