/*
 * Scans EAN-13 and EAN-8 barcodes with the back camera and returns the first value found to the
 * calling activity. onCreate either starts the camera or asks for the camera permission, and
 * onRequestPermissionsResult starts it once the permission is granted. startCamera binds a preview
 * and an image analyzer, and each frame goes to the ML Kit scanner on a single background thread.
 * The first non-empty result ends the activity with RESULT_OK and the raw value under BARCODE.
 * onDestroy shuts down the executor and the scanner.
 */
package ru.mirelor.calories;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeCaptureActivity extends AppCompatActivity {
    public final static String BARCODE = "barcode";
    private ExecutorService cameraExecutor;
    /**
     * Field initializers run top to bottom, so options must stay above scanner, which reads it.
     */
    private BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8).build();
    private final BarcodeScanner scanner = BarcodeScanning.getClient(options);
    private final String[] REQUIRED_PERMISSIONS = { Manifest.permission.CAMERA};
    private String check = "";
    private boolean allPermissionsGranted(){
        for(int i =0; i<REQUIRED_PERMISSIONS.length;i++) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), REQUIRED_PERMISSIONS[i])!= PackageManager.PERMISSION_GRANTED){
                return  false;
            }
        }
        return true;
    }
    private boolean check(String x){
        return true;
    }
    private void startCamera() {
        // The provider arrives asynchronously; the listener runs on the main thread, where
        // findViewById and bindToLifecycle may be called.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider provider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder()
                        .build();
                preview.setSurfaceProvider(((PreviewView) findViewById(R.id.viewFinder)).getSurfaceProvider());
                // The analysis resolution asked for is the frame size of the device's high-quality
                // camcorder profile; CameraX treats it as a target and may pick a nearby supported
                // size.
                CamcorderProfile camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(camProfile.videoFrameWidth, camProfile.videoFrameHeight))
                        .build();
                check = "";
                // Frames are analyzed on cameraExecutor. onCreate calls startCamera before it
                // creates the executor. This works because the listener is posted to the main
                // thread and only runs after onCreate returns.
                imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
                    @SuppressLint("UnsafeExperimentalUsageError") Image mediaImage = imageProxy.getImage();
                    if (mediaImage != null) {
                        InputImage image =
                                InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                        // A successful scan with an empty list leaves the camera running, so the
                        // next frame is tried.
                        scanner.process(image).addOnSuccessListener(barcodes -> {
                                    if (barcodes.size()>0) {
                                        Intent intent = new Intent();
                                        // When a frame holds several barcodes, only the first
                                        // detected one is returned.
                                        intent.putExtra(BARCODE, barcodes.get(0).getRawValue());
                                        setResult(MainActivity.RESULT_OK, intent);
                                        // Unbinding the camera and clearing the analyzer stop
                                        // further frames from being scanned while the activity
                                        // finishes.
                                        provider.unbindAll();
                                        imageAnalysis.clearAnalyzer();
                                        finish();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    // A failed scan of one frame is ignored, and scanning goes on
                                    // with later frames.
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                                    @Override
                                    public void onComplete(@NonNull Task<List<Barcode>> task) {
                                        // Closing the proxy after either success or failure lets
                                        // CameraX deliver the next frame; analysis stalls while a
                                        // proxy stays open.
                                        imageProxy.close();
                                    }
                                });
                    }
                });
                // Clears any use cases bound earlier before binding again. Binding to this
                // activity makes the camera follow its lifecycle.
                provider.unbindAll();
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        if(allPermissionsGranted()) {
            startCamera();
            cameraExecutor = Executors.newSingleThreadExecutor();
        } else {
            // Request code 10 is the value that onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this,REQUIRED_PERMISSIONS, 10);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer to request 10: the camera starts once it is granted, a refusal closes.
        if (requestCode != 10) return;
        if (allPermissionsGranted()) {
            cameraExecutor = Executors.newSingleThreadExecutor();
            startCamera();
        } else finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The executor is still null when the permission was never granted, hence the check.
        if (cameraExecutor != null) cameraExecutor.shutdown();
        scanner.close();
    }
}
