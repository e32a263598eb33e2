/*
 * Scans for a Bluetooth LE peripheral advertising one fixed service, connects to the first match,
 * finds its clock characteristic and writes the phone's time and UTC offset, then repeats the
 * write every 30 minutes. start checks permissions and scans, the scan callback opens the link,
 * and the GATT callbacks chain discovery, writes and scheduling. Every callback posts to the main
 * handler, so all fields change on that one thread. close resets scan, link and timers, and start
 * calls it first.
 */
package tech.obrinia.companion;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;

final class BleLink {
    /**
     * Request code passed to requestPermissions when start finds a permission missing.
     */
    static final int PERMISSIONS = 31;
    private static final ParcelUuid SERVICE = ParcelUuid.fromString("de499553-5f33-4c15-9773-a256c6c40d0d");
    private static final UUID CLOCK = UUID.fromString("de499553-5f33-4c15-9773-a256c6c40d0e");

    private final Activity activity;
    private final Handler main;
    private final Consumer<String> status;
    private BluetoothGatt connection;
    private BluetoothLeScanner scanner;
    private BluetoothGattCharacteristic clock;
    /**
     * True only while a scan runs; late scan results and the scan timeout do nothing once it is
     * false.
     */
    private boolean searching = false;
    private boolean connected = false;
    /**
     * Set when the peripheral was unbonded at discovery; the first successful write is then
     * followed by one more before the 30-minute schedule starts.
     */
    private boolean refreshAfterPairing;
    /**
     * Held as one instance so removeCallbacks can find it; a fresh this::sendTime would be a
     * different object and would not match.
     */
    private final Runnable clockTick = this::sendTime;

    private final ScanCallback found = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult result) {
            main.post(() -> {
                // Several results can arrive before the scan stops; only the first still sees
                // searching true.
                if (!searching) return;
                stopScan();
                status.accept("正在连接阅读器蓝牙");
                connection = result.getDevice().connectGatt(activity, false, gatt, BluetoothDevice.TRANSPORT_LE);
                // Gives up if the link is not up within 12 s; close cancels it by its token.
                main.postAtTime(() -> {
                    if (connection != null && !connected) {
                        close();
                        status.accept("阅读器蓝牙连接超时");
                    }
                }, BleLink.this, SystemClock.uptimeMillis() + 12000);
            });
        }

        @Override public void onScanFailed(int code) {
            main.post(() -> {
                stopScan();
                status.accept("蓝牙搜索失败 " + code);
            });
        }
    };

    private final BluetoothGattCallback gatt = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt value, int code, int state) {
            main.post(() -> {
                // Drops events from a link that close has already replaced or released.
                if (value != connection) return;
                // Any failure status or non-connected state counts as a disconnect and tears
                // everything down.
                connected = code == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED;
                if (connected) {
                    status.accept("阅读器蓝牙已连接");
                    value.discoverServices();
                } else {
                    close();
                    status.accept("阅读器蓝牙已断开");
                }
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt value, int code) {
            main.post(() -> {
                if (value != connection || code != BluetoothGatt.GATT_SUCCESS) return;
                BluetoothGattService service = value.getService(SERVICE.getUuid());
                clock = service == null ? null : service.getCharacteristic(CLOCK);
                // Without the service or characteristic the link stays open but no time is ever
                // written.
                if (clock == null) return;
                refreshAfterPairing = value.getDevice().getBondState()
                        != BluetoothDevice.BOND_BONDED;
                if (refreshAfterPairing) {
                    status.accept("首次蓝牙校时，请在系统配对框输入阅读器显示的六位码");
                }
                sendTime();
            });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt value,
                BluetoothGattCharacteristic item, int code) {
            main.post(() -> {
                if (value != connection || !CLOCK.equals(item.getUuid())) return;
                if (code != BluetoothGatt.GATT_SUCCESS) {
                    status.accept("蓝牙校时未完成，请重新连接并确认配对");
                    return;
                }
                if (refreshAfterPairing) {
                    refreshAfterPairing = false;
                    sendTime();
                    return;
                }
                // Removing first keeps a single pending tick; the delay is 30 × 60 × 1000 =
                // 1,800,000 ms.
                main.removeCallbacks(clockTick);
                main.postDelayed(clockTick, 30 * 60 * 1000L);
                status.accept("蓝牙已连接 · 已发送时间与时区");
            });
        }
    };

    BleLink(Activity activity, Handler main, Consumer<String> status) {
        this.activity = activity;
        this.main = main;
        this.status = status;
    }

    void start() {
        // Android 12 (API 31) and later need the two Bluetooth runtime permissions; older versions
        // gate LE scanning behind fine location.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Requests the whole set and stops; the search only begins when start is called
                // again after the user answers.
                activity.requestPermissions(permissions, PERMISSIONS);
                return;
            }
        }
        close();
        BluetoothManager manager = (BluetoothManager)
                activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            status.accept("请开启手机系统蓝牙");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            status.accept("无法使用蓝牙扫描");
            return;
        }
        searching = true;
        try {
            // Filtering on the advertised service UUID means only matching peripherals reach the
            // scan callback.
            scanner.startScan(Collections.singletonList(new ScanFilter.Builder()
                    .setServiceUuid(SERVICE).build()), new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), found);
        } catch (SecurityException error) {
            stopScan();
            status.accept("允许蓝牙扫描后再试");
            return;
        }
        status.accept("正在搜索。请在阅读器打开蓝牙。");
        // Scan timeout of 12 s; does nothing if a result already ended the search, and close
        // cancels it by its token so it cannot end a later search.
        main.postAtTime(() -> {
            if (!searching) return;
            stopScan();
            status.accept("未发现阅读器蓝牙");
        }, this, SystemClock.uptimeMillis() + 12000);
    }

    private void stopScan() {
        if (searching && scanner != null) {
            try {
                scanner.stopScan(found);
            } catch (SecurityException ignored) {}
        }
        searching = false;
        scanner = null;
    }

    boolean isConnected() { return connected; }

    void close() {
        main.removeCallbacks(clockTick);
        // Removes both 12 s timeouts, which were posted with this as their token; clockTick was
        // posted without a token and needs the line above.
        main.removeCallbacksAndMessages(this);
        clock = null;
        refreshAfterPairing = false;
        stopScan();
        if (connection != null) {
            try {
                // SecurityException from a revoked permission is ignored so the fields below are
                // still reset.
                connection.disconnect();
                connection.close();
            } catch (SecurityException ignored) {}
        }
        connection = null;
        connected = false;
    }

    /** Writes the current Unix time (seconds) and the UTC offset (minutes), little-endian. */
    private void sendTime() {
        if (!connected || connection == null || clock == null) return;
        long now = System.currentTimeMillis();
        // Offset in minutes including daylight time at this instant, e.g. UTC+8 gives 28,800,000
        // ms / 60,000 = 480.
        int offset = TimeZone.getDefault().getOffset(now) / 60000;
        // Six bytes: seconds as a 32-bit int, then minutes as a 16-bit signed short; 480 is sent
        // as E0 01.
        byte[] value = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) (now / 1000)).putShort((short) offset).array();
        boolean queued;
        // API 33 added an overload that takes the bytes and returns a status code; older releases
        // write the value stored on the characteristic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            queued = connection.writeCharacteristic(clock, value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            clock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            clock.setValue(value);
            queued = connection.writeCharacteristic(clock);
        }
        // Only queuing is checked here; the write result arrives in onCharacteristicWrite.
        if (!queued) status.accept("蓝牙已连接，校时未发送");
    }
}
