/*
 * Stand-in for CameraX's androidx.camera.core.UseCase: what ProcessCameraProvider binds to the
 * stand-in camera. bind/unbind are the stand-in's own plumbing, called by ProcessCameraProvider.
 */
package androidx.camera.core;

public abstract class UseCase {
    /** Called when the use case is bound to the camera (the frame file). */
    public abstract void bind(FileCamera camera);

    /** Called when the use case is unbound; no frames reach it afterwards. */
    public abstract void unbind();
}
