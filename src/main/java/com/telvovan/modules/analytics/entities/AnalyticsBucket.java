/*
 * Collects counts of feature flag requests between a start time and an optional end time, and
 * round-trips through JSON so the bucket can be kept in a string cache. Counts are nested by hour,
 * flag name, selected version and "t"/"f" for the active state. A set end time marks the bucket
 * closed; closed buckets ignore new requests until reopened.
 */
package com.telvovan.modules.analytics.entities;

import com.telvovan.modules.segmentation.entities.FeatureFlag;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AnalyticsBucket {
    private final Date startDateTime;
    private Date endDateTime = null;
    private final JSONObject requests;

    public AnalyticsBucket(Date startDateTime) {
        // Copies the date so later changes to the caller's Date don't move the start.
        this.startDateTime = new Date(startDateTime.getTime());
        this.requests = new JSONObject();
    }

    public AnalyticsBucket(String analyticsBucketJsonString) {
        JSONObject analyticsBucketJson = new JSONObject(analyticsBucketJsonString);
        this.startDateTime = new Date(analyticsBucketJson.getLong("start"));
        // An open bucket is serialized with a null "end", which org.json drops, so a missing key
        // restores an open bucket.
        this.endDateTime = analyticsBucketJson.has("end") ? new Date(analyticsBucketJson.getLong("end")) : null;
        this.requests = analyticsBucketJson.getJSONObject("reqs");
    }

    public void addFeatureFlagRequest(FeatureFlag featureFlag, Date currentTime) {
        if (this.isClosed()) {
            return;
        }
        if (currentTime == null) {
            currentTime = new Date();
        }
        // For example, an active flag "x" on version "default" requested at 9:35 adds 1 under
        // reqs[<date> 9:00:00]["x"]["default"]["t"].
        String hourKey = generateHourKey(currentTime);
        String flagNameKey = generateFeatureFlagNameKey(featureFlag);
        String flagVersionKey = generateFeatureFlagVersionKey(featureFlag);
        String flagIsActiveKey = generateFeatureFlagIsActiveKey(featureFlag);

        if (! this.requests.has(hourKey)) {
            this.requests.put(hourKey, new JSONObject());
        }
        if (! this.requests.getJSONObject(hourKey).has(flagNameKey)) {
            this.requests.getJSONObject(hourKey).put(flagNameKey, new JSONObject());
        }
        if (! this.requests.getJSONObject(hourKey).getJSONObject(flagNameKey).has(flagVersionKey)) {
            this.requests.getJSONObject(hourKey).getJSONObject(flagNameKey).put(flagVersionKey, new JSONObject());
        }
        if (! this.requests.getJSONObject(hourKey).getJSONObject(flagNameKey).getJSONObject(flagVersionKey).has(flagIsActiveKey)) {
            // The first request creates the counter at 1; later ones increment it.
            this.requests.getJSONObject(hourKey).getJSONObject(flagNameKey).getJSONObject(flagVersionKey).put(flagIsActiveKey, 1);
        } else {
            this.requests.getJSONObject(hourKey).getJSONObject(flagNameKey).getJSONObject(flagVersionKey).increment(flagIsActiveKey);
        }
    }

    public void openBucket() {
        if (! this.isClosed()) {
            return;
        }
        this.endDateTime = null;
    }

    public void closeBucket(Date endDateTime) {
        this.endDateTime = new Date(endDateTime.getTime());
    }

    public boolean isClosed() {
        return this.endDateTime != null;
    }

    public Date startDateTime() {
        return this.startDateTime;
    }

    public JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        json.put("start", this.startDateTime.getTime());
        json.put("end", this.endDateTime == null ? null : this.endDateTime.getTime());
        json.put("reqs", this.requests);
        return json;
    }

    public String generateHourKey(Date currentTime) {
        // "H" is not zero-padded, so 9 o'clock gives "9:00:00" and 14 o'clock gives "14:00:00";
        // the default time zone applies.
        String pattern = "yyyy-MM-dd H:00:00";
        return new SimpleDateFormat(pattern).format(currentTime);
    }

    public String generateFeatureFlagNameKey(FeatureFlag featureFlag) {
        return featureFlag.name();
    }

    public String generateFeatureFlagVersionKey(FeatureFlag featureFlag) {
        return featureFlag.selectedFeatureFlagVersion().name();
    }

    public String generateFeatureFlagIsActiveKey(FeatureFlag featureFlag) {
        return featureFlag.isActive() ? "t" : "f";
    }
}
