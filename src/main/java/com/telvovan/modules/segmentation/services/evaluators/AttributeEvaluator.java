package com.telvovan.modules.segmentation.services.evaluators;

public interface AttributeEvaluator<T> {
    boolean evaluate(T attributeValue1, String operator, T attributeValue2);
}
