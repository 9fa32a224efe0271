package com.telvovan.modules.segmentation.services.evaluators;

import com.telvovan.modules.segmentation.constants.StringOperators;

import java.util.Objects;

public class StringAttributeEvaluator implements AttributeEvaluator<String> {

    @Override
    public boolean evaluate(String attributeValue1, String operator, String attributeValue2) {

        if (attributeValue1 == null || attributeValue2 == null) return false;

        switch (operator) {
            case StringOperators.EQUALS -> {
                return Objects.equals(attributeValue1, attributeValue2);
            }
            case StringOperators.NOT_EQUALS -> {
                return !Objects.equals(attributeValue1, attributeValue2);
            }
            case StringOperators.CONTAINS -> {
                return attributeValue1.contains(attributeValue2);
            }
            case StringOperators.IS_CONTAINED_IN -> {
                return attributeValue2.contains(attributeValue1);
            }
            case StringOperators.STARTS_WITH -> {
                return attributeValue1.startsWith(attributeValue2);
            }
            case StringOperators.ENDS_WITH -> {
                return attributeValue1.endsWith(attributeValue2);
            }
        }

        return false;
    }
};
