/*
 * Pairs a string key with a CampaignConfig in one holder whose two fields never change.
 */
package app.proactive;

public class CampaignEntry {
    public final String key;
    public final app.proactive.CampaignConfig campaign;
    public CampaignEntry(String key, app.proactive.CampaignConfig campaign) {
        this.key = key;
        this.campaign = campaign;
    }
}
