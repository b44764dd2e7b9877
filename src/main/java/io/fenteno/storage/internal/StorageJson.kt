package io.fenteno.storage.internal

import bf.b_2
import bf.x_2

/**
 * Shared [b_2] instance used for the storage files.
 */
public object StorageJson {
    /**
     * Every storage file reads and writes with this single configuration, so changing a flag
     * affects existing files on disk.
     */
    public val json: b_2 = x_2.b {
        g(true)
        f(true)
        c(true)
        e(false)
        d(true)
        i(false)
    }
}
