package ru.mirelor.calories.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.stringcare.library.SC;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.R;

/**
 * Small helpers used across the app.
 */
public class Tools {

    /**
     * Makes typed or stored number text ready for Integer.parseInt, Double.parseDouble or a
     * DecimalFormat with '.' as separator: the text is trimmed and a comma decimal separator
     * becomes a dot, so "2,5 " gives "2.5". Null, empty or blank text gives "0". Anything else is
     * left for the parser to accept or reject.
     */
    public static String prepareNumberString(String s) {
        if (s == null || s.trim().isEmpty()) return "0";
        return s.trim().replace(',', '.');
    }

    /**
     * Reads a server answer: the server sends its text as Base64 of the UTF-8 bytes. Null or empty
     * text gives "". Text that is not Base64 throws.
     */
    public static String decrypt(String text, Context context) throws GeneralSecurityException {
        if (text == null || text.trim().isEmpty()) return "";
        try {
            return new String(Base64.decode(text.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Bad answer", e);
        }
    }

    /**
     * The request date as the server calls take it, e.g. "2024-05-17 08:30:00".
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * The request signature: HMAC-SHA256 of the Android ID followed by formatDate(date), keyed
     * with the request key (R.string.llllllll, sent as "hash"), as lowercase hex.
     */
    public static String getAndroidIDHmac256plusDate(Context context, Date date) throws GeneralSecurityException {
        SC.init(context);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SC.reveal(R.string.llllllll).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] hash = mac.doFinal((Core.get().getAndroidID(context) + formatDate(date)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * The app's version name, or "" when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether a service of this app with the given class name is running now.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) return true;
        }
        return false;
    }
}
