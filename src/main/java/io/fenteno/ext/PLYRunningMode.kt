package io.fenteno.ext

/**
 * How the SDK takes part in purchases: Observer leaves transactions to the app, Full processes and
 * validates them itself.
 */
enum class PLYRunningMode {
    /**
     * Any mode added later returns false from checkCanValidateTransaction, since only Full returns
     * true.
     */
    Observer,
    Full;

    /**
     * True only in Full mode, the one mode in which the SDK validates transactions itself.
     */
    fun checkCanValidateTransaction(): Boolean = this == Full
}
