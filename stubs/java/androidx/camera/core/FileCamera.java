/*
 * The stand-in camera behind the CameraX stand-ins (no CameraX class of this name): it takes its
 * frames from an image file on this machine, named by the system property "stub.camera.image"
 * (PNG, JPEG, BMP or GIF, read with javax.imageio each frame, so the file may change while the
 * "camera" runs). A frame is the picture's luminance (the Y plane of a YUV_420_888 image), what
 * the barcode scanner reads. No property or no readable file: no frame.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class FileCamera {
    public static final String IMAGE_PROPERTY = "stub.camera.image";

    /** The frame file the setting names, or null. */
    public File getFrameFile() {
        String path = System.getProperty(IMAGE_PROPERTY);
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /** Takes one frame, or returns null when there is no readable frame file. */
    public Image takeFrame() {
        File file = getFrameFile();
        if (file == null || !file.isFile()) return null;
        BufferedImage picture;
        try {
            picture = ImageIO.read(file);
        } catch (IOException e) {
            return null;
        }
        if (picture == null) return null;
        int width = picture.getWidth(), height = picture.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                luminance[y * width + x] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
            }
        }
        return new FrameImage(width, height, luminance, System.nanoTime());
    }

    /** A grey frame: one Y plane, one byte a pixel. */
    static class FrameImage extends Image {
        private final int width, height;
        private final long timestamp;
        private final Plane[] planes;

        FrameImage(int width, int height, final byte[] luminance, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return FrameImage.this.width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(luminance).asReadOnlyBuffer();
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Rect getCropRect() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
