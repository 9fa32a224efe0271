/*
 * Wraps a property map. The constructor stores the given map itself, and the accessor returns that
 * same instance.
 */
package com.telvovan.modules.tracking.entities;

import java.util.Map;

public class Person {
    private final Map<String, Object> properties;

    public Person(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> properties() {
        return this.properties;
    }
}
