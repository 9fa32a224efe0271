/*
 * Holds one user's identifiers and a map of extra attributes, and resolves attribute names to
 * values for rule checks and bucketing. The names userId, sessionId and ipAddress are answered
 * from fields, and any other name falls through to the custom map. So a custom entry under one of
 * those three names is hidden from getAttribute but does appear in getAllAttributes.
 */
package com.telvovan.modules.segmentation.entities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultTelvovanUserContext implements TelvovanUserContext {

    private final String userId;
    private final String sessionId;
    private final String ipAddress;
    /**
     * The map is kept as passed and not copied, so later changes by the caller show through every
     * getter.
     */
    private final Map<String, Object> customAttributes;

    public DefaultTelvovanUserContext(String userId, String sessionId, String ipAddress, Map<String, Object> customAttributes) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.ipAddress = ipAddress;
        this.customAttributes = customAttributes;
    }

    /**
     * Uses an empty immutable map so custom-attribute lookups return false or null instead of
     * failing.
     */
    public DefaultTelvovanUserContext(String userId, String sessionId, String ipAddress) {
        this(userId, sessionId, ipAddress, Collections.emptyMap());
    }

    public String getUserId() {
        return this.userId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public Map<String, Object> getCustomAttributes() {
        return this.customAttributes;
    }

    public boolean hasCustomAttribute(String name) {
        return this.customAttributes.containsKey(name);
    }

    public Object getCustomAttribute(String name) {
        return this.customAttributes.get(name);
    }

    public Object getAttribute(String name) {
        // A null name throws NullPointerException, because a switch on a String does not accept
        // null.
        return switch (name) {
            case "userId" -> this.userId;
            case "sessionId" -> this.sessionId;
            case "ipAddress" -> this.ipAddress;
            default -> this.customAttributes.get(name);
        };
    }

    public Map<String, Object> getAllAttributes() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("userId", this.userId);
        attributes.put("sessionId", this.sessionId);
        attributes.put("ipAddress", this.ipAddress);
        // Custom entries are added last and so win over the fields: userId "u1" with a custom
        // userId "u2" yields "u2" here, while getAttribute("userId") still yields "u1".
        attributes.putAll(this.customAttributes);

        return attributes;
    }
}
