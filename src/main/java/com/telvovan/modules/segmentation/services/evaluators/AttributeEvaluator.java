/*
 * Contract comparing a user-context value against a rule value via an operator string.
 */
package com.telvovan.modules.segmentation.services.evaluators;

public interface AttributeEvaluator<T> {
    boolean evaluate(T telvovanUserContextAttributeValue, String operator, T segmentRuleAttributeValue);
}
