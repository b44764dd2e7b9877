package io.fenteno.ext.presentation

/**
 * Top-level convenience alias for the presentation-flow entry point.
 *
 * Writing
 * ```
 * val presentation = PLYPresentation { ... }
 * ```
 * is equivalent to calling `PLYPresentationBase { ... }`. The alias
 * does not enqueue any work; it simply forwards to the builder DSL.
 */
fun PLYPresentation(
    block: PLYPresentationBase.Builder.() -> Unit,
): PLYPresentationBase.Prepared = PLYPresentationBase(block)
