/*
 * Runs a camera preview and hands each preview frame to a ZXing reader limited to QR codes,
 * returning the first decoded text to the caller and finishing. Opening the camera needs both the
 * camera permission and a created preview surface, which can arrive in either order. So start is
 * called from the permission result, from surfaceCreated and from onResume, and it opens the
 * camera only once every condition holds. stop releases the camera on pause, on surface loss and
 * after a result, and leaves camera null so a later start can reopen it. Failures show a toast and
 * finish with RESULT_CANCELED.
 */
package tech.obrinia.companion;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;

/**
 * Shows the camera's preview and decodes its frames until a QR code is found; its text comes back
 * as RESULT_OK with the extra "pairCode".
 */
public final class PairScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request code checked in onRequestPermissionsResult, so answers to any other request are
     * ignored there.
     */
    private static final int PERMISSION = 13;

    /**
     * One reader is reused for every frame; the QR-only hint set in onCreate stays in force for
     * decodeWithState, and every frame ends with reset.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private Camera camera;
    private Camera.Size size;

    /**
     * Builds the view in code, a full-size SurfaceView with a hint at the bottom; the surface
     * callback, not onCreate, leads to start.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS,
                Collections.singletonList(BarcodeFormat.QR_CODE)));
        FrameLayout frame = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        frame.addView(preview);
        TextView hint = new TextView(this);
        hint.setText("将阅读器上的配对二维码放入取景框");
        hint.setTextColor(0xFFFAF8F1);
        hint.setBackgroundColor(0x99232A24);
        hint.setPadding(24, 16, 24, 16);
        frame.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(frame);
        // Without the permission nothing is opened here; start runs later, once the grant arrives
        // through onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, PERMISSION);
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request != PERMISSION) return;
        // An empty results array counts as a denial, like an explicit refusal.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
        else cancel("需允许相机权限才能扫码");
    }

    @Override public void surfaceCreated(SurfaceHolder created) {
        holder = created;
        start();
    }

    @Override public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder destroyed) {
        holder = null;
        stop();
    }

    // Opens the camera once both the permission and the preview surface are there.
    private void start() {
        // A non-null camera makes repeated calls do nothing, and isFinishing keeps a late surface
        // or resume from reopening the camera after cancel or a result.
        if (camera != null || holder == null || isFinishing()
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open returns null when the device has no back-facing camera and throws a
            // RuntimeException when it cannot connect, for example when the camera is in use.
            camera = Camera.open();
            if (camera == null) {
                cancel("未找到可用的相机");
                return;
            }
            // Read once here and used to interpret the bytes of every frame in onPreviewFrame.
            size = camera.getParameters().getPreviewSize();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException failure) {
            // Releases whatever was opened before the failure, so no camera stays held after
            // finishing.
            stop();
            cancel("无法打开相机");
        }
    }

    @Override public void onPreviewFrame(byte[] data, Camera source) {
        // Preview frames are NV21, whose first width × height bytes are the luminance plane.
        if (data == null || size == null || data.length < size.width * size.height) return;
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                            size.width, size.height, false))));
            // Stopping first clears the preview callback, so no later frame decodes again or sets
            // a second result.
            stop();
            setResult(RESULT_OK, new Intent().putExtra("pairCode", result.getText()));
            finish();
        } catch (ReaderException notFound) {
            // No code in this frame; the next one is tried.
        } finally {
            // Clears the reader's state after every attempt, whether or not a code was found.
            reader.reset();
        }
    }

    private void cancel(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void stop() {
        if (camera == null) return;
        // The callback is removed before stopPreview so no frame reaches this activity after
        // release.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // Nulling the field lets start open the camera again on the next resume or surface.
        camera = null;
    }

    @Override protected void onPause() {
        stop();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        start();
    }
}
