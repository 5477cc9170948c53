/*
 * Robolectric tests of barcode scanning. Before each test, a picture of an EAN-13 code is written
 * to a PNG that FileCamera is pointed at, one back camera with a 1280x720 profile is registered,
 * and StubServer is started with its URL stored as server_url. The main test scans from the
 * product search with no own product for the code, fills and saves the product editor, runs the
 * MainBaseService request that posts unsent codes and checks the server copy and the sync flag. It
 * then scans again and expects the eating editor to pick the saved product. The other test checks
 * that the scanner waits for the camera permission. After each test, async calls settle, the
 * property is cleared and the server stops.
 */
package ru.mirelor.calories.products;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.widget.EditText;

import androidx.camera.core.FileCamera;
import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ru.mirelor.calories.AsyncCalls;
import ru.mirelor.calories.BarcodeCaptureActivity;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.activities.SearchProductActivity;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditProductActivity;
import ru.mirelor.calories.server.ProductCalls;
import ru.mirelor.calories.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    /** The "camera" looks at a picture of this EAN-13 code (check digit 3 added by the writer). */
    private static final String CODE = "4601234567893";

    @Before
    public void camera() throws Exception {
        // Only the first twelve digits go to the writer, which appends the check digit; the
        // picture is 380 by 160 pixels.
        BitMatrix bars = new EAN13Writer().encode(CODE.substring(0, 12), BarcodeFormat.EAN_13, 380, 160);
        BufferedImage picture = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Each set bit becomes a black pixel and every other pixel white, giving the contrast a
        // decoder needs.
        for (int x = 0; x < bars.getWidth(); x++)
            for (int y = 0; y < bars.getHeight(); y++) picture.setRGB(x, y, bars.get(x, y) ? 0 : 0xffffff);
        File file = folder.newFile("shelf.png");
        ImageIO.write(picture, "png", file);
        // FileCamera reads the picture path from this system property; it is cleared after each
        // test.
        System.setProperty(FileCamera.IMAGE_PROPERTY, file.getPath());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera at index 0 with a high-quality 1280x720 profile, so the scanner
        // has a camera and a size to open.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 0, 0, 0, 30, 1280, 720, 0, 0, 0, 0));

        server = new StubServer(0);
        server.start();
        // The app's server calls go to the stub because its URL is stored under server_url.
        Core.get().getPreferences().edit().putString("server_url", server.getUrl()).commit();
    }

    @After
    public void stop() throws InterruptedException {
        // Pending async calls settle first, while the server is still there to answer them.
        AsyncCalls.settle();
        System.clearProperty(FileCamera.IMAGE_PROPERTY);
        server.stop();
    }

    /** Scans from the eating editor's product search and hands the answer back to the editor. */
    private static EditEatingActivity scanFromSearch(MainActivity main) throws Exception {
        // The floating button opens EditEatingActivity, which starts the product search by itself
        // once set up.
        main.findViewById(R.id.fab).performClick();
        Intent editRequest = shadowOf(main).getNextStartedActivity();
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, editRequest).setup().get();
        Intent searchRequest = shadowOf(edit).getNextStartedActivity();
        SearchProductActivity search = Robolectric.buildActivity(SearchProductActivity.class, searchRequest).setup().get();
        search.findViewById(R.id.searchProductScanBtn).performClick();
        Intent scanRequest = shadowOf(search).getNextStartedActivity();
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanRequest).setup().get();
        // The scanner finishes on its own after decoding, so the test polls for that.
        Kit.waitFor(scanner::isFinishing);
        assertEquals(CODE, shadowOf(scanner).getResultIntent().getStringExtra(BarcodeCaptureActivity.BARCODE));
        // The scan result goes to the search, which must pass it on by finishing with its own
        // result.
        shadowOf(search).receiveResult(scanRequest, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertTrue(search.isFinishing());
        // The search result goes to the editor, and idling lets it act on the code.
        shadowOf(edit).receiveResult(searchRequest, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Kit.idle();
        return edit;
    }

    @Test
    public void scannedCodeBecomesAnOwnProductThatIsPostedToTheServer() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.CAMERA);
        // A current profile is needed before MainActivity starts.
        Profile profile = Profile.newInstance();
        profile.setName("Анна");
        profile.setCaloriesLimit(2000);
        Profile.getDAO().create(profile);
        // Both values are committed before MainActivity is built, so its startup reads them.
        Core.get().getPreferences().edit().putInt("current_profile_id", profile.getId())
                .putString("processed_main_base_version_str", "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Kit.idle();

        // No own product has the code: the product editor gets it.
        Intent newProduct = shadowOf(scanFromSearch(main)).getNextStartedActivity();
        // No own product has the code, so the editor is expected to open the product editor
        // instead.
        assertEquals(EditProductActivity.class.getName(), newProduct.getComponent().getClassName());
        EditProductActivity editor = Robolectric.buildActivity(EditProductActivity.class, newProduct).setup().get();
        // The product editor arrives with the scanned code filled in.
        assertEquals(CODE, ((EditText) editor.findViewById(R.id.editProductBarcode)).getText().toString());
        ((EditText) editor.findViewById(R.id.editProductName)).setText("Йогурт питьевой");
        ((EditText) editor.findViewById(R.id.editProductProteins)).setText("2.9");
        ((EditText) editor.findViewById(R.id.editProductFats)).setText("1.5");
        ((EditText) editor.findViewById(R.id.editProductCarbohydrates)).setText("10.3");
        ((EditText) editor.findViewById(R.id.editProductCalories)).setText("66");
        editor.findViewById(R.id.editProductSaveBtn).performClick();
        CustomProduct saved = CustomProduct.getDAO().getProductByBarcode(CODE);
        assertEquals("Йогурт питьевой", saved.getName());
        // A freshly saved product is not yet marked as sent.
        assertFalse(saved.isSync());

        // The editor asked MainBaseService to post the unsent codes; "OK" marks them sent.
        Intent send;
        // Skips other started services until the send request appears; if none was started, the
        // loop fails.
        do send = app.getNextStartedService(); while (!"ru.mirelor.calories.mainBase.sendBarcodes".equals(send.getAction()));
        // The service is run by hand, since Robolectric only records its start.
        Kit.runService(send);
        // Reads back what the stub server received for the code.
        ProductCalls.Product posted = ProductCalls.of(server).findByBarcode(CODE);
        assertEquals("Йогурт питьевой", posted.name);
        assertEquals(66, posted.calories, 0.001);
        // The stub's answer marks the stored product as sent.
        assertTrue(CustomProduct.getDAO().queryForId(saved.getId()).isSync());
        assertFalse(Core.get().getPreferences().getBoolean("alter_dns", true));

        // Scanned again, the code picks that product in the eating editor.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new MainActivity, so the second scan starts from a fresh main screen.
        Kit.idle();
        EditEatingActivity edit = scanFromSearch(main);
        // The code now matches an own product, so the eating editor shows its name instead of
        // opening the product editor.
        assertEquals("Йогурт питьевой", ((EditText) edit.findViewById(R.id.editEatingProductName)).getText().toString());
    }

    @Test
    public void theCameraStartsOnceThePermissionIsGranted() throws Exception {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        // The scanner asks for the camera with request code 10, which the callback below must
        // repeat.
        assertEquals(10, shadowOf(scanner).getLastRequestedPermission().requestCode);
        // A short wait plus idling shows that without the permission no scan happens and the
        // scanner stays open.
        Thread.sleep(300);
        Kit.idle();
        assertFalse(scanner.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not deliver the answer itself, so the test grants the permission and
        // calls the callback directly.
        scanner.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Kit.waitFor(scanner::isFinishing);
        // Once granted, the camera starts and the scanner finishes with the full thirteen-digit
        // code.
        assertEquals(CODE, shadowOf(scanner).getResultIntent().getStringExtra(BarcodeCaptureActivity.BARCODE));
    }
}
