// Stand-in for the unavailable Google Mobile Ads SDK: compiled with the library for its build and
// tests only, and left out of the jar. Only the members the library reads by reflection are here.
package com.google.android.gms.ads.nativead;

import android.net.Uri;

import java.util.List;

/**
 * Stand-in for a loaded native ad. Tests build it with the values its getters return.
 */
public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final List<Image> images;

    /**
     * The SDK's NativeAd is abstract; here each getter returns just what this constructor was
     * given.
     */
    public NativeAd(String headline, String body, String callToAction, String advertiser, List<Image> images) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.images = images;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public List<Image> getImages() {
        return images;
    }

    /**
     * Stand-in for an ad image; the library reads only its URI.
     */
    public static class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
