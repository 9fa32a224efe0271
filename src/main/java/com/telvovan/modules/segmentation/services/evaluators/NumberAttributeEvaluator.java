/*
 * Compares an integer user-context attribute with a segment rule's integer using one of six
 * operators named by constants. Any null operand or unrecognised operator yields false.
 */
package com.telvovan.modules.segmentation.services.evaluators;

import com.telvovan.modules.segmentation.constants.NumberOperators;

import java.util.Objects;

public class NumberAttributeEvaluator implements AttributeEvaluator<Integer> {

    @Override
    public boolean evaluate(Integer telvovanUserContextAttributeValue, String operator, Integer segmentRuleAttributeValue) {

        // A missing value on either side never matches, even for NOT_EQUAL, and this check also
        // keeps the unboxing comparisons below from throwing.
        if (telvovanUserContextAttributeValue == null || segmentRuleAttributeValue == null) return false;

        // Only the operands are null-checked; a switch on a null operator string throws
        // NullPointerException.
        switch (operator) {
            case NumberOperators.LESS_THAN -> {
                return telvovanUserContextAttributeValue < segmentRuleAttributeValue;
            }
            case NumberOperators.LESS_EQUAL_THAN -> {
                return telvovanUserContextAttributeValue <= segmentRuleAttributeValue;
            }
            case NumberOperators.EQUAL -> {
                // Objects.equals compares Integer values, not references, so 1000 equals 1000 even
                // outside the cached boxing range.
                return Objects.equals(telvovanUserContextAttributeValue, segmentRuleAttributeValue);
            }
            case NumberOperators.NOT_EQUAL -> {
                return !Objects.equals(telvovanUserContextAttributeValue, segmentRuleAttributeValue);
            }
            case NumberOperators.GREATER_EQUAL_THAN -> {
                return telvovanUserContextAttributeValue >= segmentRuleAttributeValue;
            }
            case NumberOperators.GREATER_THAN -> {
                return telvovanUserContextAttributeValue > segmentRuleAttributeValue;
            }
        }

        // Reached only when the operator matches none of the cases.
        return false;
    }
}
