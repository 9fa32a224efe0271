package com.telvovan.modules.segmentation.services.evaluators;

import java.util.Objects;

public class NumberAttributeEvaluator implements AttributeEvaluator<Integer> {

    @Override
    public boolean evaluate(Integer attributeValue1, String operator, Integer attributeValue2) {

        if (attributeValue1 == null || attributeValue2 == null) return false;

        switch (operator) {
            case "LESS_THAN" -> {
                return attributeValue1 < attributeValue2;
            }
            case "LESS_EQUAL_THAN" -> {
                return attributeValue1 <= attributeValue2;
            }
            case "EQUAL" -> {
                return Objects.equals(attributeValue1, attributeValue2);
            }
            case "NOT_EQUAL" -> {
                return !Objects.equals(attributeValue1, attributeValue2);
            }
            case "GREATER_EQUAL_THAN" -> {
                return attributeValue1 >= attributeValue2;
            }
            case "GREATER_THAN" -> {
                return attributeValue1 > attributeValue2;
            }
        }

        return false;
    }
}
