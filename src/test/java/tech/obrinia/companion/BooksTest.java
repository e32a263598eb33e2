/*
 * Robolectric tests of the library page against a paired reader. They cover importing TXT and EPUB
 * files through the document picker and the review dialog, refusing changed or unsupported files,
 * and saving a choice without sending. They also cover filtering and searching the shelf, editing
 * and restoring a book's category, and the detail pane and cover flow on large windows. Each test
 * gets a new reader in start, closed again in stop, and most tests open the 书库 tab through library
 * before acting. The counts asserted below show the reader's shelf starting with three books.
 */
package tech.obrinia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Switch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    private ReaderStandIn reader;
    private MainActivity activity;

    /**
     * A new reader for every test; Documents.register is called before any Documents.put in the
     * test.
     */
    @Before public void start() throws Exception {
        reader = Phone.reader();
        Documents.register();
    }

    @After public void stop() { reader.close(); }

    /**
     * Sets the activity field that pick and the assertions use, so it must run before them.
     */
    private void library() throws Exception {
        activity = Phone.paired(reader);
        Ui.click(activity, "书库");
    }

    /** 导入书籍, and the document picker's answer; waits for the review dialog when one opens. */
    private void pick(Uri uri, String name) {
        Ui.click(activity, "导入书籍");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The latest dialog must be showing and must name the file, so an earlier dialog still on
        // record does not satisfy the wait.
        if (name != null) Ui.await(activity, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && Ui.dialogText().contains(name));
    }

    /**
     * Builds a minimal EPUB in memory: mimetype comes first, container.xml points at
     * OEBPS/content.opf, and its manifest marks images/cover.png as cover-image while its spine
     * lists text.xhtml. The cover is a 60 × 90 PNG whose pixels are all zero, so it is black.
     */
    private static byte[] epub() throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), "png", image);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<package><metadata><title>海洋笔记</title></metadata><manifest>"
                    + "<item id=\"c\" href=\"images/cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>"
                    + "<item id=\"t\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"t\"/></spine></package>"},
                {"OEBPS/text.xhtml", "<html><body><p>潮水退去，礁石上留下海星。</p></body></html>"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
            // The OPF href is relative to OEBPS, so the cover lives at OEBPS/images/cover.png,
            // added after the text entries.
            zip.putNextEntry(new ZipEntry("OEBPS/images/cover.png"));
            zip.write(image.toByteArray());
            // The archive comment holds '=', '%' and non-ASCII text, as the TXT body in
            // importedTxtIsReviewedSentAndShelved does.
            zip.setComment("税=%十");
        }
        return bytes.toByteArray();
    }

    @Test public void importedTxtIsReviewedSentAndShelved() throws Exception {
        library();
        byte[] content = "第一章 开国\n田赋=%十，百年兴衰。".getBytes(StandardCharsets.UTF_8);
        pick(Documents.put("世界历史简编.txt", content), "世界历史简编.txt");
        assertTrue(Ui.dialogText().contains("文件名规则建议 · 待确认"));
        // The category field is already filled with 历史 before confirming, and that value is what
        // the reader then records for the book.
        assertEquals("历史", Ui.edit(Ui.dialog().getWindow().getDecorView(), "分类（可留空）").getText().toString());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitText(activity, "已存入内置存储 · 世界历史简编.txt");
        // ShelfIdentity.of takes a File and the display name, so the same bytes are written to a
        // temporary file to compute the id the app should have used.
        File copy = File.createTempFile("copy", ".txt");
        Files.write(copy.toPath(), content);
        String id = ShelfIdentity.of(copy, "世界历史简编.txt");
        assertEquals("历史", reader.books.get(id).getString("category"));
        assertTrue(Ui.screen(activity).contains("世界历史简编"));
    }

    @Test public void importedEpubCoverIsCached() throws Exception {
        library();
        byte[] book = epub();
        pick(Documents.put("海洋笔记.epub", book), "海洋笔记.epub");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitText(activity, "已存入内置存储 · 海洋笔记.epub");
        File copy = File.createTempFile("copy", ".epub");
        Files.write(copy.toPath(), book);
        String id;
        // EPUB ids come from the archive through epubId, not from the file name, so the zip is
        // reopened from a temporary copy.
        try (ZipFile zip = new ZipFile(copy)) { id = ShelfIdentity.epubId(zip); }
        assertTrue(reader.books.containsKey(id));
        // The cover is expected as a WebP file named by the book id under book-jackets in the
        // cache directory.
        assertTrue(new File(activity.getCacheDir(), "book-jackets/" + id + ".webp").isFile());
    }

    @Test public void aFileChangedBeforeTheSendIsRefused() throws Exception {
        library();
        Uri uri = Documents.put("王朝兴衰.txt", "正文".getBytes(StandardCharsets.UTF_8));
        pick(uri, "王朝兴衰.txt");
        // Renames the document after it was picked but before the positive button, so the name no
        // longer matches what was reviewed; the send must be refused and nothing may reach
        // reader.files.
        Documents.NAMES.put(uri.getLastPathSegment(), "王朝兴衰 (1).txt");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.await(activity, () -> Ui.dialogText().contains("文件已更改，请重新选择后分类"));
        assertTrue(reader.files.isEmpty());
    }

    @Test public void savedChoiceIsListedAndReopened() throws Exception {
        library();
        pick(Documents.put("唐代诗选.txt", "床前明月光".getBytes(StandardCharsets.UTF_8)), "唐代诗选.txt");
        // The neutral button keeps the category locally without sending, so reader.files stays
        // empty.
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        Ui.awaitText(activity, "已保存分类 · 文学");
        assertTrue(reader.files.isEmpty());
        Ui.click(activity, "分类设置");
        Ui.click(activity, "本机分类记录");
        // 文学（1） is the saved category with its count of one file, and the file itself is listed
        // under it.
        Ui.choose("文学（1）");
        Ui.choose("唐代诗选.txt");
        Ui.await(activity, () -> Ui.dialogText().contains("上次确认的分类"));
        assertTrue(Ui.dialogText().contains("唐代诗选.txt"));
    }

    @Test public void otherFilesAreRefused() throws Exception {
        library();
        // A PNG gives no review dialog, so pick is passed null and does not wait for one.
        pick(Documents.put("封面.png", new byte[] {1, 2, 3}), null);
        Ui.awaitText(activity, "请选择 TXT 或 EPUB 文件");
    }

    @Test public void shelfFiltersSearchesAndShowsMore() throws Exception {
        // Adds 32 books with ids t0000000000000101 to t0000000000000132 and titles 散页 01 to 散页 32,
        // all in 杂集.
        for (int index = 1; index <= 32; index++)
            reader.book(String.format("t%016d", 100 + index), String.format("散页 %02d", index), "无名氏", 0, "杂集");
        library();
        // 32 added books plus the 3 the reader starts with.
        assertTrue(Ui.screen(activity).contains("全部藏书  35"));
        // 散页 31 must stay hidden until 显示更多书籍, so the first page does not list every book.
        assertFalse(Ui.screen(activity).contains("散页 31"));
        Ui.click(activity, "显示更多书籍");
        assertTrue(Ui.screen(activity).contains("散页 31"));
        Ui.click(activity, "自然");
        assertTrue(Ui.screen(activity).contains("筛选结果  1"));
        assertTrue(Ui.screen(activity).contains("河岸植物志"));
        // 全部 clears the 自然 filter before searching, so the single 林舟 match is counted over the
        // whole shelf.
        Ui.click(activity, "全部");
        Ui.edit(activity.getWindow().getDecorView(), "搜索书名或作者").setText("林舟");
        assertTrue(Ui.screen(activity).contains("筛选结果  1"));
        assertTrue(Ui.screen(activity).contains("雨夜车站"));
    }

    @Test public void categoryIsChangedRestoredAndFollowsTheSetting() throws Exception {
        // A book with an empty category; the 文学 shown for it later must come from local rules
        // rather than from the reader.
        reader.book("t0000000000000004", "火星救援", "安迪·威尔", 0, "");
        library();
        Ui.click(activity, "雨夜车站");
        assertTrue(Ui.dialogText().contains("阅读器分类"));
        // A manual edit to 随笔 overrides the reader's category, and the detail then reports 本机手动分类.
        Ui.click(activity, "修改分类");
        Ui.edit(Ui.dialog().getWindow().getDecorView(), "分类名称").setText("随笔");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitText(activity, "林舟  ·  随笔");
        Ui.click(activity, "雨夜车站");
        assertTrue(Ui.dialogText().contains("本机手动分类"));
        Ui.click(activity, "修改分类");
        // The neutral button of the edit dialog drops the manual category, so 雨夜车站 returns to the
        // reader's 小说.
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        Ui.awaitText(activity, "林舟  ·  小说");

        assertTrue(Ui.screen(activity).contains("苏禾  ·  待辨认"));
        assertTrue(Ui.screen(activity).contains("安迪·威尔  ·  文学"));
        Ui.click(activity, "分类设置");
        Switch automatic = (Switch) Ui.find(Ui.dialog().getWindow().getDecorView(), "本地书目规则");
        // Turning 本地书目规则 off makes rule-derived labels such as 苏禾's 待辨认 fall back to 未分类, and the
        // detail says 自动分类已关闭.
        automatic.setChecked(false);
        Ui.awaitText(activity, "苏禾  ·  未分类");
        Ui.dialog().dismiss();
        Ui.click(activity, "溪流观察手记");
        assertTrue(Ui.dialogText().contains("自动分类已关闭"));
    }

    @Test @Config(qualifiers = "w720dp-h960dp")
    public void wideWindowShowsTheBookInTheDetailPane() throws Exception {
        library();
        Ui.click(activity, "河岸植物志");
        // On a 720dp-wide window no dialog opens; the detail, with 已读 100% and 书架分类, appears in
        // the page itself.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Ui.screen(activity).contains("已读 100%"));
        assertTrue(Ui.screen(activity).contains("书架分类"));
    }

    @Test public void coverFlowStepsOpensAndCloses() throws Exception {
        library();
        Ui.click(activity, "浏览封面");
        assertTrue(Ui.screen(activity).contains("1  /  3"));
        // Stepping back from the first of three books wraps to 3 / 3, and stepping forward from
        // the last wraps back to 1 / 3.
        Ui.click(activity, "上一本");
        Ui.awaitText(activity, "3  /  3");
        assertTrue(Ui.screen(activity).contains("河岸植物志"));
        Ui.click(activity, "下一本");
        Ui.awaitText(activity, "1  /  3");
        Ui.click(activity, "书籍详情");
        assertTrue(Ui.dialogText().contains("雨夜车站"));
        Ui.dialog().dismiss();
        Ui.click(activity, "退出封面浏览");
        assertTrue(Ui.screen(activity).contains("我的书库"));
    }

    @Test @Config(qualifiers = "w700dp-h1000dp-port")
    public void wideLandscapeOpensTheCoverFlowUntilDismissed() throws Exception {
        // Pairs by scanning the reader's LAN code rather than through library, starting in a
        // portrait 700dp window where the cover flow must not open.
        Phone.wifi();
        ActivityController<MainActivity> controller = Phone.classic();
        activity = controller.get();
        Phone.scan(activity, reader.lanCode());
        Ui.awaitText(activity, "局域网 · 已同步");
        Ui.click(activity, "书库");
        assertFalse(Ui.screen(activity).contains("封面浏览"));
        // Switching the qualifiers to a 1000dp landscape window and sending the configuration
        // change opens the cover flow without any click.
        RuntimeEnvironment.setQualifiers("w1000dp-h700dp-land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(Ui.screen(activity).contains("封面浏览"));
        Ui.click(activity, "退出封面浏览");
        assertTrue(Ui.screen(activity).contains("我的书库"));
        // Once the cover flow has been exited, leaving for 票夹 and returning to 书库 must not open it
        // again.
        Ui.click(activity, "票夹");
        Ui.click(activity, "书库");
        assertFalse(Ui.screen(activity).contains("封面浏览"));
    }
}
