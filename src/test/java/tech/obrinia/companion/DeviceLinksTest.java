/*
 * Robolectric tests of the device page's Bluetooth link and of the two-pane layout around a hinge.
 * The Bluetooth tests check the permission request, discovery by the reader's advertised service
 * UUID, the 6-byte time and time-zone write to the clock characteristic, disconnection, and the
 * messages for a disabled adapter or no reader found. The layout tests report a folding feature
 * through the window extensions and measure the two children of the ReaderPanes. Hinge reports
 * outlive a single test, so flat clears them after every test.
 */
package tech.obrinia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.window.extensions.WindowExtensionsProvider;
import androidx.window.extensions.layout.FoldingFeature;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {
    /**
     * Advertised service UUID; the clock characteristic UUID below differs only in its last digit.
     */
    private static final UUID SERVICE = UUID.fromString("de499553-5f33-4c15-9773-a256c6c40d0d");
    private static final UUID CLOCK = UUID.fromString("de499553-5f33-4c15-9773-a256c6c40d0e");
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @After public void flat() { hinge(null); }

    /**
     * A null bounds reports no folding feature; otherwise one flat hinge at the given window
     * bounds.
     */
    private static void hinge(Rect bounds) {
        WindowExtensionsProvider.getWindowExtensions().getWindowLayoutComponent().report(bounds == null
                ? Collections.emptyList()
                : Collections.singletonList(new FoldingFeature(bounds, FoldingFeature.TYPE_HINGE, FoldingFeature.STATE_FLAT)));
        Ui.idle();
    }

    /**
     * Opens MainActivity through Phone.classic and switches to the 设备 tab.
     */
    private static MainActivity devicePage() {
        MainActivity activity = Phone.classic().get();
        Ui.click(activity, "设备");
        return activity;
    }

    /** An advertisement that lists the reader's service. */
    private static ScanResult advertisement(BluetoothDevice device) {
        // 21 bytes of two AD structures: length 17 and type 0x07, a complete list of 128-bit
        // service UUIDs, with the UUID's 16 bytes little-endian, which is why the least
        // significant half is written first; then length 2, type 0x01, flags 0x06.
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        // RSSI of −50 dBm and timestamp 0; neither value is checked.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
    }

    @Test public void bluetoothPermissionIsAskedAndItsDenialExplained() {
        MainActivity activity = devicePage();
        Ui.click(activity, "搜索并连接阅读器蓝牙");
        // The request code 31 is what the answer below must carry to be handled.
        assertEquals(31, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting scan but denying connect must still produce the denial message.
        activity.onRequestPermissionsResult(31, BLUETOOTH, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(Ui.screen(activity).contains("需允许蓝牙权限才能发现阅读器"));
    }

    @Test public void readerFoundByItsServiceGetsTheClock() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        MainActivity activity = devicePage();
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The reader is advertising its service nearby.
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("0C:11:22:33:44:55");
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(reader));
        Ui.click(activity, "搜索并连接阅读器蓝牙");
        assertTrue(Ui.screen(activity).contains("正在连接阅读器蓝牙"));
        // The first GATT client the app opened on this device.
        BluetoothGatt gatt = shadowOf(reader).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CLOCK,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service with its writable clock characteristic is what the app looks for once the
        // connection is reported.
        shadowOf(gatt).addDiscoverableService(service);
        // Taken before connecting, so the written seconds must fall between this and five seconds
        // later.
        long before = System.currentTimeMillis() / 1000;
        shadowOf(gatt).notifyConnection(reader.getAddress());
        Ui.awaitText(activity, "蓝牙已连接 · 已发送时间与时区");
        // Expected payload, little-endian: 4 bytes of Unix seconds read as unsigned, then 2 bytes
        // of the UTC offset in minutes at that moment, for example 480 for UTC+8, 6 bytes in all.
        ByteBuffer written = ByteBuffer.wrap(shadowOf(gatt).getLatestWrittenBytes()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(6, written.capacity());
        long seconds = written.getInt() & 0xffffffffL;
        assertTrue(seconds >= before && seconds <= before + 5);
        assertEquals(TimeZone.getDefault().getOffset(seconds * 1000) / 60000, written.getShort());
        Ui.click(activity, "断开蓝牙");
        assertTrue(Ui.screen(activity).contains("已断开蓝牙"));
        // Disconnecting must also close the GATT client.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test public void bluetoothOffOrNoReaderIsReported() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        MainActivity activity = devicePage();
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        Ui.click(activity, "搜索并连接阅读器蓝牙");
        assertTrue(Ui.screen(activity).contains("请开启手机系统蓝牙"));
        shadowOf(adapter).setEnabled(true);
        Ui.click(activity, "搜索并连接阅读器蓝牙");
        assertTrue(Ui.screen(activity).contains("正在搜索。请在阅读器打开蓝牙。"));
        // Advancing the main looper by 12 seconds with no scan result must end the search with
        // 未发现阅读器蓝牙.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(Ui.screen(activity).contains("未发现阅读器蓝牙"));
    }

    /** The two panes of the first ReaderPanes on screen, as laid out. */
    private static View[] panes(View view) {
        if (view instanceof ReaderPanes) return new View[] {((ViewGroup) view).getChildAt(0), ((ViewGroup) view).getChildAt(1)};
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View[] found = panes(((ViewGroup) view).getChildAt(index));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Window coordinates; at mdpi one dp is one pixel, so they compare directly with the hinge
     * bounds.
     */
    private static int[] place(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    @Test @Config(qualifiers = "w800dp-h600dp-land-mdpi")
    public void verticalHingeSplitsTheLibraryAlongIt() {
        MainActivity activity = Phone.classic().get();
        hinge(new Rect(500, 0, 520, 600));
        View[] panes = panes(activity.getWindow().getDecorView());
        assertEquals(500, place(panes[0])[0] + panes[0].getWidth());
        assertEquals(520, place(panes[1])[0]);
        assertTrue(Ui.screen(activity).contains("我的书库"));
        assertFalse(Ui.screen(activity).contains("封面浏览"));
    }

    @Test @Config(qualifiers = "w500dp-h800dp-port-mdpi")
    public void horizontalHingePutsTheLayoutPreviewFirst() {
        MainActivity activity = devicePage();
        Ui.click(activity, "首页与目录布局");
        hinge(new Rect(0, 400, 500, 420));
        View[] panes = panes(activity.getWindow().getDecorView());
        assertEquals(400, place(panes[0])[1] + panes[0].getHeight());
        assertEquals(420, place(panes[1])[1]);
        assertTrue(String.join("\n", Ui.texts(panes[0])).contains("首页预览"));
        assertTrue(String.join("\n", Ui.texts(panes[1])).contains("首页模块"));
    }

    @Test @Config(qualifiers = "w700dp-h900dp-mdpi")
    public void wideWindowWithoutHingeSplitsEvenly() {
        MainActivity activity = Phone.classic().get();
        View[] panes = panes(activity.getWindow().getDecorView());
        assertEquals(panes[0].getWidth(), panes[1].getWidth());
        assertTrue(panes[0].getWidth() > 250);
    }
}
