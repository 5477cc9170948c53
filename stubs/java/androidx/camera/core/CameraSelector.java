/*
 * Stand-in for CameraX's androidx.camera.core.CameraSelector (CameraX needs a camera and Android
 * native code, which this machine has not). Only the member BarcodeCaptureActivity uses: the stand-in
 * camera (FileCamera) is the only camera, whatever the selector.
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
