package com.google.android.gms.ads;

/** Stand-in for the ads SDK's native ad listener. */
public abstract class AdListener {
    /**
     * The SDK's AdListener also has onAdLoaded, onAdOpened, onAdClicked and more.
     */
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
