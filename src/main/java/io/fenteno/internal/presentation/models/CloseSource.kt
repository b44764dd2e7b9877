/*
 * Separates a close started by the system from an SDK close that carries a reason and a closeAll
 * flag.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.ext.presentation.PLYCloseReason

internal sealed class CloseSource(val closeAll: Boolean = false) {
    object SYSTEM: CloseSource()
    class SDK(closeAll: Boolean, val closeReason: PLYCloseReason): CloseSource(closeAll)
}
