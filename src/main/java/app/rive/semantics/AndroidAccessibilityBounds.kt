/*
 * Holds an integer rectangle given by its four edges.
 */
package app.rive.semantics

data class AndroidAccessibilityBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
