package de.fwinkel.android_stunnel;

/** Stand-in for the stunnel wrapper's cipher choice, as stunnel names it. */
public enum SSLCipher {
    PSK
}
