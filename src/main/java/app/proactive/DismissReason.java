/*
 * Fixed set of dismissal causes, ending with an UNKNOWN fallback.
 */
package app.proactive;

public enum DismissReason {
    AUTO_DISMISS,
    CROSS_BUTTON,
    OUTSIDE_CLICK,
    VIEW_CLICK,
    SWIPE_DISMISS,
    NAVIGATE,
    UNKNOWN
}
