/*
 * Tests the feature flag endpoint end to end against a local stub server that serves the flags
 * file for one API key and answers 404 for any other. Each test gets a fresh stub and stops it
 * afterwards. The helper builds an endpoint for one fixed user, and the tests vary only that
 * user's country attribute. The tests cover per-user evaluation, a rejected key on repeated calls,
 * and what the endpoint returns once the server stops, with and without an earlier successful
 * fetch.
 */
package com.telvovan.endpoints;

import com.telvovan.InvalidApiKeyException;
import com.telvovan.Telvovan;
import com.telvovan.modules.segmentation.entities.DefaultTelvovanUserContext;
import com.telvovan.modules.segmentation.entities.FeatureFlag;
import com.telvovan.modules.segmentation.services.DefaultTelvovanUserContextProvider;
import com.telvovan.stub.TelvovanApiStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeatureFlagsEndpointTest {
    private TelvovanApiStub stub;

    @BeforeEach
    void startStub() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the port actually bound, so
        // tests never clash over a fixed one.
        this.stub = new TelvovanApiStub(0, "test-key", Files.readString(Path.of("stubs/flags.json")));
    }

    @AfterEach
    void stopStub() {
        this.stub.stop();
    }

    // user-3 falls in bucket 11 of new-checkout (rollout 50) and bucket 24 of button-color (blue up to 50)
    private FeatureFlagsEndpoint endpointFor(String apiKey, int cacheTtlMinutes, String country) {
        DefaultTelvovanUserContext userContext = new DefaultTelvovanUserContext("user-3", "session-3", "127.0.0.1", Map.of("country", country, "age", 30));
        return new FeatureFlagsEndpoint(new Telvovan(this.stub.url(), apiKey, new DefaultTelvovanUserContextProvider(userContext), cacheTtlMinutes, false, 0));
    }

    @Test
    void servesTheFlagsOfTheCurrentUser() throws Exception {
        FeatureFlagsEndpoint insideSegment = endpointFor("test-key", 5, "ES");
        assertTrue(insideSegment.isActive("new-checkout"));
        assertEquals("blue", insideSegment.version("button-color"));
        assertFalse(insideSegment.isActive("old-banner"));
        assertFalse(insideSegment.isActive("no-such-flag"));
        assertEquals("default", insideSegment.version("no-such-flag"));

        assertFalse(endpointFor("test-key", 5, "FR").isActive("new-checkout"));
    }

    @Test
    void aWrongApiKeyThrowsEachTime() {
        FeatureFlagsEndpoint endpoint = endpointFor("wrong-key", 5, "ES");
        // Each of the three calls is expected to throw again, not just the first; the timeout
        // turns a call that blocks instead of throwing into a failure rather than a hung run.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 3; i++) {
                assertThrows(InvalidApiKeyException.class, endpoint::all);
            }
        });
    }

    @Test
    void fallsBackToTheLastGoodAnswerWhenTheServerIsDown() throws Exception {
        // A cache lifetime of 0 makes the second all() go back to the server, which by then is
        // stopped, so the expected map can only come from what the first call fetched.
        FeatureFlagsEndpoint endpoint = endpointFor("test-key", 0, "ES");
        endpoint.all();
        this.stub.stop();

        Map<String, FeatureFlag> featureFlags = endpoint.all();
        assertEquals(Set.of("new-checkout", "button-color", "old-banner"), featureFlags.keySet());
        assertTrue(featureFlags.get("new-checkout").isActive());
    }

    @Test
    void answersNoFlagsWhenTheServerIsDownWithNoBackup() throws Exception {
        // Stopping the stub before any fetch leaves nothing to fall back on, and an empty map is
        // expected rather than an exception.
        this.stub.stop();
        assertEquals(Map.of(), endpointFor("test-key", 0, "ES").all());
    }
}
