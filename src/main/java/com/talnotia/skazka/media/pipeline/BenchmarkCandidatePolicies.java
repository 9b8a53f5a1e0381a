/*
 * Gives benchmark candidates the provisional policy for a profile, always in BALANCED encoding
 * mode.
 */
package com.talnotia.skazka.media.pipeline;

public final class BenchmarkCandidatePolicies {
    private BenchmarkCandidatePolicies() {}

    public static ImageProfilePolicy forProfile(ImageProfile profile) {
        return ProvisionalMediaPolicies.forProfile(profile, MediaEncodingMode.BALANCED);
    }
}
