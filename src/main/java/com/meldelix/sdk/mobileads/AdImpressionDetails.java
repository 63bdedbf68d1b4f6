/*
 * Captures an immutable snapshot of one impression's identifiers and serializes it to JSON for
 * storage or reporting.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What was shown in one impression.
 */
public class AdImpressionDetails {
    public final String impressionId;
    public final String lineItemId;
    public final String creativeId;
    public final String network;
    public final String adGroupId;
    public final String vic;
    public final String surfaceName;

    public AdImpressionDetails(LineItem lineItem, String network, String adGroupId, String vic, String surfaceName) {
        // A null line item is allowed: the impression, line item and creative ids then stay null,
        // while the other four fields are still kept.
        this.impressionId = lineItem == null ? null : lineItem.getImpressionId();
        this.lineItemId = lineItem == null ? null : lineItem.getLineItemId();
        this.creativeId = lineItem == null ? null : lineItem.getCreativeId();
        this.network = network;
        this.adGroupId = adGroupId;
        this.vic = vic;
        this.surfaceName = surfaceName;
    }

    JSONObject toJson() throws JSONException {
        // Keys match the field names; org.json's put removes a key whose value is null, so absent
        // ids are left out rather than written as null.
        return new JSONObject().put("impressionId", impressionId).put("lineItemId", lineItemId)
                .put("creativeId", creativeId).put("network", network).put("adGroupId", adGroupId)
                .put("vic", vic).put("surfaceName", surfaceName);
    }
}
