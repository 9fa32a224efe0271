/*
 * Tests event tracking against the stub, which records each posted body per action so tests can
 * read back the track and people payloads. Flush sends the tracked events as one JSON array and
 * the added people as one object keyed by id. The tests also cover repeated flushes, tracking
 * switched off, and events kept through a flush that could not reach the server.
 */
package com.telvovan.modules.tracking.services;

import com.telvovan.modules.segmentation.entities.DefaultTelvovanUserContext;
import com.telvovan.stub.TelvovanApiStub;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventTrackingServiceTest {
    private TelvovanApiStub stub;

    @BeforeEach
    void startStub() throws Exception {
        // The flags body is just an empty object, since these tests only use the posting paths.
        this.stub = new TelvovanApiStub(0, "test-key", "{}");
    }

    @AfterEach
    void stopStub() {
        this.stub.stop();
    }

    private EventTrackingService service(boolean isEventTrackingEnabled) {
        // The key is part of the base URL because the stub reads it from the path segment before
        // the action.
        return new EventTrackingService(new TrackingEventsSender(HttpClients.createDefault(), this.stub.url() + "/test-key"), isEventTrackingEnabled);
    }

    @Test
    void sendsEventsAndPeopleAsJson() {
        EventTrackingService service = service(true);
        // Properties given to register are expected in every event and person, alongside each
        // event's own properties and a time field.
        service.register("app", "demo");
        service.track("clicked", Map.of("button", "buy"));
        service.track("bought", Map.of("price", 12));
        service.addPerson(new DefaultTelvovanUserContext("u1", "s1", "127.0.0.1", Map.of("country", "ES")));
        service.flush();

        JSONArray events = new JSONArray(this.stub.bodies("track").get(0));
        assertEquals(2, events.length());
        assertEquals("clicked", events.getJSONObject(0).getString("event"));
        JSONObject clickedProperties = events.getJSONObject(0).getJSONObject("properties");
        assertEquals("buy", clickedProperties.getString("button"));
        assertEquals("demo", clickedProperties.getString("app"));
        assertTrue(clickedProperties.has("time"));
        assertEquals(12, events.getJSONObject(1).getJSONObject("properties").getInt("price"));

        JSONObject person = new JSONObject(this.stub.bodies("people").get(0)).getJSONObject("u1");
        assertEquals("ES", person.getString("country"));
        assertEquals("demo", person.getString("app"));
    }

    @Test
    void flushesAgainAndAgain() {
        EventTrackingService service = service(true);
        // Each round must post its own track and people body, and the timeout turns a flush that
        // never returns into a test failure.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 3; i++) {
                service.track("clicked", Map.of());
                service.addPerson(new DefaultTelvovanUserContext("u1", "s1", "127.0.0.1"));
                service.flush();
            }
        });
        assertEquals(3, this.stub.bodies("track").size());
        assertEquals(3, this.stub.bodies("people").size());
    }

    @Test
    void aPersonWithoutUserIdIsKeyedBySessionId() {
        EventTrackingService service = service(true);
        // With a null user id, the session id becomes the person's key.
        service.addPerson(new DefaultTelvovanUserContext(null, "s1", "127.0.0.1"));
        service.flush();

        assertEquals(List.of("s1"), List.copyOf(new JSONObject(this.stub.bodies("people").get(0)).keySet()));
    }

    @Test
    void sendsNothingWhenTrackingIsOff() {
        EventTrackingService service = service(false);
        service.track("clicked", Map.of());
        service.addPerson(new DefaultTelvovanUserContext("u1", "s1", "127.0.0.1"));
        service.flush();

        assertEquals(List.of(), this.stub.bodies("track"));
        assertEquals(List.of(), this.stub.bodies("people"));
    }

    @Test
    void keepsTheEventsWhileTheServerIsDownAndSendsThemLater() throws Exception {
        EventTrackingService service = service(true);
        // The port is read before stopping so that a new stub can bind the same address the sender
        // was built with.
        int port = URI.create(this.stub.url()).getPort();
        this.stub.stop();
        service.track("clicked", Map.of());
        // This flush cannot reach the server, and the event is expected to be kept for the next
        // one.
        service.flush();

        // Reassigning the field means the after-each step stops this replacement stub.
        this.stub = new TelvovanApiStub(port, "test-key", "{}");
        service.flush();
        assertEquals("clicked", new JSONArray(this.stub.bodies("track").get(0)).getJSONObject(0).getString("event"));
    }
}
