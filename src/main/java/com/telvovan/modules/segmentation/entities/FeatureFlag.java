/*
 * Describes one flag: its on/off state, the attribute that buckets users between versions, the
 * segments that can restrict it, the version weights and the version chosen for a user.
 * Segmentation builds a new instance for each user, carrying that user's evaluated state and
 * chosen version. The same type therefore serves both as stored configuration and as a per-user
 * result.
 */
package com.telvovan.modules.segmentation.entities;

import com.telvovan.modules.segmentation.constants.BaseVersions;

import java.util.List;

public class FeatureFlag {

    private final String name;
    private final boolean isActive;
    private final String distributionAttribute;
    private final List<FeatureFlagSegment> featureFlagSegments;
    private final List<FeatureFlagVersion> featureFlagVersions;
    /**
     * Never null once the constructor has run.
     */
    private final FeatureFlagVersion selectedFeatureFlagVersion;

    public FeatureFlag(String name, boolean isActive, String distributionAttribute, List<FeatureFlagSegment> featureFlagSegments, List<FeatureFlagVersion> featureFlagVersions, FeatureFlagVersion selectedFeatureFlagVersion) {
        this.name = name;
        this.isActive = isActive;
        this.distributionAttribute = distributionAttribute;
        this.featureFlagSegments = featureFlagSegments;
        this.featureFlagVersions = featureFlagVersions;
        // A null selection is replaced by BaseVersions.DEFAULT with a percentage of 100. Such a
        // null comes from the five-argument constructor, or from a selector that found no matching
        // slice.
        if(selectedFeatureFlagVersion == null) {
            selectedFeatureFlagVersion = new FeatureFlagVersion(BaseVersions.DEFAULT, 100);
        }
        this.selectedFeatureFlagVersion = selectedFeatureFlagVersion;
    }

    public FeatureFlag(String name, boolean isActive, String distributionAttribute, List<FeatureFlagSegment> featureFlagSegments, List<FeatureFlagVersion> featureFlagVersions) {
        this(name, isActive, distributionAttribute, featureFlagSegments, featureFlagVersions, null);
    }

    public String name() {
        return this.name;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public String distributionAttribute() { return this.distributionAttribute; }

    public List<FeatureFlagSegment> featureFlagSegments() {
        return this.featureFlagSegments;
    }

    public List<FeatureFlagVersion> featureFlagVersions() {
        return this.featureFlagVersions;
    }

    public FeatureFlagVersion selectedFeatureFlagVersion() {
        return this.selectedFeatureFlagVersion;
    }
}
