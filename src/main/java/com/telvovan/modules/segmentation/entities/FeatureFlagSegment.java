/*
 * One targeting group within a flag. A user belongs to it when their bucket for the rollout
 * attribute is within the rollout percentage and every string rule and number rule holds.
 */
package com.telvovan.modules.segmentation.entities;

import java.util.List;

public class FeatureFlagSegment {

    private final String rolloutAttribute;
    /**
     * Compared with the user's bucket number, where any bucket greater than this value excludes
     * the user from the segment.
     */
    private final int rolloutPercentage;
    private final List<SegmentRule<String>> stringSegmentRules;
    private final List<SegmentRule<Integer>> numberSegmentRules;

    public FeatureFlagSegment(String rolloutAttribute, int rolloutPercentage, List<SegmentRule<String>> stringSegmentRules, List<SegmentRule<Integer>> numberSegmentRules) {
        this.rolloutAttribute = rolloutAttribute;
        this.rolloutPercentage = rolloutPercentage;
        this.stringSegmentRules = stringSegmentRules;
        this.numberSegmentRules = numberSegmentRules;
    }

    public String rolloutAttribute() {
        return this.rolloutAttribute;
    }

    public int rolloutPercentage() {
        return this.rolloutPercentage;
    }

    public List<SegmentRule<String>> stringSegmentRules() {
        return this.stringSegmentRules;
    }

    public List<SegmentRule<Integer>> numberSegmentRules() {
        return this.numberSegmentRules;
    }
}
