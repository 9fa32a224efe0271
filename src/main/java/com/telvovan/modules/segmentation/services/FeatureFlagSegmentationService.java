/*
 * Turns a list of flag definitions into per-user results for one user context. For each flag it
 * decides whether the flag is on by checking its segments: any single matching segment is enough,
 * and within a segment the rollout bucket and all rules must pass. It then picks a version through
 * the version selector and wraps the state and version in a new FeatureFlag. The selector runs for
 * every flag, whether the flag ends up on or off.
 */
package com.telvovan.modules.segmentation.services;

import com.telvovan.modules.segmentation.constants.AttributeTypes;
import com.telvovan.modules.segmentation.entities.FeatureFlag;
import com.telvovan.modules.segmentation.entities.FeatureFlagSegment;
import com.telvovan.modules.segmentation.entities.FeatureFlagVersion;
import com.telvovan.modules.segmentation.entities.TelvovanUserContext;
import com.telvovan.modules.segmentation.entities.SegmentRule;
import com.telvovan.modules.segmentation.services.distributors.BucketDistributor;
import com.telvovan.modules.segmentation.services.evaluators.AttributeEvaluator;
import com.telvovan.modules.segmentation.services.evaluators.NumberAttributeEvaluator;
import com.telvovan.modules.segmentation.services.evaluators.StringAttributeEvaluator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureFlagSegmentationService {

    /**
     * Must hold a StringAttributeEvaluator under AttributeTypes.STRING and a
     * NumberAttributeEvaluator under AttributeTypes.NUMBER, because the rule methods cast the
     * looked-up values to those types.
     */
    private final Map<String, AttributeEvaluator<?>> attributeEvaluators;
    private final BucketDistributor bucketDistributor;
    private final FeatureFlagVersionSelector featureFlagVersionSelector;

    public FeatureFlagSegmentationService(Map<String, AttributeEvaluator<?>> attributeEvaluators, BucketDistributor bucketDistributor, FeatureFlagVersionSelector featureFlagVersionSelector) {
        this.attributeEvaluators = attributeEvaluators;
        this.bucketDistributor = bucketDistributor;
        this.featureFlagVersionSelector = featureFlagVersionSelector;
    }

    public Map<String, FeatureFlag> execute(List<FeatureFlag> featureFlags, TelvovanUserContext telvovanUserContext) {
        // Keyed by flag name, so a later flag with the same name replaces an earlier one.
        Map<String, FeatureFlag> segmentedFeatureFlags = new HashMap<>();
        for(FeatureFlag featureFlag : featureFlags) {
            boolean isSegmentedFeatureFlagActive;
            // An inactive flag stays off, and an active flag with no segments stays on for
            // everyone. Only active flags that have segments are evaluated.
            if(!featureFlag.isActive() || featureFlag.featureFlagSegments().isEmpty()) {
                isSegmentedFeatureFlagActive = featureFlag.isActive();
            } else {
                isSegmentedFeatureFlagActive = evaluateFeatureFlagSegments(featureFlag.name(), featureFlag.featureFlagSegments(), telvovanUserContext);
            }
            FeatureFlagVersion selectedFeatureFlagVersion = featureFlagVersionSelector.select(featureFlag, telvovanUserContext);
            segmentedFeatureFlags.put(featureFlag.name(), new FeatureFlag(featureFlag.name(), isSegmentedFeatureFlagActive, featureFlag.distributionAttribute(), featureFlag.featureFlagSegments(), featureFlag.featureFlagVersions(), selectedFeatureFlagVersion));
        }

        return segmentedFeatureFlags;
    }

    /**
     * Segments are alternatives: the first one that matches returns true and the rest are skipped.
     */
    private boolean evaluateFeatureFlagSegments(String featureFlagName, List<FeatureFlagSegment> featureFlagSegments, TelvovanUserContext telvovanUserContext) {
        for(FeatureFlagSegment featureFlagSegment : featureFlagSegments) {
            if(evaluateFeatureFlagSegment(featureFlagName, featureFlagSegment, telvovanUserContext)) {
                return true;
            }
        }
        return false;
    }

    private boolean evaluateFeatureFlagSegment(String featureFlagName, FeatureFlagSegment featureFlagSegment, TelvovanUserContext telvovanUserContext) {
        int rolloutPercentage = featureFlagSegment.rolloutPercentage();
        // The value read for this name is cast to String, so the rollout attribute must hold a
        // String or null.
        String rolloutAttributeName = featureFlagSegment.rolloutAttribute();
        //TODO: handle also other types besides string. bucket distributor should accept other types
        String rolloutAttributeValue = (String) telvovanUserContext.getAttribute(rolloutAttributeName);

        // With rolloutPercentage 30, a bucket of 25 goes on to the rules and a bucket of 31
        // rejects the segment without reading any rule.
        if(bucketDistributor.distribute(featureFlagName, rolloutAttributeValue) > rolloutPercentage) {
            return false;
        }

        // All string rules and then all number rules must hold, and the first failing rule ends
        // the check.
        for(SegmentRule<String> stringSegmentRule : featureFlagSegment.stringSegmentRules()) {
            if(!evaluateStringSegmentRule(stringSegmentRule, telvovanUserContext)) {
                return false;
            }
        }

        for(SegmentRule<Integer> numberSegmentRule : featureFlagSegment.numberSegmentRules()) {
            if(!evaluateNumberSegmentRule(numberSegmentRule, telvovanUserContext)) {
                return false;
            }
        }

        return true;
    }

    private boolean evaluateStringSegmentRule(SegmentRule<String> segmentRule, TelvovanUserContext telvovanUserContext) {
        String attributeName = segmentRule.attribute();
        String operator = segmentRule.operator();
        String segmentRuleAttributeValue = segmentRule.value();

        // Cast to String, so a string rule on an attribute holding another type throws
        // ClassCastException instead of evaluating to false.
        String telvovanUserContextAttributeValue = (String) telvovanUserContext.getAttribute(attributeName);

        StringAttributeEvaluator attributeEvaluator = (StringAttributeEvaluator) attributeEvaluators.get(AttributeTypes.STRING);

        return attributeEvaluator.evaluate(telvovanUserContextAttributeValue, operator, segmentRuleAttributeValue);
    }

    private boolean evaluateNumberSegmentRule(SegmentRule<Integer> segmentRule, TelvovanUserContext telvovanUserContext) {
        String attributeName = segmentRule.attribute();
        String operator = segmentRule.operator();
        Integer segmentRuleAttributeValue = segmentRule.value();

        Object telvovanUserContextAttribute = telvovanUserContext.getAttribute(attributeName);
        // Accepts any value whose text is an integer, such as 42 or "42", while "4.5" throws
        // NumberFormatException. A missing attribute reaches the evaluator as null.
        Integer telvovanUserContextAttributeValue = telvovanUserContextAttribute == null ? null : Integer.valueOf(telvovanUserContextAttribute.toString());

        NumberAttributeEvaluator attributeEvaluator = (NumberAttributeEvaluator) attributeEvaluators.get(AttributeTypes.NUMBER);

        return attributeEvaluator.evaluate(telvovanUserContextAttributeValue, operator, segmentRuleAttributeValue);
    }
}
