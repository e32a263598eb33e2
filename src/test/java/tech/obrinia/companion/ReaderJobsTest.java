/*
 * Runs the phone's pairing and reader jobs against a fresh ReaderStandIn for each test. It covers
 * pairing by LAN code, hotspot code, manual key and a wrong key, then book and note sync, periodic
 * refresh, forgetting the pairing, note tickets, home layout edits and sending Wi-Fi details to
 * the reader. Most tests go through Phone's helpers, wait for screen text, then check what the
 * reader recorded. Where a test reads or changes state the reader also serves, it holds the
 * reader's monitor.
 */
package tech.obrinia.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    private ReaderStandIn reader;

    /**
     * Phone.reader also points the hotspot address property at this reader, so hotspot pairing
     * reaches it.
     */
    @Before public void start() throws Exception { reader = Phone.reader(); }

    @After public void stop() { reader.close(); }

    private long stateRequests() {
        // Counts recorded request lines that start with the state endpoint's GET; the lock keeps
        // the list steady while it is streamed.
        synchronized (reader) { return reader.requests.stream().filter(line -> line.startsWith("GET /v1/state")).count(); }
    }

    @Test public void lanCodeSyncsBooksAndEveryNotePage() throws Exception {
        Phone.wifi();
        ActivityController<MainActivity> controller = Phone.classic();
        Phone.scan(controller.get(), reader.lanCode());
        Ui.awaitText(controller.get(), "局域网 · 已同步");
        // The sync acknowledges all 12 of the reader's notes and sets the reader's time.
        assertEquals(12, reader.acknowledged.size());
        assertTrue(reader.time > 0);
        // Recreating the activity checks that books, notes and the pairing were kept, not only
        // held by the old activity.
        controller.recreate();
        MainActivity activity = controller.get();
        Ui.click(activity, "书库");
        for (String title : new String[] {"雨夜车站", "溪流观察手记", "河岸植物志"})
            assertTrue(Ui.screen(activity), Ui.screen(activity).contains(title));
        Ui.click(activity, "票夹");
        // Both the first and the last note appear, so every page of notes was fetched.
        assertTrue(Ui.screen(activity).contains("第 12 条摘录"));
        assertTrue(Ui.screen(activity).contains("第 1 条摘录"));
        // The pairing survived the recreation: the background refresh syncs again every 25 s.
        long before = stateRequests();
        // Idling 26 s runs the main looper past one refresh period, so a new state request must
        // follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        Ui.await(activity, () -> stateRequests() > before);
    }

    @Test public void aCodeTheReaderDoesNotHoldFailsItsProof() throws Exception {
        Phone.wifi();
        MainActivity activity = Phone.classic().get();
        // The code names the reader's LAN address with a key the reader does not hold, so pairing
        // fails and nothing is acknowledged.
        Phone.scan(activity, "obrinia://pair?key=00000000000000000000000000000000&host=" + reader.lanAddress());
        Ui.awaitText(activity, "局域网连接失败");
        assertTrue(reader.acknowledged.isEmpty());
    }

    @Test public void hotspotCodeJoinsTheReadersWifiThenSyncs() throws Exception {
        MainActivity activity = Phone.classic().get();
        Phone.scan(activity, reader.hotspotCode());
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded before the result arrives, so a recheck of the permission passes;
        // 65 is the request code passed back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        activity.onRequestPermissionsResult(65, new String[] {Manifest.permission.NEARBY_WIFI_DEVICES},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        assertTrue(Ui.screen(activity).contains("请在系统弹窗中确认连接阅读器"));
        // The first registered network callback belongs to the join request, and onAvailable plays
        // the user approving the system dialog.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        callback.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(77));
        Ui.awaitText(activity, "热点 · 已同步");
        assertEquals(12, reader.acknowledged.size());
    }

    @Test public void deniedHotspotPermissionAsksForManualJoining() throws Exception {
        MainActivity activity = Phone.classic().get();
        Phone.scan(activity, reader.hotspotCode());
        activity.onRequestPermissionsResult(65, new String[] {Manifest.permission.NEARBY_WIFI_DEVICES},
                new int[] {PackageManager.PERMISSION_DENIED});
        Ui.idle();
        // Denied, the phone asks the user to join the reader's network by hand, named from the
        // code's ssid.
        assertTrue(Ui.screen(activity).contains("请在 Wi-Fi 设置中加入 Read-Pico-演示"));
    }

    @Test public void manualCodeSyncsOverTheWifiRouteAndIsForgotten() throws Exception {
        Phone.wifi();
        MainActivity activity = Phone.classic().get();
        Ui.click(activity, "设备");
        Ui.click(activity, "手动连接或使用旧版固件");
        // The hotspot key typed in uppercase is still accepted, and the sync runs over the route
        // Phone.wifi set up.
        Ui.edit(activity.getWindow().getDecorView(), "12 位配对码").setText(reader.hotspotKey.toUpperCase());
        Ui.click(activity, "连接并同步");
        Ui.awaitText(activity, "热点 · 已同步");
        Ui.click(activity, "忘记配对");
        assertTrue(Ui.screen(activity).contains("已忘记设备配对"));
        // Forgetting clears the stored pairing, so PairedReader.load finds none.
        assertEquals(null, new PairedReader(activity.getSharedPreferences("obrinia", 0)).load());
    }

    @Test public void ticketsSearchOpenOnTheReaderAndSaveAsPng() throws Exception {
        MainActivity activity = Phone.paired(reader);
        Ui.click(activity, "票夹");
        Ui.edit(activity.getWindow().getDecorView(), "搜索原句、书名、作者或章节").setText("第 6 章");
        String screen = Ui.screen(activity);
        // The search matches chapter text: notes 11 and 12 match and note 1 does not.
        assertTrue(screen.contains("第 11 条摘录") && screen.contains("第 12 条摘录"));
        assertFalse(screen.contains("第 1 条摘录"));
        Ui.click(activity, "雨夜车站\n第 12 条摘录：灯下的雨声比书页更慢。");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitText(activity, "阅读器已打开原文 · 雨夜车站");

        // Changing the reader's quote makes the phone's copy stale, so opening it again must be
        // refused.
        synchronized (reader) { reader.notes.get(12L).put("quote", "改过的摘录"); }
        Ui.click(activity, "雨夜车站\n第 12 条摘录：灯下的雨声比书页更慢。");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitText(activity, "原阅读器上的这条摘录已变更或移除");

        Ui.click(activity, "雨夜车站\n第 12 条摘录：灯下的雨声比书页更慢。");
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button saves a ticket image through a create-document picker, written to the
        // returned file URI.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        File target = File.createTempFile("ticket", ".png");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertTrue(Ui.screen(activity).contains("已保存票根图片"));
        byte[] png = Files.readAllBytes(target.toPath());
        // The first four bytes must be the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test public void layoutEditsAreAppliedWithTheirBaseRevision() throws Exception {
        MainActivity activity = Phone.paired(reader);
        Ui.click(activity, "首页与目录布局");
        Ui.click(activity, "最近阅读");
        Ui.choose("上移");
        Ui.click(activity, "全部书籍");
        Ui.choose("从首页移除");
        Ui.click(activity, "添加模块");
        AlertDialog add = Ui.dialog();
        // The add dialog lists modules in this order, so 搜索 is item 2.
        shadowOf(add.getListView()).performItemClick(Arrays.asList("盲盒", "全部书籍", "搜索", "导入", "设置").indexOf("搜索"));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.click(activity, "应用到阅读器");
        Ui.awaitText(activity, "布局已应用到阅读器");
        // One apply moves the reader's revision to 2 and its home order to [2,1,0,5].
        assertEquals(2, reader.revision);
        assertEquals("[2,1,0,5]", reader.home.toString());

        // Raising the reader's revision makes the phone's base revision stale.
        synchronized (reader) { reader.revision = 5; }
        Ui.click(activity, "最近阅读");
        Ui.choose("下移");
        Ui.click(activity, "应用到阅读器");
        // The stale apply is refused: the reader keeps its layout and the edited order [2,0,1,5]
        // stays as a draft in preferences.
        Ui.awaitText(activity, "阅读器布局已有更新。同步后再确认应用，草稿已保留。");
        assertEquals("[2,1,0,5]", reader.home.toString());
        assertTrue(activity.getSharedPreferences("obrinia", 0).getString("draft", "").contains("[2,0,1,5]"));
    }

    @Test public void readerJoinsWifi() throws Exception {
        Phone.wifi();
        MainActivity activity = Phone.classic().get();
        Phone.scan(activity, reader.hotspotCode());
        // Denying with an empty permission list leaves the manual form, whose 连接并同步 then pairs
        // over the Wi-Fi route.
        activity.onRequestPermissionsResult(65, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        Ui.click(activity, "连接并同步");
        Ui.awaitText(activity, "热点 · 已同步");
        Ui.click(activity, "让阅读器加入 Wi-Fi");
        AlertDialog form = Ui.dialog();
        Ui.edit(form.getWindow().getDecorView(), "2.4 GHz Wi-Fi 名称").setText("书房");
        Ui.edit(form.getWindow().getDecorView(), "Wi-Fi 密码").setText("secret-2026");
        // Confirming sends the network name and password, and the screen then reports the reader
        // joined that network.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitText(activity, "已连接 书房");
    }
}
