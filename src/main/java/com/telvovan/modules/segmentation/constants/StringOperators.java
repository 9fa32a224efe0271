/*
 * Operator names for matching text attributes by equality, containment, or prefix and suffix.
 */
package com.telvovan.modules.segmentation.constants;

public class StringOperators {
    public static final String EQUALS = "EQUALS";
    public static final String NOT_EQUALS = "NOT_EQUALS";
    public static final String CONTAINS = "CONTAINS";
    public static final String IS_CONTAINED_IN = "IS_CONTAINED_IN";
    public static final String STARTS_WITH = "STARTS_WITH";
    public static final String ENDS_WITH = "ENDS_WITH";
}
