/*
 * Read-only view of one user's identifiers and attributes, from which segment rules and bucketing
 * read values by name.
 */
package com.telvovan.modules.segmentation.entities;

import java.util.Map;

public interface TelvovanUserContext {

    String getUserId();

    String getSessionId();

    String getIpAddress();

    Map<String, Object> getCustomAttributes();

    boolean hasCustomAttribute(String name);

    Object getCustomAttribute(String name);

    Object getAttribute(String name);

    Map<String, Object> getAllAttributes();
}
