/*
 * Tests how flag checks are counted into an analytics bucket held in a JCache cache and posted to
 * the stub's analytics path. Counts nest as hour, flag name, version name and then t or f, under a
 * reqs object that requestsOf pulls out. With a long send interval the bucket stays cached under
 * analytics_bucket. With an interval of 0 it is posted, and a failed post leaves it in the cache,
 * where the next send picks it up.
 */
package com.telvovan.modules.analytics.services;

import com.telvovan.Telvovan;
import com.telvovan.endpoints.FeatureFlagsEndpoint;
import com.telvovan.modules.segmentation.entities.DefaultTelvovanUserContext;
import com.telvovan.modules.segmentation.entities.FeatureFlag;
import com.telvovan.modules.segmentation.services.DefaultTelvovanUserContextProvider;
import com.telvovan.stub.TelvovanApiStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeatureAnalyticsServiceTest {
    /**
     * A fixed local time, so the hour key asserted below is known in advance rather than taken
     * from the clock.
     */
    private static final Date HALF_PAST_MIDNIGHT = Date.from(LocalDateTime.of(2026, 12, 11, 0, 30).atZone(ZoneId.systemDefault()).toInstant());

    private final FeatureFlag activeFlag = new FeatureFlag("new-checkout", true, "userId", List.of(), List.of());
    /**
     * A random name gives each test instance its own cache, since creating a cache under a name
     * the manager already holds fails.
     */
    private final Cache<String, String> analyticsCache = Caching.getCachingProvider().getCacheManager()
            .createCache("analytics_" + UUID.randomUUID(), new MutableConfiguration<String, String>().setTypes(String.class, String.class));
    private TelvovanApiStub stub;

    @BeforeEach
    void startStub() throws Exception {
        this.stub = new TelvovanApiStub(0, "test-key", Files.readString(Path.of("stubs/flags.json")));
    }

    @AfterEach
    void stopStub() {
        this.stub.stop();
    }

    /**
     * The base URL must end in the key segment, because the stub takes the path segment before the
     * action as the key; a base ending in /wrong-key makes every post answer 404.
     */
    private FeatureAnalyticsService serviceSendingTo(String baseUrl, int sendAnalyticsIntervalMinutes) {
        return new FeatureAnalyticsService(this.analyticsCache, new AnalyticsSender(HttpClients.createDefault(), baseUrl), sendAnalyticsIntervalMinutes);
    }

    private JSONObject requestsOf(String bucketJson) {
        return new JSONObject(bucketJson).getJSONObject("reqs");
    }

    @Test
    void isActiveCallsAreReportedPerHourFlagVersionAndState() throws Exception {
        DefaultTelvovanUserContext userContext = new DefaultTelvovanUserContext("user-3", "session-3", "127.0.0.1", Map.of("country", "ES", "age", 30));
        FeatureFlagsEndpoint endpoint = new FeatureFlagsEndpoint(new Telvovan(this.stub.url(), "test-key", new DefaultTelvovanUserContextProvider(userContext), 5, true, 0));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            endpoint.isActive("button-color");
            endpoint.isActive("old-banner");
            endpoint.isActive("new-checkout");
        });

        List<String> buckets = this.stub.bodies("analytics");
        assertEquals(3, buckets.size());
        JSONObject firstBucket = new JSONObject(buckets.get(0));
        assertTrue(firstBucket.has("start") && firstBucket.has("end"));
        // The hour key is read from the first bucket and reused for the second, so both calls are
        // expected to fall in the same hour.
        String hourKey = requestsOf(buckets.get(0)).keys().next();
        // t counts checks that found the flag active and f those that found it inactive, each
        // under the version the user got.
        assertEquals(1, requestsOf(buckets.get(0)).getJSONObject(hourKey).getJSONObject("button-color").getJSONObject("blue").getInt("t"));
        assertEquals(1, requestsOf(buckets.get(1)).getJSONObject(hourKey).getJSONObject("old-banner").getJSONObject("default").getInt("f"));
    }

    @Test
    void requestsWithinTheIntervalAreCountedUnderTheirHourAndKept() {
        FeatureAnalyticsService service = serviceSendingTo(this.stub.url() + "/test-key", 60);
        service.registerFeatureFlagRequest(this.activeFlag, HALF_PAST_MIDNIGHT);
        service.registerFeatureFlagRequest(this.activeFlag, HALF_PAST_MIDNIGHT);

        // With a 60 minute interval neither request is posted yet, and both land in the cached
        // bucket under the start of their hour.
        assertEquals(List.of(), this.stub.bodies("analytics"));
        JSONObject requests = requestsOf(this.analyticsCache.get("analytics_bucket"));
        assertEquals(2, requests.getJSONObject("2026-12-11 0:00:00").getJSONObject("new-checkout").getJSONObject("default").getInt("t"));
    }

    @Test
    void aBucketThatCantBeSentGoesOutWithTheNextSend() {
        serviceSendingTo(this.stub.url() + "/wrong-key", 0).registerFeatureFlagRequest(this.activeFlag, null);
        assertTrue(this.analyticsCache.containsKey("analytics_bucket"));

        // Both services share one cache, so the bucket the rejected post left behind is what the
        // second service adds to and sends; the count of 2 shows the first request survived.
        serviceSendingTo(this.stub.url() + "/test-key", 0).registerFeatureFlagRequest(this.activeFlag, null);
        JSONObject requests = requestsOf(this.stub.bodies("analytics").get(0));
        String hourKey = requests.keys().next();
        assertEquals(2, requests.getJSONObject(hourKey).getJSONObject("new-checkout").getJSONObject("default").getInt("t"));
        // After a successful send the cached bucket is removed, so it will not be posted a second
        // time.
        assertFalse(this.analyticsCache.containsKey("analytics_bucket"));
    }
}
