/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner: decodes the image's
 * luminance (the Y plane) with ZXing, looking only for the formats of its options. The answer is
 * a play-services Task, as ML Kit's: the codes found (none when there is no code), or a failure for
 * an image it can't read.
 */
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> answer = new TaskCompletionSource<>();
        try {
            answer.setResult(decode(image));
        } catch (RuntimeException e) {
            answer.setException(e);
        }
        return answer.getTask();
    }

    /** Closes the scanner, as ML Kit's: this stand-in holds nothing to release. */
    public void close() {
    }

    private List<Barcode> decode(InputImage input) {
        Image image = input.getMediaImage();
        Image.Plane luminance = image.getPlanes()[0];
        ByteBuffer buffer = luminance.getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        int rowStride = luminance.getRowStride();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride,
                data.length / rowStride, 0, 0, image.getWidth(), image.getHeight(), false);

        List<BarcodeFormat> formats = new ArrayList<>();
        Map<BarcodeFormat, Integer> codes = new EnumMap<>(BarcodeFormat.class);
        for (int format : options.getFormats()) {
            if (format == Barcode.FORMAT_EAN_13) formats.add(BarcodeFormat.EAN_13);
            if (format == Barcode.FORMAT_EAN_8) formats.add(BarcodeFormat.EAN_8);
        }
        codes.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        codes.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        List<Barcode> found = new ArrayList<>();
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            found.add(new Barcode(codes.get(result.getBarcodeFormat()), result.getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return found;
    }
}
