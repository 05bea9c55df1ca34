package com.google.android.gms.ads.nativead;

/** Stand-in for the ads SDK's native ad: a placeholder with a headline. */
public class NativeAd {
    public String getHeadline() {
        // The headline is fixed here, while the SDK returns the loaded ad's own headline.
        return "Ad";
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
