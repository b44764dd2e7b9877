/*
 * Gives each action a string label and a flag for whether it is handled in the app.
 */
package app.proactive;

public enum ProactiveAction {
    DISMISS("dismiss", false),
    CHAT("chat", true),
    FAQS("faqs", true),
    FAQ_SECTION("faqSection", true),
    SINGLE_FAQ("singleFaq", true),
    DEEPLINK("deeplink", false),
    UNKNOWN("unknown", true),
    OPEN_APP("openApp",false);
    public final String label;
    public final boolean handledInApp;
    ProactiveAction(String label, boolean inApp) {
        this.label = label;
        this.handledInApp = inApp;
    }
    // Parse from string safely
    public static ProactiveAction fromLabel(String label) {
        // Labels are compared without regard to case, so "FAQSECTION" gives FAQ_SECTION. A null or
        // unmatched label falls back to CHAT, not UNKNOWN.
        for (ProactiveAction action : ProactiveAction.values()) {
            if (action.label.equalsIgnoreCase(label)) return action;
        }
        return CHAT; // default
    }
}
