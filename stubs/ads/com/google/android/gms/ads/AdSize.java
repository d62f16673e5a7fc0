// Stand-in for Google Mobile Ads, which is not served here: only the members that the app calls.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner's size in dp. The adaptive size is as wide as asked and 50 dp high. */
public class AdSize {
    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The SDK derives the height from the screen; this stub always gives 50.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
