// Stand-in for the unavailable Google Mobile Ads SDK: compiled with the library for its build and
// tests only, and left out of the jar. Only the types the library names are here.
package com.google.android.gms.ads.admanager;

/**
 * Stand-in for the ad request; the library only names its Builder.
 */
public final class AdManagerAdRequest {
    private AdManagerAdRequest() {
    }

    /**
     * Stand-in for the request builder that mediators add targeting keys to.
     */
    public static final class Builder {
        /**
         * Unlike the SDK's builder, this one has no build() or targeting methods.
         */
        public Builder() {
        }
    }
}
