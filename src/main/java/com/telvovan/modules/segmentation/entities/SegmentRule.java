/*
 * Holds one segmentation rule: an attribute name, an operator string and a comparison value of
 * type T. All three fields are final and set once in the constructor.
 */
package com.telvovan.modules.segmentation.entities;

public class SegmentRule<T> {

    private final String attribute;
    private final String operator;
    private final T value;

    public SegmentRule(String attribute, String operator, T value) {
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    public String attribute() {
        return this.attribute;
    }

    public String operator() {
        return this.operator;
    }

    public T value() {
        return this.value;
    }
}
