package io.fenteno.ext

/**
 * Receives the SDK's log messages once added with [PLYLogger.addLogger].
 */
public open class PLYLogging {
    /**
     * Does nothing by default, so a subclass overrides only what it needs.
     */
    public open fun messageLogged(message: PLYMessage) {}
}
