/*
 * Stand-in for CameraX's androidx.camera.core.ImageInfo: only the rotation BarcodeCaptureActivity
 * reads.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
