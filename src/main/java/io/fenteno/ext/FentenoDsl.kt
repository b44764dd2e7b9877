package io.fenteno.ext

/**
 * DSL scope marker for Fenteno Kotlin DSL builder.
 *
 * This annotation prevents accidental nesting of DSL scopes and improves code readability.
 * It ensures that receiver scopes don't leak across different builder instances.
 */
@DslMarker
public annotation class FentenoDsl
