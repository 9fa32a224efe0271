/*
 * Records each flag request into one bucket stored as JSON under a fixed cache key. The bucket is
 * rebuilt from the cache on every call, updated, and written back. Once its age reaches the
 * configured interval, it is closed and sent, and it is removed from the cache only if the send
 * succeeds. A failed send reopens the bucket and keeps it cached, so the next request retries.
 */
package com.telvovan.modules.analytics.services;

import com.telvovan.modules.analytics.entities.AnalyticsBucket;
import com.telvovan.modules.analytics.exceptions.CantSendAnalyticsToServerException;
import com.telvovan.modules.segmentation.entities.FeatureFlag;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;

public class FeatureAnalyticsService {
    private final Cache<String, String> analyticsCache;
    private final AnalyticsSender analyticsSender;
    private final int sendAnalyticsIntervalMinutes;

    public FeatureAnalyticsService(
            Cache<String, String> analyticsCache,
            AnalyticsSender analyticsSender,
            int sendAnalyticsIntervalMinutes
    ) {
        this.analyticsCache = analyticsCache;
        this.analyticsSender = analyticsSender;
        this.sendAnalyticsIntervalMinutes = sendAnalyticsIntervalMinutes;
    }

    public void registerFeatureFlagRequest(FeatureFlag featureFlag, Date currentTime) {
        Date now = currentTime != null ? currentTime : new Date();
        AnalyticsBucket analyticsBucket;
        String analyticsCacheKey = "analytics_bucket";
        if (this.analyticsCache.containsKey(analyticsCacheKey)) {
            analyticsBucket = new AnalyticsBucket(this.analyticsCache.get(analyticsCacheKey));
        } else {
            analyticsBucket = new AnalyticsBucket(now);
        }
        // currentTime may be null here; the bucket then uses its own current time for the hour
        // key.
        analyticsBucket.addFeatureFlagRequest(featureFlag, currentTime);

        // toMinutes truncates: with a 5-minute interval, an age of 4 min 59 s gives 4 and keeps
        // collecting, while 5 min 0 s sends.
        long millisecondsDiff = now.getTime() - analyticsBucket.startDateTime().getTime();
        if (TimeUnit.MILLISECONDS.toMinutes(millisecondsDiff) >= this.sendAnalyticsIntervalMinutes) {
            try {
                analyticsBucket.closeBucket(now);
                this.analyticsSender.sendAnalyticsBucket(analyticsBucket);
                this.analyticsCache.remove(analyticsCacheKey);
            } catch (CantSendAnalyticsToServerException exception) {
                // Keep the bucket open so it is sent on a later request
                analyticsBucket.openBucket();
                try {
                    this.analyticsCache.put(analyticsCacheKey, analyticsBucket.jsonSerialize().toString());
                } catch (Exception ignore) {

                }
            }
        } else {
            try {
                // Writing back is required because the bucket is rebuilt from this string on each
                // call; a failed write just loses this update.
                this.analyticsCache.put(analyticsCacheKey, analyticsBucket.jsonSerialize().toString());
            } catch (Exception ignore) {

            }
        }
    }
}
