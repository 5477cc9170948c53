/*
 * Stand-in for the StringCare library (com.stringcare.library.SC), which no registry serves.
 * reveal() returns what the string resource holds, decoding nothing; obfuscate() encodes a value
 * for the app's requests with plain Base64.
 */
package com.stringcare.library;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class SC {
    private static Context context;

    public static void init(Context context) {
        SC.context = context.getApplicationContext();
    }

    public static String reveal(int id) {
        return context.getString(id);
    }

    public static String obfuscate(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
