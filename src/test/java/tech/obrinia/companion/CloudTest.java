/*
 * Robolectric tests of the AI cloud classification flow. They cover choosing the books, adding a
 * highlight or the original file as evidence, entering or importing a device credential, sending,
 * reviewing and adopting or clearing suggestions, and waiting out a busy service. start points the
 * app at the service through the obrinia.cloud system property and makes HTTPS trust the service's
 * certificate. It also replaces one sample shelf entry with a book whose id is derived from
 * ORIGINAL, so picking that file later matches it. Every test passes through preview before
 * sending.
 */
package tech.obrinia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The file picked as the original of 溪流观察手记; its shelf id in start is computed from these same
     * bytes.
     */
    private static final byte[] ORIGINAL = ("溪流观察手记\n这是一份关于传感器软件与算法工程的技术说明，记录了溪流水位监测设备的编程细节。\n"
            + "第二段继续说明传感器软件如何校准，以及算法如何过滤水面的噪声。\n").getBytes(StandardCharsets.UTF_8);
    private ReaderStandIn reader;
    private ClassifierStandIn service;
    private MainActivity activity;

    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        reader = Phone.reader();
        service = new ClassifierStandIn();
        System.setProperty("obrinia.cloud", service.address());
        // The phone trusts the service's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(service.trusting().getSocketFactory());
        Documents.register();
        File copy = File.createTempFile("original", ".txt");
        Files.write(copy.toPath(), ORIGINAL);
        // The reader's shelf holds this file under its own identity, in place of the sample entry.
        reader.books.remove("t0000000000000002");
        // The id is ShelfIdentity.of on a temporary copy of ORIGINAL under 溪流观察手记.txt, the same
        // name the picked document gets in preview.
        reader.book(ShelfIdentity.of(copy, "溪流观察手记.txt"), "溪流观察手记", "苏禾", 7, "");
        reader.books.put("t0000000000000003", reader.books.remove("t0000000000000003"));
        activity = Phone.paired(reader);
        Ui.click(activity, "书库");
    }

    @After public void stop() {
        reader.close();
        service.close();
    }

    /**
     * Fails when the next started picker has another request code; in these tests 4291 is the
     * original-file picker and 4292 the credential-file picker.
     */
    private void answer(int request, Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.idle();
    }

    /** 全部书籍 → 预览书单, a quote for 雨夜车站 and the original file of 溪流观察手记. */
    private void preview() throws Exception {
        Ui.click(activity, "开始 AI 云端分类");
        assertTrue(Ui.dialogText().contains("仅未分类 · 1 本"));
        Ui.click(activity, "全部书籍 · 3 本");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("范围 3 本 · 待发送 0 本 · 需补正文 3 本"));
        Ui.click(activity, "选择划线或原件");
        Ui.click(activity, "选择同步划线 · 6 条");
        // This quote must later be among the texts the service received.
        Ui.choose("第 12 条摘录：灯下的雨声比书页更慢。");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.click(activity, "选择划线或原件");
        Ui.click(activity, "选择 TXT 或 EPUB 原件");
        answer(4291, Documents.put("溪流观察手记.txt", ORIGINAL));
        Ui.await(activity, () -> Ui.dialogText().contains("待发送的原件片段"));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.dialogText().contains("待发送 2 本"));
    }

    @Test public void reviewSendsEvidenceAndAppliesTheChosenSuggestion() throws Exception {
        preview();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.dialogText().contains("64 位设备凭证") || Ui.dialogText().contains("本机服务凭证"));
        // A five-character value is refused with the 64-hex message, and the dialog stays open for
        // a second try.
        Ui.edit(Ui.dialog().getWindow().getDecorView(), "64 位设备凭证").setText("12345");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("凭证应为管理员发给本机的 64 位十六进制文本",
                String.valueOf(Ui.edit(Ui.dialog().getWindow().getDecorView(), "64 位设备凭证").getError()));
        Ui.edit(Ui.dialog().getWindow().getDecorView(), "64 位设备凭证").setText(service.credential);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.await(activity, () -> Ui.dialogText().contains("2 本待复核"));
        // Exactly two texts arrive, one for each book with evidence, and one of them is the chosen
        // highlight.
        assertEquals(2, service.texts.size());
        assertTrue(service.texts.contains("第 12 条摘录：灯下的雨声比书页更慢。"));
        assertTrue(Ui.dialogText().contains("云端建议 · 技术工程"));
        assertTrue(Ui.dialogText().contains("云端建议 · 人文阅读"));
        Ui.click(activity, "溪流观察手记");
        // Adopts only the 溪流观察手记 suggestion, hence 已采用 1 本 and 技术工程 on the shelf.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.dialogText().contains("已采用 1 本的建议"));
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        Ui.awaitText(activity, "苏禾  ·  技术工程");
        Ui.click(activity, "溪流观察手记");
        assertTrue(Ui.dialogText().contains("云端建议 · 已采用"));
        Ui.dialog().dismiss();

        // The suggestion left unused comes back later, and can be cleared.
        Ui.click(activity, "开始 AI 云端分类");
        // The 雨夜车站 suggestion left unadopted is offered again as one pending book; keeping the
        // original category clears it, so the entry is gone on the next start.
        Ui.click(activity, "查看待采纳建议 · 1 本");
        assertTrue(Ui.dialogText().contains("雨夜车站"));
        Ui.click(activity, "保留原分类并清除剩余建议");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.dialogText().contains("已保留原分类"));
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        Ui.click(activity, "开始 AI 云端分类");
        assertTrue(!Ui.dialogText().contains("查看待采纳建议"));
    }

    @Test public void aWrongCredentialFromAFileEndsTheRun() throws Exception {
        preview();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.click(activity, "从凭证文件导入");
        // The file holds 64 hex characters and a newline, so its format passes, but the service
        // rejects it: the run ends with 服务凭证无效 and no text reaches the service.
        answer(4292, Documents.put("device.key", ("ab".repeat(32) + "\n").getBytes(StandardCharsets.US_ASCII)));
        Ui.await(activity, () -> Ui.dialogText().contains("发送预览") || Ui.dialogText().contains("待发送 2 本"));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.await(activity, () -> Ui.dialogText().contains("服务凭证无效，请重新设置"));
        assertTrue(service.texts.isEmpty());
    }

    @Test public void aBusyServiceIsAskedAgainAfterItsWait() throws Exception {
        // Makes the service ask the phone to wait; the app announces 2 seconds.
        service.interval = 1500;
        preview();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.edit(Ui.dialog().getWindow().getDecorView(), "64 位设备凭证").setText(service.credential);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.await(activity, () -> Ui.dialogText().contains("服务繁忙，将在 2 秒后继续"));
        // Sleeps 1600 ms of real time, past the 1500 set above, then advances the main looper by 2
        // seconds so the delayed retry runs and both texts arrive.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Ui.await(activity, () -> Ui.dialogText().contains("2 本待复核"));
        assertEquals(2, service.texts.size());
    }
}
