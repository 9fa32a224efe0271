/*
 * Tests flag segmentation piece by piece: first the string and number attribute evaluators on
 * their own, then the segmentation service with a bucket distributor fixed to one chosen bucket.
 * Fixing the bucket lets each test place the user exactly on either side of a rollout or version
 * boundary. The user in the service tests has no attributes, so any attribute rule sees a missing
 * value.
 */
package com.telvovan.modules.segmentation.services;

import com.telvovan.modules.segmentation.constants.AttributeTypes;
import com.telvovan.modules.segmentation.constants.NumberOperators;
import com.telvovan.modules.segmentation.constants.StringOperators;
import com.telvovan.modules.segmentation.entities.DefaultTelvovanUserContext;
import com.telvovan.modules.segmentation.entities.FeatureFlag;
import com.telvovan.modules.segmentation.entities.FeatureFlagSegment;
import com.telvovan.modules.segmentation.entities.FeatureFlagVersion;
import com.telvovan.modules.segmentation.entities.SegmentRule;
import com.telvovan.modules.segmentation.services.distributors.BucketDistributor;
import com.telvovan.modules.segmentation.services.evaluators.NumberAttributeEvaluator;
import com.telvovan.modules.segmentation.services.evaluators.StringAttributeEvaluator;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeatureFlagSegmentationServiceTest {

    @Test
    void stringOperatorsCompareTheUserValueWithTheRuleValue() {
        StringAttributeEvaluator evaluator = new StringAttributeEvaluator();
        assertTrue(evaluator.evaluate("ES", StringOperators.EQUALS, "ES"));
        assertFalse(evaluator.evaluate("ES", StringOperators.NOT_EQUALS, "ES"));
        // CONTAINS and the prefix and suffix operators all look for the rule value inside the user
        // value.
        assertTrue(evaluator.evaluate("user@example.com", StringOperators.CONTAINS, "@example"));
        // IS_CONTAINED_IN runs the other way: the user value must appear within the rule value,
        // and the reversed pair is expected to fail.
        assertTrue(evaluator.evaluate("ES", StringOperators.IS_CONTAINED_IN, "ES,FR"));
        assertFalse(evaluator.evaluate("ES,FR", StringOperators.IS_CONTAINED_IN, "ES"));
        assertTrue(evaluator.evaluate("beta-tester", StringOperators.STARTS_WITH, "beta"));
        assertFalse(evaluator.evaluate("beta-tester", StringOperators.ENDS_WITH, "beta"));
        // A missing user value and an unknown operator both give false rather than throwing.
        assertFalse(evaluator.evaluate(null, StringOperators.EQUALS, "ES"));
        assertFalse(evaluator.evaluate("ES", "UNKNOWN", "ES"));
    }

    @Test
    void numberOperatorsCompareTheUserValueWithTheRuleValue() {
        NumberAttributeEvaluator evaluator = new NumberAttributeEvaluator();
        // Each pair at 17 and 18 pins down which operators include the boundary value 18 and which
        // exclude it.
        assertTrue(evaluator.evaluate(17, NumberOperators.LESS_THAN, 18));
        assertFalse(evaluator.evaluate(18, NumberOperators.LESS_THAN, 18));
        assertTrue(evaluator.evaluate(18, NumberOperators.LESS_EQUAL_THAN, 18));
        assertTrue(evaluator.evaluate(18, NumberOperators.EQUAL, 18));
        assertTrue(evaluator.evaluate(17, NumberOperators.NOT_EQUAL, 18));
        assertTrue(evaluator.evaluate(18, NumberOperators.GREATER_EQUAL_THAN, 18));
        assertFalse(evaluator.evaluate(18, NumberOperators.GREATER_THAN, 18));
        assertFalse(evaluator.evaluate(null, NumberOperators.EQUAL, 18));
    }

    private FeatureFlag segmented(String featureName, int bucket, FeatureFlag featureFlag) {
        // The same lambda feeds both the segment rollout and the version selector, ignoring the
        // name and value it is given, so one bucket drives both decisions.
        BucketDistributor bucketDistributor = (name, value) -> bucket;
        FeatureFlagSegmentationService service = new FeatureFlagSegmentationService(
                Map.of(AttributeTypes.STRING, new StringAttributeEvaluator(), AttributeTypes.NUMBER, new NumberAttributeEvaluator()),
                bucketDistributor,
                new FeatureFlagVersionSelector(bucketDistributor));
        // The three-argument context carries no attribute map, and the result map is keyed by flag
        // name.
        return service.execute(List.of(featureFlag), new DefaultTelvovanUserContext("user-1", "session-1", "127.0.0.1")).get(featureName);
    }

    @Test
    void aSegmentHoldsOnlyTheUsersWhoseBucketIsWithinItsRolloutPercentage() {
        FeatureFlag featureFlag = new FeatureFlag("rollout", true, "userId",
                List.of(new FeatureFlagSegment("userId", 50, List.of(), List.of())), List.of());
        // Bucket 50 with a rollout of 50 is inside while 51 is outside, so the percentage is an
        // inclusive upper bound on the bucket.
        assertTrue(segmented("rollout", 50, featureFlag).isActive());
        assertFalse(segmented("rollout", 51, featureFlag).isActive());
    }

    @Test
    void aNumberRuleOnAnAttributeTheUserLacksDoesNotMatch() {
        FeatureFlag featureFlag = new FeatureFlag("adults", true, "userId", List.of(new FeatureFlagSegment("userId", 100, List.of(),
                List.of(new SegmentRule<>("age", NumberOperators.GREATER_EQUAL_THAN, 18)))), List.of());
        // The segment admits every bucket up to 100, so only the age rule can exclude the user,
        // and with no age attribute it does.
        assertFalse(segmented("adults", 1, featureFlag).isActive());
    }

    @Test
    void versionsShareTheBucketsByTheirDistributionPercentages() {
        FeatureFlag featureFlag = new FeatureFlag("colors", true, "userId", List.of(),
                List.of(new FeatureFlagVersion("blue", 30), new FeatureFlagVersion("green", 70)));
        // Versions take consecutive bucket ranges in list order, blue up to 30 and green from 31
        // through 100, so 30, 31 and the top bucket 100 are the boundary cases.
        assertEquals("blue", segmented("colors", 30, featureFlag).selectedFeatureFlagVersion().name());
        assertEquals("green", segmented("colors", 31, featureFlag).selectedFeatureFlagVersion().name());
        assertEquals("green", segmented("colors", 100, featureFlag).selectedFeatureFlagVersion().name());

        FeatureFlag withoutVersions = new FeatureFlag("plain", true, "userId", List.of(), List.of());
        // With no versions listed, the selected version is named default.
        assertEquals("default", segmented("plain", 1, withoutVersions).selectedFeatureFlagVersion().name());
    }
}
