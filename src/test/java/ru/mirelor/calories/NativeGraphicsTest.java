/*
 * Checks two screens under native graphics: the water buttons' labels measured with real text
 * layout, and the barcode scanner drawing a frame decoded from a PNG file. start() makes a profile
 * current and brings up MainActivity. The scanner test points FileCamera at a picture through a
 * system property and registers one back camera before the activity chain starts. The @After step
 * clears that property again.
 */
package ru.mirelor.calories;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.camera.core.FileCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.activities.SearchProductActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screens draw with real text measuring and image decoding, the graphics mode of the
 * start command. Runs in its own surefire execution: a second graphics mode in one JVM would load
 * the app's native library into a second class loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeGraphicsTest {
    /**
     * Holds the PNG the scanner test writes; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The property is JVM-wide, so it is cleared here; otherwise a later test in the same JVM
     * would see the file camera still pointed at a deleted picture.
     */
    @After
    public void noCamera() {
        System.clearProperty(FileCamera.IMAGE_PROPERTY);
    }

    /**
     * Creates a profile, stores its id as current_profile_id and only then builds MainActivity, so
     * the activity's start already finds a current profile.
     */
    private static MainActivity start() throws Exception {
        Profile profile = Profile.newInstance();
        profile.setName("Анна");
        Profile.getDAO().create(profile);
        Core.get().getPreferences().edit().putInt("current_profile_id", profile.getId()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the views are laid
        // out before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theWaterButtonsLabelsStayOnOneLine() throws Exception {
        MainActivity main = start();
        // All four water buttons are checked on a 360 by 640 dp screen; the assertion message is
        // the button's own text, which names the one that wrapped.
        int[] buttons = {R.id.waterGlassBtn, R.id.waterHalfGlassBtn, R.id.waterQuarterGlassBtn, R.id.waterCustomBtn};
        for (int id : buttons) {
            Button button = main.findViewById(id);
            // getLayout() is the text layout measured with native graphics; a label that wraps
            // gives a line count of 2 or more.
            assertEquals(button.getText().toString(), 1, button.getLayout().getLineCount());
        }
    }

    @Test
    public void theScannerShowsTheCamerasFrame() throws Exception {
        // A 64 by 48 picture; its width, 64, is what the frame must come back with.
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        File file = folder.newFile("table.png");
        ImageIO.write(picture, "png", file);
        System.setProperty(FileCamera.IMAGE_PROPERTY, file.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // One back-facing camera with id 0 and a 1280 by 720, 30 fps high-quality profile
        // registered with the shadows, so the scanner finds a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 0, 0, 0, 30, 1280, 720, 0, 0, 0, 0));
        MainActivity main = start();

        main.findViewById(R.id.fab).performClick();
        // The FAB opens EditEatingActivity; building it with setup() makes it start
        // SearchProductActivity right away, whose intent is read next.
        Intent editRequest = shadowOf(main).getNextStartedActivity();
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, editRequest).setup().get();
        Intent searchRequest = shadowOf(edit).getNextStartedActivity();
        SearchProductActivity search = Robolectric.buildActivity(SearchProductActivity.class, searchRequest).setup().get();
        search.findViewById(R.id.searchProductScanBtn).performClick();
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // The frame is taken to be the first child of the view finder, an ImageView.
        ImageView frame = (ImageView) ((ViewGroup) scanner.findViewById(R.id.viewFinder)).getChildAt(0);
        // Frames arrive from the background: up to 200 rounds of 20 ms, about 4 s, each idling the
        // main looper so a posted frame is shown.
        for (int i = 0; i < 200 && frame.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A width of 64 shows the picture reached the screen at its full size; the scanner must
        // also still be open, not finished on a camera error.
        assertEquals(64, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
        assertFalse(scanner.isFinishing());
    }
}
