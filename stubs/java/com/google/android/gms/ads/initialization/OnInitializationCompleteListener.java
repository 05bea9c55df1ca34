package com.google.android.gms.ads.initialization;

/** Stand-in for the ads SDK's set-up listener. */
public interface OnInitializationCompleteListener {
    /**
     * This takes an Object, where the SDK's method takes an InitializationStatus.
     */
    void onInitializationComplete(Object initializationStatus);
}
