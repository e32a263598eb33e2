/*
 * Joins the reader's hotspot from a pair code through a Wi-Fi network request that the system asks
 * the user to confirm. If it cannot do that, it shows a message telling the user to join by hand.
 * join first clears any earlier request and stores the code in pending, then either asks for the
 * needed permission or calls connect. The activity must pass the permission result to
 * permission(), which carries on from pending. Callback events are moved to the UI thread, and
 * network() returns a network only between onAvailable and onLost or close.
 */
package tech.obrinia.companion;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.util.function.Consumer;

/** 通过系统确认的 Wi-Fi 请求加入阅读器热点，无法自动连接时提示手动加入。 */
final class ReaderHotspot {
    /**
     * Request code used for the permission request made in join.
     */
    static final int PERMISSION = 65;

    private final Activity activity;
    private final ConnectivityManager manager;
    private final Consumer<String> message;
    private final Runnable ready;
    private ConnectivityManager.NetworkCallback callback;
    private PairCode pending;
    private Network network;

    Network network() { return network; }

    ReaderHotspot(Activity activity, Consumer<String> message, Runnable ready) {
        this.activity = activity;
        this.message = message;
        this.ready = ready;
        manager = activity.getSystemService(ConnectivityManager.class);
    }

    void join(PairCode code) {
        close();
        pending = code;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            manual();
            return;
        }
        // API 33 and later gate Wi-Fi network requests on the nearby-devices permission, and
        // earlier versions use fine location.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.NEARBY_WIFI_DEVICES
                : Manifest.permission.ACCESS_FINE_LOCATION;
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // On API 31 and 32, coarse location is requested along with the chosen permission.
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
                    ? new String[]{permission, Manifest.permission.ACCESS_COARSE_LOCATION}
                    : new String[]{permission};
            activity.requestPermissions(permissions, PERMISSION);
            return;
        }
        connect();
    }

    private void manual() {
        message.accept("配对码已填入。请在 Wi-Fi 设置中加入 "
                + pending.ssid + "，密码见阅读器，再点「连接并同步」。");
    }

    void permission(boolean granted) {
        // A null pending means close ran or join was never called, so a late permission result is
        // ignored.
        if (pending == null) return;
        if (granted) connect();
        else manual();
    }

    private void connect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || pending == null) return;
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(pending.ssid)
                .setWpa2Passphrase(pending.password)
                .build();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        // Each handler runs on the UI thread and checks callback == this, so events from a request
        // that close or a later join replaced are dropped.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network value) {
                activity.runOnUiThread(() -> {
                    if (callback == this) {
                        network = value;
                        ready.run();
                    }
                });
            }

            @Override public void onUnavailable() {
                activity.runOnUiThread(() -> {
                    if (callback == this) {
                        callback = null;
                        manual();
                    }
                });
            }

            @Override public void onLost(Network value) {
                activity.runOnUiThread(() -> {
                    if (callback == this) {
                        network = null;
                        message.accept("阅读器热点已断开，可重新扫码连接");
                    }
                });
            }
        };
        try {
            // With a 45000 ms timeout, if no matching network appears then onUnavailable runs and
            // the manual prompt is shown.
            manager.requestNetwork(request, callback, 45000);
            message.accept("请在系统弹窗中确认连接阅读器");
        } catch (RuntimeException exception) {
            // If requestNetwork throws, the callback is unregistered and cleared before the manual
            // fallback.
            closeCallback();
            manual();
        }
    }

    private void closeCallback() {
        if (callback != null) {
            // An IllegalArgumentException from unregistering is ignored, so the field is still
            // cleared.
            try { manager.unregisterNetworkCallback(callback); } catch (IllegalArgumentException ignored) {}
            callback = null;
        }
    }

    void close() {
        closeCallback();
        pending = null;
        network = null;
    }
}
