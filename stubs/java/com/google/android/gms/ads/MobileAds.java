package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the ads SDK, which is not served: it fetches nothing and says it is ready. */
public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // This passes null, where the SDK passes an InitializationStatus.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
    }
}
