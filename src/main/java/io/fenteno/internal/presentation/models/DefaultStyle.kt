/*
 * A Style that overrides only the background and border colors.
 */
package io.fenteno.internal.presentation.models

internal class DefaultStyle : Style() {
    override val backgroundColor: String? = "#FFFFFF00"
    override val borderColor: String? = "#000000"
}
