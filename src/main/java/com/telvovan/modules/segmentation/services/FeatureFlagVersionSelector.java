/*
 * Picks one version of a flag for a user. It takes a bucket number for the flag's distribution
 * attribute, then walks the versions' percentages as consecutive slices in list order.
 */
package com.telvovan.modules.segmentation.services;

import com.telvovan.modules.segmentation.entities.FeatureFlag;
import com.telvovan.modules.segmentation.entities.FeatureFlagVersion;
import com.telvovan.modules.segmentation.entities.TelvovanUserContext;
import com.telvovan.modules.segmentation.services.distributors.BucketDistributor;

public class FeatureFlagVersionSelector {

    private final BucketDistributor bucketDistributor;

    public FeatureFlagVersionSelector(BucketDistributor bucketDistributor) {
        this.bucketDistributor = bucketDistributor;
    }

    public FeatureFlagVersion select(FeatureFlag featureFlag, TelvovanUserContext telvovanUserContext) {
        String featureFlagName = featureFlag.name();
        String distributionAttributeName = featureFlag.distributionAttribute();
        String distributionAttributeValue = (String) telvovanUserContext.getAttribute(distributionAttributeName);

        int distributionCalculationResult = bucketDistributor.distribute(featureFlagName, distributionAttributeValue);

        int previousDistributionPercentage = 0;
        for(FeatureFlagVersion featureFlagVersion : featureFlag.featureFlagVersions()) {
            int distributionPercentage = featureFlagVersion.featureFlagDistributionPercentage();
            // With versions A 20, B 50 and C 30: a bucket of 15 gives A; 45 gives B, being past 20
            // but not past 70; and 80 gives C.
            if(distributionCalculationResult > distributionPercentage + previousDistributionPercentage) {
                previousDistributionPercentage += distributionPercentage;
            } else {
                return featureFlagVersion;
            }
        }

        // Reached when the bucket lies beyond the sum of all percentages or the list is empty, in
        // which case FeatureFlag substitutes its default version.
        return null;
    }
}
