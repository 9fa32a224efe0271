package com.telvovan.modules.segmentation.services.distributors;

import org.apache.commons.codec.digest.MurmurHash3;

public class MurmurBucketDistributor implements BucketDistributor {

    /**
     * floorMod keeps the result non-negative for negative hashes: a hash of -7 gives 93, so bucket
     * 94.
     */
    @Override
    public int distribute(String featureName, String featureRolloutAttributeValue) {
        // Maps the feature/attribute pair to a bucket in the range 1..100
        return Math.floorMod(MurmurHash3.hash32x86(
                (featureName + ":" + featureRolloutAttributeValue).getBytes()), 100) + 1;
    }
}
