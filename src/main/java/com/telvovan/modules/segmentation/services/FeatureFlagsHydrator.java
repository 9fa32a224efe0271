/*
 * Parses a JSON text of flag definitions into FeatureFlag objects, one per top-level key. Each key
 * maps to an object with name, active, distribution_attribute, segments and versions. Each segment
 * holds rollout_attribute, rollout_percentage, string_rules and number_rules, and each rule holds
 * attribute, operator and value. Every field is read with an org.json get method, so a missing
 * field, or a value that cannot be read as the requested type, throws JSONException and no list is
 * returned. Flags come out with no selected version, which FeatureFlag fills with its default.
 */
package com.telvovan.modules.segmentation.services;

import com.telvovan.modules.segmentation.entities.FeatureFlag;
import com.telvovan.modules.segmentation.entities.FeatureFlagSegment;
import com.telvovan.modules.segmentation.entities.FeatureFlagVersion;
import com.telvovan.modules.segmentation.entities.SegmentRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureFlagsHydrator {

    public FeatureFlagsHydrator() {}

    //TODO: verify field presence when necessary, like distribution_attribute and value in rules, throwing errors if something absent. should this be done here?
    public List<FeatureFlag> hydrate(String featureFlagsString) {
        // Throws JSONException unless the text is a single JSON object.
        JSONObject featureFlagsJson = new JSONObject(featureFlagsString);
        List<FeatureFlag> featureFlags = new ArrayList<>();

        // The key only locates the flag; the flag's own name comes from its "name" field. A
        // JSONObject does not guarantee key order, so the list may not follow the order in the
        // text.
        Iterator<String> it = featureFlagsJson.keys();
        while(it.hasNext()) {
            String featureName = it.next();
            JSONObject featureFlagJson = featureFlagsJson.getJSONObject(featureName);

            List<FeatureFlagSegment> segments = new ArrayList<>();
            JSONArray featureFlagSegmentsJson = featureFlagJson.getJSONArray("segments");
            for(int i = 0; i< featureFlagSegmentsJson.length(); i++) {
                JSONObject segmentJson = featureFlagSegmentsJson.getJSONObject(i);

                List<SegmentRule<String>> stringRules = new ArrayList<>();
                // Both rule arrays must be present even when empty, since getJSONArray throws on a
                // missing key.
                JSONArray stringRulesJson = segmentJson.getJSONArray("string_rules");
                for(int j = 0; j< stringRulesJson.length(); j++) {
                    JSONObject stringRuleJson = stringRulesJson.getJSONObject(j);
                    SegmentRule<String> stringRule = new SegmentRule<>(stringRuleJson.getString("attribute"),
                            stringRuleJson.getString("operator"),
                            stringRuleJson.getString("value"));
                    stringRules.add(stringRule);
                }

                List<SegmentRule<Integer>> numberRules = new ArrayList<>();
                JSONArray numberRulesJson = segmentJson.getJSONArray("number_rules");
                for(int j = 0; j< numberRulesJson.length(); j++) {
                    JSONObject numberRuleJson = numberRulesJson.getJSONObject(j);
                    SegmentRule<Integer> numberRule = new SegmentRule<>(numberRuleJson.getString("attribute"),
                            numberRuleJson.getString("operator"),
                            numberRuleJson.getInt("value"));
                    numberRules.add(numberRule);
                }

                FeatureFlagSegment segment = new FeatureFlagSegment(segmentJson.getString("rollout_attribute"),
                        segmentJson.getInt("rollout_percentage"),
                        stringRules,
                        numberRules);
                segments.add(segment);
            }

            List<FeatureFlagVersion> versions = new ArrayList<>();
            JSONArray featureFlagVersionsJson = featureFlagJson.getJSONArray("versions");
            for(int i = 0; i< featureFlagVersionsJson.length(); i++) {
                JSONObject versionJson = featureFlagVersionsJson.getJSONObject(i);
                FeatureFlagVersion version = new FeatureFlagVersion(versionJson.getString("name"),
                        versionJson.getInt("distribution_percentage"));
                // Versions stay in the order of the JSON array, which the selector uses as its
                // slice order.
                versions.add(version);
            }

            FeatureFlag featureFlag = new FeatureFlag(featureFlagJson.getString("name"),
                    featureFlagJson.getBoolean("active"),
                    featureFlagJson.getString("distribution_attribute"),
                    segments,
                    versions);

            featureFlags.add(featureFlag);
        }
        return featureFlags;
    }
}
