/*
 * Compares a string user-context attribute with a segment rule's string using an operator
 * constant. Matching is case-sensitive, and null operands or unrecognised operators give false.
 */
package com.telvovan.modules.segmentation.services.evaluators;

import com.telvovan.modules.segmentation.constants.StringOperators;

import java.util.Objects;

public class StringAttributeEvaluator implements AttributeEvaluator<String> {

    @Override
    public boolean evaluate(String telvovanUserContextAttributeValue, String operator, String segmentRuleAttributeValue) {

        // Null on either side is a non-match for every operator, including NOT_EQUALS, and spares
        // the String calls below a NullPointerException.
        if (telvovanUserContextAttributeValue == null || segmentRuleAttributeValue == null) return false;

        switch (operator) {
            case StringOperators.EQUALS -> {
                return Objects.equals(telvovanUserContextAttributeValue, segmentRuleAttributeValue);
            }
            case StringOperators.NOT_EQUALS -> {
                return !Objects.equals(telvovanUserContextAttributeValue, segmentRuleAttributeValue);
            }
            case StringOperators.CONTAINS -> {
                // The user value must include the rule value, e.g. user "premium-gold" with rule
                // "gold" matches.
                return telvovanUserContextAttributeValue.contains(segmentRuleAttributeValue);
            }
            // Reverse of CONTAINS: the rule value must include the user value, e.g. user "gold"
            // with rule "gold,silver" matches.
            case StringOperators.IS_CONTAINED_IN -> {
                return segmentRuleAttributeValue.contains(telvovanUserContextAttributeValue);
            }
            case StringOperators.STARTS_WITH -> {
                // Prefix test on the user value, e.g. "es-MX" starts with "es".
                return telvovanUserContextAttributeValue.startsWith(segmentRuleAttributeValue);
            }
            case StringOperators.ENDS_WITH -> {
                return telvovanUserContextAttributeValue.endsWith(segmentRuleAttributeValue);
            }
        }

        return false;
    }
}
