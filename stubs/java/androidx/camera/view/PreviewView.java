/*
 * Stand-in for CameraX's androidx.camera.view.PreviewView: shows the stand-in camera's frame file
 * as a picture.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final ImageView picture;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        // Decodes the whole frame file into a picture on the UI thread instead of streaming camera
        // frames to a surface, as CameraX's PreviewView does.
        return frameFile -> post(() -> picture.setImageBitmap(
                frameFile == null ? null : BitmapFactory.decodeFile(frameFile.getPath())));
    }
}
