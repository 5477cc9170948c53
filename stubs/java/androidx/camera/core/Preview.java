/*
 * Stand-in for CameraX's androidx.camera.core.Preview: shows the stand-in camera's frame file in
 * the PreviewView whose surface provider it was given.
 */
package androidx.camera.core;

import java.io.File;

public class Preview extends UseCase {

    /** What shows the preview (PreviewView's). */
    public interface SurfaceProvider {
        /** Shows the frame file; null clears the preview. */
        void showFrame(File frameFile);
    }

    private SurfaceProvider surfaceProvider;
    private FileCamera camera;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        if (camera != null && surfaceProvider != null) surfaceProvider.showFrame(camera.getFrameFile());
    }

    @Override
    public void bind(FileCamera camera) {
        this.camera = camera;
        if (surfaceProvider != null) surfaceProvider.showFrame(camera.getFrameFile());
    }

    @Override
    public void unbind() {
        camera = null;
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
