/*
 * Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider: binds use cases to the
 * stand-in camera (androidx.camera.core.FileCamera, frames from an image file) until unbindAll or
 * the lifecycle owner's destruction. Only the members BarcodeCaptureActivity calls.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.FileCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Every use case is bound to the one FileCamera whatever the selector picks, and no call checks
 * the thread; CameraX opens the camera the selector picks and requires the main thread.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider instance = new ProcessCameraProvider();

    private final FileCamera camera = new FileCamera();
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /** The provider, ready at once: the future is already done. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return instance;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return instance;
            }
        };
    }

    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        for (UseCase useCase : useCases) {
            // A use case that is already bound is skipped here even when another lifecycle owner
            // bound it, where CameraX throws for a use case bound to a different owner.
            if (bound.contains(useCase)) continue;
            bound.add(useCase);
            useCase.bind(camera);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbind(useCases);
        });
    }

    private synchronized void unbind(UseCase[] useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase)) useCase.unbind();
        }
    }

    public synchronized void unbindAll() {
        for (UseCase useCase : bound) useCase.unbind();
        bound.clear();
    }
}
