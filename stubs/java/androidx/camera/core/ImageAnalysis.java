/*
 * Stand-in for CameraX's androidx.camera.core.ImageAnalysis: while bound and given an analyzer, it
 * hands the stand-in camera's frames to the analyzer on the analyzer's executor, about every
 * FRAME_INTERVAL_MS, the next only after the last was closed (CameraX's keep-only-latest).
 */
package androidx.camera.core;

import android.media.Image;
import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ImageAnalysis extends UseCase {
    public static final long FRAME_INTERVAL_MS = 100;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-camera-frames");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Kept but never read: frames have the size of the image file, unlike CameraX, where the
     * target resolution sets the size of the analysis frames.
     */
    private final Size targetResolution;
    private Executor executor;
    private Analyzer analyzer;
    private FileCamera camera;
    private ScheduledFuture<?> ticks;
    /** True while a frame is with the analyzer (not closed yet). */
    private boolean frameOut;

    private ImageAnalysis(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        update();
    }

    public synchronized void clearAnalyzer() {
        analyzer = null;
        update();
    }

    @Override
    public synchronized void bind(FileCamera camera) {
        this.camera = camera;
        update();
    }

    @Override
    public synchronized void unbind() {
        camera = null;
        update();
    }

    private void update() {
        boolean run = camera != null && analyzer != null;
        if (run && ticks == null) {
            ticks = clock.scheduleWithFixedDelay(this::tick, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        } else if (!run && ticks != null) {
            ticks.cancel(false);
            ticks = null;
        }
    }

    private void tick() {
        final Analyzer target;
        final Executor on;
        final Image image;
        synchronized (this) {
            if (frameOut || camera == null || analyzer == null) return;
            image = camera.takeFrame();
            if (image == null) return;
            frameOut = true;
            target = analyzer;
            on = executor;
        }
        final ImageProxy proxy = new ImageProxy() {
            private boolean closed;

            @Override
            public Image getImage() {
                return image;
            }

            @Override
            public ImageInfo getImageInfo() {
                return () -> 0;
            }

            @Override
            public void close() {
                synchronized (ImageAnalysis.this) {
                    if (closed) return;
                    closed = true;
                    frameOut = false;
                }
            }
        };
        try {
            on.execute(() -> target.analyze(proxy));
        } catch (RuntimeException e) {
            // The executor was shut down: the frame is dropped.
            proxy.close();
        }
    }

    public static class Builder {
        private Size targetResolution;

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }
}
