package com.xd.vpn;

/**
 * Stand-in for the outside encryption library that get_domain calls. It decodes nothing:
 * decryptOrNull answers with the API address set for this machine in the system property xd.api,
 * or null when none is set.
 */
public class Encryption {
    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption();
    }

    public String decryptOrNull(String data) {
        return System.getProperty("xd.api");
    }
}
