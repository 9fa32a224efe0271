package com.telvovan.modules.tracking.services;

import com.telvovan.modules.segmentation.entities.TelvovanUserContext;
import com.telvovan.modules.tracking.entities.Person;
import com.telvovan.modules.tracking.entities.TrackingEvent;
import com.telvovan.modules.tracking.exceptions.CantSendPeopleToServerException;
import com.telvovan.modules.tracking.exceptions.CantSendTrackingEventsToServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Buffers events and people in memory; nothing reaches the server until flush. When tracking is
 * disabled, every public method returns at once.
 */
public class EventTrackingService {
    private final TrackingEventsSender trackingEventsSender;

    private final boolean isEventTrackingEnabled;

    private final Map<String, Object> globalProperties;

    private final List<TrackingEvent> events;

    private final Map<String, Person> people;

    public EventTrackingService(TrackingEventsSender trackingEventsSender, boolean isEventTrackingEnabled) {
        this.globalProperties = new HashMap<>();
        this.events = new ArrayList<>();
        this.people = new HashMap<>();
        this.trackingEventsSender = trackingEventsSender;
        this.isEventTrackingEnabled = isEventTrackingEnabled;
    }

    /**
     * Track allows you to Record an event that you care about.
     * The registered global properties are added to the properties you send.
     *
     * @param eventName  The event name you wish to track
     * @param properties A Map of properties to include with the event
     */
    public void track(String eventName, Map<String, Object> properties) {
        if (!this.isEventTrackingEnabled) return;

        // The copy leaves the caller's map unchanged. properties must not be null, or the copy
        // throws NullPointerException.
        Map<String, Object> props = new HashMap<>(properties);

        // Add the current timestamp (if it isn't there)
        if (!props.containsKey("time")) {
            props.put("time", String.valueOf(System.currentTimeMillis()));
        }

        // Add global properties to the event properties
        props.putAll(this.globalProperties);

        TrackingEvent trackingEvent = new TrackingEvent(eventName, props);
        this.events.add(trackingEvent);
    }

    /**
     * Register a value with the client, to be sent with every future event.
     *
     * @param propertyName Property name to record
     * @param propertyValue Property's value
     */
    public void register(String propertyName, Object propertyValue) {
        if (!this.isEventTrackingEnabled) return;

        if (Objects.equals(propertyName, "")) return;

        // Only events tracked afterwards carry this value, because track copies the globals into
        // each event.
        this.globalProperties.put(propertyName, propertyValue);
    }

    /**
     * Stores the user context as a person, keyed by user id or else session id
     */
    public void addPerson(TelvovanUserContext telvovanUserContext) {
        if (!this.isEventTrackingEnabled) return;

        // A user id takes precedence over a session id, and with neither, nothing is stored. A
        // later call with the same id replaces the earlier person.
        if (telvovanUserContext.getUserId() != null) {
            register("distinct_id", telvovanUserContext.getUserId());
            Map<String, Object> userContextProperties = new HashMap<>();
            userContextProperties.putAll(telvovanUserContext.getAllAttributes());
            // distinct_id was registered just above, so the person carries it. Globals override
            // context attributes, and time is always set to now.
            userContextProperties.putAll(this.globalProperties);
            userContextProperties.put("time", String.valueOf(System.currentTimeMillis()));
            this.people.put(telvovanUserContext.getUserId(), new Person(userContextProperties));
        } else if (telvovanUserContext.getSessionId() != null) {
            register("distinct_id", telvovanUserContext.getSessionId());
            Map<String, Object> userContextProperties = new HashMap<>();
            userContextProperties.putAll(telvovanUserContext.getAllAttributes());
            userContextProperties.putAll(this.globalProperties);
            userContextProperties.put("time", String.valueOf(System.currentTimeMillis()));
            this.people.put(telvovanUserContext.getSessionId(), new Person(userContextProperties));
        }
    }

    /**
     * Sends events and people to API in order to track users actions
     */
    public void flush() {
        if (!this.isEventTrackingEnabled) return;

        int maxAttemptsCounter = 10;

        while (maxAttemptsCounter > 0) {
            try {

                // Send tracking events
                if (!this.events.isEmpty()) {
                    this.trackingEventsSender.sendTrackingEvents(this.events);
                    this.events.clear();
                }

                // Send people attributes
                if (!this.people.isEmpty()) {
                    this.trackingEventsSender.sendPeople(this.people);
                    this.people.clear();
                }

                break;
            } catch (CantSendTrackingEventsToServerException | CantSendPeopleToServerException e) {
                // Retry on the next attempt
                continue;
            } finally {
                // Update maxAttemptsCounter
                maxAttemptsCounter--;
            }
        }
    }
}
