/*
 * Holds an event name and its property map, storing and returning the map reference exactly as
 * passed; the fields are final but the map contents are not protected.
 */
package com.telvovan.modules.tracking.entities;

import java.util.Map;

public class TrackingEvent {
    private final String eventName;

    private final Map<String, Object> properties;

    public TrackingEvent(String eventName, Map<String, Object> properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public String eventName() {
        return eventName;
    }

    public Map<String, Object> properties() {
        return properties;
    }
}
