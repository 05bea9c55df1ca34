package com.google.android.gms.ads;

/** Stand-in for the ads SDK's error. */
public class AdError {
    private final String message;

    /**
     * This holds only a message, while the SDK's AdError also has a code and a domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError: " + message;
    }
}
