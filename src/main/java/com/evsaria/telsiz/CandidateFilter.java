/*
 * Accepts a candidate-type set that holds relay, or holds srflx when relay isn't required.
 */
package com.evsaria.telsiz;

import java.util.Set;

abstract class CandidateFilter {
    static boolean isUsableCandidate(Set candidateTypes, boolean requireRelay) {
        return candidateTypes.contains("relay")
            || !requireRelay && candidateTypes.contains("srflx");
    }
}
