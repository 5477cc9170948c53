/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode: one decoded code. Only the
 * members BarcodeCaptureActivity uses.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;

    private final int format;
    private final String rawValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }
}
