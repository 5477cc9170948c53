/*
 * Stand-in for CameraX's androidx.camera.core.ImageProxy: one frame handed to an analyzer. As in
 * CameraX, the next frame comes only after this one is closed.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
