// Stand-in for the unavailable Google Mobile Ads SDK: compiled with the library for its build and
// tests only, and left out of the jar. Only the members the library reads by reflection are here.
package com.google.android.gms.ads.nativead;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a custom-format native ad. Tests build it with its text and image assets; an asset
 * name may have both.
 */
public class NativeCustomFormatAd {
    private final Map<String, ? extends CharSequence> texts;
    private final Map<String, NativeAd.Image> images;

    /**
     * The SDK's NativeCustomFormatAd is an interface; here both maps are kept as given, not
     * copied.
     */
    public NativeCustomFormatAd(Map<String, ? extends CharSequence> texts, Map<String, NativeAd.Image> images) {
        this.texts = texts;
        this.images = images;
    }

    /**
     * The text asset names first, then the image-only ones, each once.
     */
    public List<String> getAvailableAssetNames() {
        Set<String> names = new LinkedHashSet<>(texts.keySet());
        names.addAll(images.keySet());
        return new ArrayList<>(names);
    }

    public CharSequence getText(String assetName) {
        return texts.get(assetName);
    }

    public NativeAd.Image getImage(String assetName) {
        return images.get(assetName);
    }
}
