package io.fenteno.telemetry.crash

/**
 * Framework / runtime package prefixes used to decide whether a stack frame
 * belongs to app code or to the platform.
 */
internal object FramePrefixes {

    private val FRAMEWORK_PREFIXES: List<String> = listOf(
        "android.",
        "androidx.",
        "java.",
        "javax.",
        "kotlin.",
        "kotlinx.",
        "dalvik.",
        "libcore.",
        "sun.",
        "com.android.",
    )

    /** True when [className] starts with a known framework/runtime prefix. */
    fun isFrameworkFrame(className: String): Boolean {
        if (FRAMEWORK_PREFIXES.isEmpty()) return false
        // Matching is a plain prefix test, so "javax." is covered only by its own entry and not by
        // "java.", and any class under "kotlin." counts as framework.
        for (prefix in FRAMEWORK_PREFIXES) {
            if (className.startsWith(prefix)) return true
        }
        return false
    }
}
