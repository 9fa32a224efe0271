package com.telvovan.modules.segmentation.services.evaluators;

import com.telvovan.modules.segmentation.constants.NumberOperators;

import java.util.Objects;

public class NumberAttributeEvaluator implements AttributeEvaluator<Integer> {

    @Override
    public boolean evaluate(Integer attributeValue1, String operator, Integer attributeValue2) {

        if (attributeValue1 == null || attributeValue2 == null) return false;

        switch (operator) {
            case NumberOperators.LESS_THAN -> {
                return attributeValue1 < attributeValue2;
            }
            case NumberOperators.LESS_EQUAL_THAN -> {
                return attributeValue1 <= attributeValue2;
            }
            case NumberOperators.EQUAL -> {
                return Objects.equals(attributeValue1, attributeValue2);
            }
            case NumberOperators.NOT_EQUAL -> {
                return !Objects.equals(attributeValue1, attributeValue2);
            }
            case NumberOperators.GREATER_EQUAL_THAN -> {
                return attributeValue1 >= attributeValue2;
            }
            case NumberOperators.GREATER_THAN -> {
                return attributeValue1 > attributeValue2;
            }
        }

        return false;
    }
}
