/*
 * Names one variant of a flag and the width of its slice in the cumulative percentage walk done by
 * the version selector.
 */
package com.telvovan.modules.segmentation.entities;

public class FeatureFlagVersion {

    private final String name;
    /**
     * A value of 30 covers the thirty bucket values that follow the slices of the versions listed
     * before it.
     */
    private final int featureFlagDistributionPercentage;

    public FeatureFlagVersion(String name, int featureFlagDistributionPercentage) {
        this.name = name;
        this.featureFlagDistributionPercentage = featureFlagDistributionPercentage;
    }

    public String name() {
        return this.name;
    }

    public int  featureFlagDistributionPercentage() {
        return this.featureFlagDistributionPercentage;
    }
}
