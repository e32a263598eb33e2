/*
 * Checks the pairing scanner from both ends: the device page starts it and fed camera frames until
 * it returns the decoded text, it cancels when the camera permission is refused, and
 * PairCode.parse accepts only well-formed codes. frame paints a QR code into a blank preview image
 * so the shadow camera can deliver it as a captured frame.
 */
package tech.obrinia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PairScanTest {
    /**
     * The host's %3A decodes to the colon before the port, as parseKeepsOnlyPairingCodes expects.
     */
    private static final String LAN = "obrinia://pair?key=0123456789abcdef0123456789abcdef&host=192.0.2.7%3A8080";

    /** The camera's frame: an NV21 image whose luminance shows the text as a QR code, or is blank. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // NV21 holds a full-size luminance plane followed by half as many chroma bytes, so a 640 ×
        // 480 preview needs 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        if (text == null) return data;
        // The code is square in the top-left corner: for a 640 × 480 frame it is 480 × 480, and
        // the chroma bytes stay 255.
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (code.get(x, y)) data[y * size.width + x] = 0;
        return data;
    }

    @Test public void scanFromTheDevicePageReturnsTheCode() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Granting before the activity is built keeps the scanner from asking for the permission.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "传统模式");
        Ui.click(main, "设备");
        Ui.click(main, "扫码连接");
        // The device page must start the scanner for a result with request code 12.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PairScanActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(12, request.requestCode);

        PairScanActivity scan = Robolectric.buildActivity(PairScanActivity.class, request.intent).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric creates no real surface, so the callbacks are fired by hand; the camera
        // field read next must be set by then.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A blank frame decodes to nothing and must leave the scanner open.
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        assertFalse(scan.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(size, LAN));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(LAN, result.getStringExtra("pairCode"));
    }

    @Test public void withoutTheCameraPermissionTheScanIsCancelled() {
        PairScanActivity scan = Robolectric.buildActivity(PairScanActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PERMISSION_DENIED; refusing must cancel the scan and explain why in a toast.
        scan.onRequestPermissionsResult(13, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertEquals("需允许相机权限才能扫码", ShadowToast.getTextOfLatestToast());
    }

    @Test public void parseKeepsOnlyPairingCodes() {
        PairCode lan = PairCode.parse(LAN);
        assertEquals("0123456789abcdef0123456789abcdef", lan.key);
        assertEquals("192.0.2.7:8080", lan.host);
        // A 12-character key with ssid and password gives a hotspot code whose fields are
        // URL-decoded: + and %20 to spaces, %26 to &, and UTF-8 escapes to characters.
        PairCode hotspot = PairCode.parse("obrinia://pair?key=0A1b2C3d4E5f&ssid=Read+Pico%20%E4%B9%A6&password=pass%26word1");
        assertEquals("0A1b2C3d4E5f", hotspot.key);
        assertEquals("", hotspot.host);
        assertEquals("Read Pico 书", hotspot.ssid);
        assertEquals("pass&word1", hotspot.password);
        // Each of these must give null: an uppercase 32-digit key, a LAN key without host, a
        // non-hex digit, no ssid, a 33-character ssid, a 5-character password, an https link and
        // null text.
        assertNull(PairCode.parse("obrinia://pair?key=0123456789ABCDEF0123456789ABCDEF&host=192.0.2.7"));
        assertNull(PairCode.parse("obrinia://pair?key=0123456789abcdef0123456789abcdef"));
        assertNull(PairCode.parse("obrinia://pair?key=0a1b2c3d4e5g&ssid=Pico&password=password1"));
        assertNull(PairCode.parse("obrinia://pair?key=0a1b2c3d4e5f&password=password1"));
        assertNull(PairCode.parse("obrinia://pair?key=0a1b2c3d4e5f&ssid=" + "x".repeat(33) + "&password=password1"));
        assertNull(PairCode.parse("obrinia://pair?key=0a1b2c3d4e5f&ssid=Pico&password=short"));
        assertNull(PairCode.parse("https://example.com/?key=0a1b2c3d4e5f&ssid=Pico&password=password1"));
        assertNull(PairCode.parse(null));
    }
}
