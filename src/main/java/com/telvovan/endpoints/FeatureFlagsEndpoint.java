/*
 * Returns the feature flags for the configured API key, evaluated against the current user context
 * by the segmentation service. It prefers the cached "data" payload and otherwise fetches
 * "/feature-flags". A successful fetch is stored in both the regular cache and a backup cache,
 * then hydrated and evaluated. On an IO error or a non-404 error status, the backup payload is
 * used instead, or an empty map if none exists. isActive and version call all() on every query, so
 * each query goes through this cache lookup.
 */
package com.telvovan.endpoints;

import com.telvovan.Telvovan;
import com.telvovan.InvalidApiKeyException;
import com.telvovan.UnknownServerException;
import com.telvovan.modules.segmentation.constants.BaseVersions;
import com.telvovan.modules.segmentation.entities.FeatureFlag;
import com.telvovan.modules.segmentation.entities.TelvovanUserContext;
import com.telvovan.modules.segmentation.services.FeatureFlagsHydrator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FeatureFlagsEndpoint {
    private final Telvovan telvovan;

    public FeatureFlagsEndpoint(Telvovan telvovan) {
        this.telvovan = telvovan;
    }

    public Map<String, FeatureFlag> all() throws InvalidApiKeyException {
        TelvovanUserContext userContext = this.telvovan.getUserContext();
        // The key embeds the API key so flags fetched for different keys never mix.
        String featureFlagsCacheKey = "feature_flags_" + this.telvovan.getApiKey();
        String backupCacheKey = "backup_" + featureFlagsCacheKey;
        try {
            if (this.telvovan.getFeatureFlagsCache().containsKey(featureFlagsCacheKey)) {
                String featureFlagsResponseString = this.telvovan.getFeatureFlagsCache().get(featureFlagsCacheKey);
                List<FeatureFlag> featureFlags = new FeatureFlagsHydrator().hydrate(featureFlagsResponseString);
                return this.telvovan.getFeatureFlagSegmentationService().execute(featureFlags, userContext);
            } else {
                HttpGet httpGet = new HttpGet(this.telvovan.getBaseUrl() + "/feature-flags");
                HttpResponse response = this.telvovan.getHttpClient().execute(httpGet);
                // A 404 means a bad API key; InvalidApiKeyException is not caught below, so it
                // skips the backup fallback and reaches the caller.
                if (response.getStatusLine().getStatusCode() == 404) {
                    // Consuming the body releases the connection before the exception is thrown.
                    EntityUtils.consume(response.getEntity());
                    throw new InvalidApiKeyException("Invalid API Key");
                } else if (response.getStatusLine().getStatusCode() != 200) {
                    EntityUtils.consume(response.getEntity());
                    throw new UnknownServerException("Something went wrong");
                } else {
                    String featureFlagsResponseWithDataString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    // Only the inner "data" object is cached, e.g. a body of {"data":{...}} stores
                    // just {...}.
                    String featureFlagsResponseString = new JSONObject(featureFlagsResponseWithDataString).getJSONObject("data").toString();
                    this.telvovan.getFeatureFlagsCache().put(featureFlagsCacheKey, featureFlagsResponseString);
                    // The backup copy is refreshed only here, on a 200, so it always holds the
                    // last good payload.
                    this.telvovan.getBackupCache().put(backupCacheKey, featureFlagsResponseString);
                    List<FeatureFlag> featureFlags = new FeatureFlagsHydrator().hydrate(featureFlagsResponseString);
                    return this.telvovan.getFeatureFlagSegmentationService().execute(featureFlags, userContext);
                }
            }
        } catch (IOException | UnknownServerException e) {
            // Fall back to the last successful response, if any
            if (! this.telvovan.getBackupCache().containsKey(backupCacheKey)) {
                // With nothing to fall back on, every flag reads as unknown: isActive returns
                // false and version returns the default.
                return new HashMap<>();
            }
            String featureFlagsFromBackupCache = this.telvovan.getBackupCache().get(backupCacheKey);
            List<FeatureFlag> featureFlags = new FeatureFlagsHydrator().hydrate(featureFlagsFromBackupCache);
            return this.telvovan.getFeatureFlagSegmentationService().execute(featureFlags, userContext);
        }
    }

    public boolean isActive(String featureName) throws InvalidApiKeyException {
        Map<String, FeatureFlag> featureFlagMap = this.all();
        // Unknown flags return false before analytics, so they are never counted.
        if (! featureFlagMap.containsKey(featureName)) {
            return false;
        }
        if (this.telvovan.isAnalyticsEnabled()) {
            this.telvovan.getFeatureAnalyticsService().registerFeatureFlagRequest(featureFlagMap.get(featureName), new Date());
        }
        return featureFlagMap.get(featureName).isActive();
    }

    public String version(String featureName) throws InvalidApiKeyException {
        Map<String, FeatureFlag> featureFlagMap = this.all();
        if (! featureFlagMap.containsKey(featureName)) {
            return BaseVersions.DEFAULT;
        }
        return featureFlagMap.get(featureName).selectedFeatureFlagVersion().name();
    }
}
