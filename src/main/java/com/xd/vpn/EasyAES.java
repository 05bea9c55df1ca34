/*
 * Turns a Base64 string into plain text by AES decryption. The key is derived from the package
 * name and the first 16 decoded bytes serve as the IV.
 */
package com.xd.vpn;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what the API sends: Base64 of a 16-byte IV followed by AES/CBC/PKCS5Padding data, with
 * the key the SHA-256 of the app's package name.
 */
public class EasyAES {
    public static String decryptString(String data, Context context) {
        try {
            // SHA-256 gives 32 bytes, so this is AES-256.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            byte[] all = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(Arrays.copyOfRange(all, 16, all.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("EasyAES", "decrypt failed: " + e);
            // Any failure gives an empty string, which callers cannot tell from empty plain text.
            // Failures include bad Base64, fewer than 16 decoded bytes or wrong padding.
            return "";
        }
    }
}
