package com.telvovan.modules.segmentation.services.evaluators;

import java.util.Objects;

public class StringAttributeEvaluator implements AttributeEvaluator<String> {

    @Override
    public boolean evaluate(String attributeValue1, String operator, String attributeValue2) {

        if (attributeValue1 == null || attributeValue2 == null) return false;

        switch (operator) {
            case "EQUALS" -> {
                return Objects.equals(attributeValue1, attributeValue2);
            }
            case "NOT_EQUALS" -> {
                return !Objects.equals(attributeValue1, attributeValue2);
            }
            case "CONTAINS" -> {
                return attributeValue1.contains(attributeValue2);
            }
            case "IS_CONTAINED_IN" -> {
                return attributeValue2.contains(attributeValue1);
            }
            case "STARTS_WITH" -> {
                return attributeValue1.startsWith(attributeValue2);
            }
            case "ENDS_WITH" -> {
                return attributeValue1.endsWith(attributeValue2);
            }
        }

        return false;
    }
};
