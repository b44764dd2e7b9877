package io.fenteno.ext.presentation

import io.fenteno.common.ExcludeGenerated

/**
 * Display intent for a presentation.
 */
@ExcludeGenerated
enum class PLYPresentationDisplayMode { DEFAULT, PREVIEW }
