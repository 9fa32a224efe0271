/*
 * Central client object: the constructor builds all shared pieces once and the getters hand the
 * same instances to callers. It derives the base URL, one HTTP client, three JCache caches, the
 * segmentation service and the analytics service. The analytics cache is passed only to the
 * analytics service and has no getter. The user context is not stored but read from the provider
 * on each request.
 */
package com.telvovan;

import com.telvovan.modules.analytics.services.AnalyticsSender;
import com.telvovan.modules.analytics.services.FeatureAnalyticsService;
import com.telvovan.modules.segmentation.constants.AttributeTypes;
import com.telvovan.modules.segmentation.entities.TelvovanUserContext;
import com.telvovan.modules.segmentation.services.FeatureFlagSegmentationService;
import com.telvovan.modules.segmentation.services.FeatureFlagVersionSelector;
import com.telvovan.modules.segmentation.services.TelvovanUserContextProvider;
import com.telvovan.modules.segmentation.services.distributors.BucketDistributor;
import com.telvovan.modules.segmentation.services.distributors.MurmurBucketDistributor;
import com.telvovan.modules.segmentation.services.evaluators.NumberAttributeEvaluator;
import com.telvovan.modules.segmentation.services.evaluators.StringAttributeEvaluator;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public class Telvovan {
    private final String apiKey;
    private final String baseUrl;
    private final TelvovanUserContextProvider userContextProvider;
    private final boolean isAnalyticsEnabled;
    private final HttpClient httpClient;
    private final Cache<String, String> featureFlagsCache;
    private final Cache<String, String> backupCache;
    private final FeatureFlagSegmentationService featureFlagSegmentationService;
    private final FeatureAnalyticsService featureAnalyticsService;

    public Telvovan(
            String apiUrl,
            String apiKey,
            TelvovanUserContextProvider userContextProvider,
            int featureFlagsCacheTtlMinutes,
            boolean isAnalyticsEnabled,
            int sendAnalyticsIntervalMinutes
    ) {
        this.apiKey = apiKey;
        // An apiUrl "u" and key "k" give "u/k"; a trailing slash on apiUrl would give a double
        // slash.
        this.baseUrl = apiUrl + "/" + apiKey;
        this.userContextProvider = userContextProvider;
        this.isAnalyticsEnabled = isAnalyticsEnabled;
        this.httpClient = HttpClients.createDefault();

        // Each client gets caches of its own, so that two clients in one JVM don't share entries
        CacheManager cacheManager = Caching.getCachingProvider().getCacheManager();
        // JCache createCache throws a CacheException for a name that already exists, so a fixed
        // name would make a second construction fail.
        String cacheNamePrefix = "telvovan_" + UUID.randomUUID() + "_";
        // No expiry policy is set, so caches built from this configuration keep the JCache
        // default, under which entries never expire. setTypes makes keys and values type-checked
        // Strings.
        MutableConfiguration<String, String> eternalConfiguration = new MutableConfiguration<String, String>().setTypes(String.class, String.class);
        // The copy constructor adds the expiry only to this cache and leaves the shared
        // configuration eternal. CreatedExpiryPolicy counts from creation alone, so with a TTL of
        // 5, an entry written at minute 0 expires at minute 5 however often it is read or updated.
        this.featureFlagsCache = cacheManager.createCache(cacheNamePrefix + "feature_flags",
                new MutableConfiguration<>(eternalConfiguration)
                        .setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, featureFlagsCacheTtlMinutes))));
        this.backupCache = cacheManager.createCache(cacheNamePrefix + "backup", eternalConfiguration);
        Cache<String, String> analyticsCache = cacheManager.createCache(cacheNamePrefix + "analytics", eternalConfiguration);

        // One distributor instance is shared by the segmentation service and the version selector.
        BucketDistributor bucketDistributor = new MurmurBucketDistributor();
        // Evaluators are keyed by attribute type, and only STRING and NUMBER are registered in
        // this immutable map.
        this.featureFlagSegmentationService = new FeatureFlagSegmentationService(
                Map.of(AttributeTypes.STRING, new StringAttributeEvaluator(), AttributeTypes.NUMBER, new NumberAttributeEvaluator()),
                bucketDistributor,
                new FeatureFlagVersionSelector(bucketDistributor));
        // Analytics go out over the same HTTP client and base URL as the rest of the client.
        this.featureAnalyticsService = new FeatureAnalyticsService(analyticsCache,
                new AnalyticsSender(this.httpClient, this.baseUrl), sendAnalyticsIntervalMinutes);
    }

    public TelvovanUserContext getUserContext() {
        // This delegates on every call, so a provider can return a different context each time.
        return this.userContextProvider.getUserContext();
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public HttpClient getHttpClient() {
        return this.httpClient;
    }

    public Cache<String, String> getFeatureFlagsCache() {
        return this.featureFlagsCache;
    }

    public Cache<String, String> getBackupCache() {
        return this.backupCache;
    }

    public FeatureFlagSegmentationService getFeatureFlagSegmentationService() {
        return this.featureFlagSegmentationService;
    }

    public boolean isAnalyticsEnabled() {
        // The analytics service is built whatever this flag is, so checking it is left to callers.
        return this.isAnalyticsEnabled;
    }

    public FeatureAnalyticsService getFeatureAnalyticsService() {
        return this.featureAnalyticsService;
    }
}
