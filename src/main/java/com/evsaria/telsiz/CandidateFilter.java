package com.evsaria.telsiz;

import java.util.Set;

abstract class CandidateFilter {
    /**
     * A relay candidate is always usable. srflx is usable only when the flag is false.
     */
    static boolean isUsableCandidate(Set dualStackEnabled, boolean ipVersion) {
        return dualStackEnabled.contains("relay")
            || !ipVersion && dualStackEnabled.contains("srflx");
    }
}
