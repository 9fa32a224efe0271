/*
 * Contract turning a feature name and rollout attribute value into a bucket number.
 */
package com.telvovan.modules.segmentation.services.distributors;

public interface BucketDistributor {
    int distribute(String featureName, String featureRolloutAttributeValue);
}
