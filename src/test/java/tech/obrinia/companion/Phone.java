package tech.obrinia.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;

import java.net.InetAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The phone's part: its Wi-Fi, and the reader's stand-in that it reaches through it. */
final class Phone {
    private Phone() {}

    /** A Wi-Fi network whose directly attached route reaches 127.0.0.1, as the reader's network would. */
    static Network wifi() throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(4242);
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties links = new LinkProperties();
        links.setInterfaceName("wlan0");
        links.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("127.0.0.0"), 8), null, "wlan0"));
        shadowOf(manager).setLinkProperties(network, links);
        return network;
    }

    /** Starts the reader's stand-in and points the hotspot address at it. */
    static ReaderStandIn reader() throws Exception {
        ReaderStandIn reader = new ReaderStandIn();
        System.setProperty("obrinia.hotspot", reader.hotspotAddress());
        return reader;
    }

    static ActivityController<MainActivity> classic() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.click(controller.get(), "传统模式");
        return controller;
    }

    /** 设备 → 扫码连接, and the scanner's answer with this text. */
    static void scan(Activity activity, String code) {
        Ui.click(activity, "设备");
        Ui.click(activity, "扫码连接");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("pairCode", code));
        Ui.idle();
    }

    /** Pairs over the LAN by QR code and waits for the first sync. */
    static MainActivity paired(ReaderStandIn reader) throws Exception {
        wifi();
        MainActivity activity = classic().get();
        scan(activity, reader.lanCode());
        Ui.awaitText(activity, "局域网 · 已同步");
        return activity;
    }
}
