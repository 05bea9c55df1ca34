package de.fwinkel.android_stunnel;

/** Stand-in for the stunnel wrapper's pre-shared key: an identity and its secret. */
public class PreSharedKey {
    final String identity;
    final String key;

    public PreSharedKey(String identity, String key) {
        this.identity = identity;
        this.key = key;
    }
}
