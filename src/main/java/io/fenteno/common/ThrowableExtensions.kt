/*
 * Passes a PLYError through unchanged and wraps any other Throwable in PLYError.Unknown.
 */
package io.fenteno.common

import io.fenteno.models.PLYError

internal fun Throwable.toPLYError(): PLYError =
    this as? PLYError ?: PLYError.Unknown(IllegalStateException(this.message, this))
