/*
 * Drives the read-later path from a share to the reader. ShareActivity takes text, HTML, links and
 * files, ReadLaterQueue stores each as an item, MainActivity lists and edits the queue, and a
 * paired reader receives it. A local HttpServer serves one article page directly, after a
 * redirect, or held back by the slow latch, and Documents supplies shared files. Each test starts
 * with an empty Documents provider and reads the queue through its own ReadLaterQueue over the
 * application context, seeing what the activities stored.
 */
package tech.obrinia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadLaterTest {
    /**
     * Title and h1 agree, so an item fetched or converted from this page is expected under that
     * title.
     */
    private static final String PAGE = "<html><head><title>潮汐与月亮</title></head><body><article>"
            + "<h1>潮汐与月亮</h1><p>月亮的引力让海水每天涨落两次，这篇文章讲的是潮汐的道理。</p></article></body></html>";
    private HttpServer web;
    /**
     * Holds requests for paths ending in slow until counted down, or for at most 20 seconds.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private ReadLaterQueue queue;

    @Before public void start() throws Exception {
        Documents.register();
        queue = new ReadLaterQueue(RuntimeEnvironment.getApplication());
        // Port 0 takes a free loopback port; url reads it back.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Contexts match by path prefix, so /article/slow reaches this handler too.
        web.createContext("/article", this::article);
        web.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/article");
            // A 302 with a relative Location and length -1, meaning no body, so a client must
            // follow the redirect to get the page.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        web.start();
    }

    private void article(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        if (exchange.getRequestURI().getPath().endsWith("slow")) {
            // The bounded wait lets the handler return even if a test never releases the latch.
            try { slow.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    @After public void stop() {
        // Releasing the latch first lets a held request finish before the server stops.
        slow.countDown();
        web.stop(0);
    }

    private String url(String path) { return "http://127.0.0.1:" + web.getAddress().getPort() + path; }

    /** Shares the intent into ShareActivity and waits for its answer. */
    private ShareActivity share(Intent intent) {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // ShareActivity either finishes on success or stays open with its failure text; waiting
        // for either keeps a refusal from hanging the test.
        Ui.await(share, () -> share.isFinishing() || Ui.screen(share).contains("未能加入待读队列"));
        return share;
    }

    private static Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    private List<String> titles() throws Exception {
        List<String> titles = new ArrayList<>();
        // Titles keep the order list returns, which sharedFilesAreQueuedAndAnUnreadableOneCounts
        // compares with the share order.
        for (ReadLaterQueue.Item item : queue.list()) titles.add(item.title);
        return titles;
    }

    private ReadLaterQueue.Item item(String title) throws Exception {
        for (ReadLaterQueue.Item item : queue.list()) if (item.title.equals(title)) return item;
        throw new AssertionError("no item " + title);
    }

    @Test public void sharedTextBecomesATxtAndTheQueueIsShown() throws Exception {
        // The title is the text's first line, while the file keeps all of it.
        ShareActivity share = share(send("text/plain").putExtra(Intent.EXTRA_TEXT, "窗外的雪\n下了一整夜。"));
        assertEquals("已加入待读队列", ShadowToast.getTextOfLatestToast());
        ReadLaterQueue.Item item = item("窗外的雪");
        assertTrue(item.name.endsWith(".txt"));
        assertEquals("窗外的雪\n下了一整夜。", new String(Files.readAllBytes(item.file.toPath()), StandardCharsets.UTF_8));
        // After queuing, ShareActivity starts an intent with the SHOW_QUEUE action, and
        // MainActivity built with that intent shows the queue page.
        Intent reveal = shadowOf(share).getNextStartedActivity();
        assertEquals(ReadLaterShare.SHOW_QUEUE, reveal.getAction());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, reveal).setup().get();
        assertTrue(Ui.screen(main).contains("待读队列"));
        // A queue row reads as the title, a line break, then its state.
        assertTrue(Ui.screen(main).contains("窗外的雪\n待读"));
    }

    @Test public void aRunningAppTurnsToTheQueue() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The empty-queue message is absent on the start page and appears once SHOW_QUEUE reaches
        // the running activity as a new intent.
        assertFalse(Ui.screen(controller.get()).contains("暂无待传内容"));
        controller.newIntent(new Intent(ReadLaterShare.SHOW_QUEUE));
        assertTrue(Ui.screen(controller.get()).contains("暂无待传内容"));
    }

    @Test public void aLinksArticleIsFetchedThroughItsRedirect() throws Exception {
        // The shared text is only the redirecting link; the item's title comes from the fetched
        // page.
        share(send("text/plain").putExtra(Intent.EXTRA_TEXT, url("/moved")));
        ReadLaterQueue.Item item = item("潮汐与月亮");
        assertTrue(item.ready());
        assertTrue(new String(Files.readAllBytes(item.file.toPath()), StandardCharsets.UTF_8).contains("引力"));
    }

    @Test public void anUnreachableLinkIsKeptPendingThenFetchedFromTheQueue() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port nothing listens on, so the link's
        // fetch is refused.
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = probe.getLocalPort(); }
        String link = "http://127.0.0.1:" + port + "/article";
        // The subject gives the title, and the link is found after the words before it.
        share(send("text/plain").putExtra(Intent.EXTRA_SUBJECT, "潮汐").putExtra(Intent.EXTRA_TEXT, "潮汐 " + link));
        assertEquals("链接已保存，联网后可获取正文", ShadowToast.getTextOfLatestToast());
        ReadLaterQueue.Item item = item("潮汐");
        // A refused fetch still queues the item, not ready and with the error kept for a retry.
        assertFalse(item.ready());
        assertEquals("无法连接网页，请联网后获取正文", item.error);

        // The page can be reached now.
        HttpServer later = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The same handler now answers on the port that refused before.
        later.createContext("/article", this::article);
        later.start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(ReadLaterShare.SHOW_QUEUE)).setup().get();
            // The row adds the pending state and the stored error after the title.
            Ui.click(main, "潮汐\n待获取正文 · 无法连接网页，请联网后获取正文");
            assertTrue(Ui.dialogText().contains(link));
            // Confirming the dialog that shows the link fetches it again, and success retitles the
            // item from the page.
            Ui.press(DialogInterface.BUTTON_POSITIVE);
            Ui.awaitText(main, "正文已保存，可发送到阅读器");
            assertTrue(item("潮汐与月亮").ready());
        } finally {
            later.stop(0);
        }
    }

    @Test public void sharedHtmlBecomesText() throws Exception {
        // With both extras the HTML one is used: the item is found under the page's title and its
        // text has no tags.
        share(send("text/html").putExtra(Intent.EXTRA_TEXT, "潮汐").putExtra(Intent.EXTRA_HTML_TEXT, PAGE));
        String text = new String(Files.readAllBytes(item("潮汐与月亮").file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("引力") && !text.contains("<p>"));
    }

    @Test public void sharedFilesAreQueuedAndAnUnreadableOneCounts() throws Exception {
        Uri txt = Documents.put("山居笔记.txt", "山里的日子很慢。".getBytes(StandardCharsets.UTF_8));
        Uri html = Documents.put("潮汐.html", PAGE.getBytes(StandardCharsets.UTF_8));
        // The bytes start with the ZIP signature that an EPUB file begins with.
        Uri epub = Documents.put("小书.epub", new byte[] {'P', 'K', 3, 4, 0, 0});
        // Without bytes this document cannot be opened, so it is the one failure the toast counts.
        Uri missing = Documents.put("丢失.txt", null);
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(txt, html, epub, missing))));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已加入待读队列，1 项失败："));
        // Titles drop the extension, except the HTML file, which is titled from its page; the
        // order follows the share.
        assertEquals(Arrays.asList("山居笔记", "潮汐与月亮", "小书"), titles());
        assertTrue(item("小书").name.endsWith(".epub"));
    }

    @Test public void emptyAndUnsupportedSharesAreRefused() throws Exception {
        // An intent with no extras leaves nothing to queue.
        ShareActivity empty = share(send("text/plain"));
        assertTrue(Ui.screen(empty).contains("未能加入待读队列\n分享的内容为空"));
        // An image stream is refused by its type although its bytes can be read.
        ShareActivity image = share(send("image/png").putExtra(Intent.EXTRA_STREAM, Documents.put("照片.png", new byte[] {1})));
        assertTrue(Ui.screen(image).contains("请选择 TXT 或 EPUB 文件"));
        assertTrue(titles().isEmpty());
    }

    @Test public void queuedItemIsReviewedAndRemoved() throws Exception {
        // addFile takes the content, the title and the extension.
        queue.addFile(new java.io.ByteArrayInputStream("开国".getBytes(StandardCharsets.UTF_8)), "宋朝历史札记", ".txt");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(ReadLaterShare.SHOW_QUEUE)).setup().get();
        Ui.click(main, "宋朝历史札记\n待读");
        // Confirming the first dialog opens the filename-rule suggestion, whose category field is
        // prefilled with 历史 for this title.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.dialogText().contains("文件名规则建议"));
        assertEquals("历史", Ui.edit(Ui.dialog().getWindow().getDecorView(), "分类（可留空）").getText().toString());
        // Accepting puts the category where the row showed the pending state.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitText(main, "宋朝历史札记\n历史");
        Ui.click(main, "宋朝历史札记\n历史");
        // The neutral button asks to remove the item and the second positive confirms it.
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(titles().isEmpty());
    }

    @Test public void queueIsSentToTheReaderWithRejectedItemsMarked() throws Exception {
        ReaderStandIn reader = Phone.reader();
        try {
            queue.addFile(new java.io.ByteArrayInputStream("秦汉".getBytes(StandardCharsets.UTF_8)), "两汉历史", ".txt");
            queue.addFile(new java.io.ByteArrayInputStream("新的正文".getBytes(StandardCharsets.UTF_8)), "旧稿", ".txt");
            queue.addFile(new java.io.ByteArrayInputStream("诗".getBytes(StandardCharsets.UTF_8)), "夜读", ".txt");
            // The reader already holds another file under the second item's name.
            reader.files.put(item("旧稿").name, new byte[] {1});
            // Phone.paired pairs by the LAN code and waits for the first sync, so the queue goes
            // to this reader.
            MainActivity main = Phone.paired(reader);
            Ui.click(main, "待读");
            // The button counts the items to send, 3 here.
            Ui.click(main, "一次传完（3）");
            Ui.awaitText(main, "阅读器已确认 2 项，1 项失败，可在队列重试");
            // Only the rejected item stays queued, and the reader's reason becomes its error.
            assertEquals(Arrays.asList("旧稿"), titles());
            assertEquals("阅读器已有同名文件，请核对原件或更新固件后重试", item("旧稿").error);
            // The file the reader already held under that name is still there.
            assertTrue(reader.files.containsKey(item("旧稿").name));
            boolean found = false;
            // Reader titles are matched by prefix; 两汉历史 must arrive with the category 历史 though it
            // was never reviewed.
            for (org.json.JSONObject book : reader.books.values())
                if (book.getString("title").startsWith("两汉历史")) found = "历史".equals(book.getString("category"));
            assertTrue(found);
        } finally {
            reader.close();
        }
    }

    @Test public void sendingPausesAfterTheCurrentItem() throws Exception {
        ReaderStandIn reader = Phone.reader();
        try {
            // The first item links to the held page, so sending stays busy on it until the latch
            // is released.
            queue.addUrl(url("/article/slow"), "慢文章");
            queue.addFile(new java.io.ByteArrayInputStream("正文".getBytes(StandardCharsets.UTF_8)), "第二篇", ".txt");
            MainActivity main = Phone.paired(reader);
            Ui.click(main, "待读");
            Ui.click(main, "一次传完（2）");
            // Pausing while the first item runs shows a notice and takes effect once that item
            // ends.
            Ui.click(main, "本项结束后暂停");
            assertTrue(Ui.screen(main).contains("将在本项结束后暂停"));
            slow.countDown();
            Ui.awaitText(main, "阅读器已确认 0 项，传送已暂停");
            // With nothing confirmed, both items stay queued and the reader holds no file.
            assertEquals(2, queue.list().size());
            assertTrue(reader.files.isEmpty());
        } finally {
            reader.close();
        }
    }
}
