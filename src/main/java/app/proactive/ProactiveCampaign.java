/*
 * Holds one campaign's content, targeting, limits and schedule in final fields. lastShownTime is
 * the only field that can change. isExpired compares expiresAt with the current wall-clock time.
 */
package app.proactive;

import org.json.JSONObject;

public class ProactiveCampaign {

    public final String campaignId;
    public final String title;
    public final String body;
    /**
     * Stored by reference, so the JSONObject can still be changed from outside even though the
     * field is final.
     */
    public final JSONObject payload;
    public final CampaignKind type;
    public final String label;
    public final int priority;
    public final boolean dismissible;
    public final String imageUrl;
    public final String deeplinkUrl;
    public final String sourceScreen;
    public final String locale;
    public final boolean enabled;
    public final long createdAt;
    public final long expiresAt;
    public final long scheduledAt;
    public final int maxImpressions;
    public final int displayCount;
    public final String variant;
    public final String subtitle;
    public final String hint;
    public final boolean sticky;
    /**
     * Starts at 0 and can be written directly or through setLastShownTime.
     */
    public long lastShownTime = 0;

    /**
     * The parameter order is not the field order. hint comes before subtitle, both Strings, and
     * maxImpressions before displayCount, both ints, so callers must follow this signature to
     * avoid silently swapping them.
     */
    public ProactiveCampaign(String campaignId, String title, String body, CampaignKind type, String label,
                             int priority, boolean dismissible, JSONObject payload, String imageUrl,
                             String deeplinkUrl, String sourceScreen, String locale, boolean enabled,
                             long createdAt, long expiresAt, long scheduledAt, String hint,
                             String subtitle, int maxImpressions, int displayCount, String variant, boolean sticky) {

        this.campaignId = campaignId;
        this.title = title;
        this.body = body;
        this.payload = payload;
        this.type = type;
        this.label = label;
        this.priority = priority;
        this.dismissible = dismissible;
        this.imageUrl = imageUrl;
        this.deeplinkUrl = deeplinkUrl;
        this.sourceScreen = sourceScreen;
        this.locale = locale;
        this.enabled = enabled;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.scheduledAt = scheduledAt;
        this.maxImpressions = maxImpressions;
        this.displayCount = displayCount;
        this.variant = variant;
        this.subtitle = subtitle;
        this.hint = hint;
        this.sticky = sticky;
    }

    /**
     * Only a time strictly earlier than now counts as expired, so an expiresAt equal to the
     * current millisecond is still live. A value of 0 is always in the past and reads as expired,
     * not as "no expiry".
     */
    public boolean isExpired() {
        return expiresAt < System.currentTimeMillis();
    }

    public void setLastShownTime(long lastShownTime) {
        this.lastShownTime = lastShownTime;
    }
}
