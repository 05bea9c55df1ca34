package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Stand-in for the ads SDK's interstitial: a load answers with an ad, and a show reports shown,
 * then dismissed a second later; nothing is fetched or drawn.
 */
public class InterstitialAd {
    private FullScreenContentCallback callback = new FullScreenContentCallback() {
    };

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // This always succeeds and ignores the ad unit and request, while the SDK calls
        // onAdFailedToLoad when nothing can be fetched.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Log.i("InterstitialAd", "shown");
        callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).postDelayed(callback::onAdDismissedFullScreenContent, 1000);
    }
}
