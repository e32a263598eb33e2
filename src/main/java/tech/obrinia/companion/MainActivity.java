/*
 * Builds the whole companion screen as one Activity that throws away and rebuilds its view tree
 * from fields on every state change. It switches between a paper mode, which shows a rooms
 * overview and then one room, and a traditional tabbed mode, and between one and two panes
 * depending on window width and fold. All reader traffic goes through perform, which checks the
 * pairing key, sets busy and runs a Work on a single background thread; results are posted back to
 * the main thread, where snapshot, notes or status are replaced and render is called. Synced
 * state, pending tickets, the layout draft and a pending export are kept in the main preferences
 * and reloaded in onCreate. Pickers, the pair scanner and the image export report back through
 * onActivityResult by request codes 10, 11 and 12.
 */
package tech.obrinia.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * Tab keys in room order: an index here doubles as roomIndex, and ICONS is matched to it by
	 * position; roomFooter and setMode assume there are exactly four entries.
	 */
	private static final String[] PAGES = {"书库", "待读", "票夹", "设备"};
	private static final String[] ICONS = {"nav_library", "nav_queue", "nav_ticket", "nav_device"};
	private CloudReview cloud;
	private SharedPreferences db, classifications;
	private ScrollView primaryScroll, detailScroll;
	private LinearLayout root, contents, detail, dialogBook;
	private EditText pairing;
	private LinearLayout receiptResults;
	private BookReview bookReview;
	private ShelfCategories shelves;
	private final WindowFold fold = new WindowFold();
	private PairedReader pairedReader;
	private AlertDialog infoDialog;
	private ReadLaterQueue queue;
	private ReadLaterPanel queuePanel;
	private ReaderHotspot hotspot;
	private BleLink ble;
	private int lastOrientation;
	/**
	 * paperMode is persisted across launches; insideRoom means paper mode is showing one room's
	 * content instead of the rooms overview; flowOpen forces the cover flow open, while
	 * flowDismissed holds back the automatic cover flow until the orientation changes.
	 */
	private boolean paperMode, insideRoom, flowOpen, flowDismissed;
	private int roomIndex;
	private static final int ink = 0xFF232A24;
	private static final int paper = 0xFFFAF8F1;
	private static final int muted = 0xFF5A635A;
	private static final int red = 0xFF963C29;
	/**
	 * A single thread, so reader requests run one after another; together with the busy flag this
	 * keeps at most one Work in flight, and onDestroy interrupts it with shutdownNow.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String lanHost = "";
	/**
	 * Keyed by tab, plus tab + "-detail" for the second pane; filled just before each rebuild and
	 * read back by restoreScroll.
	 */
	private final Map<String, Integer> scrollPositions = new HashMap<>();
	/**
	 * renderedTab is the tab the current scroll views were built for, so positions are stored
	 * under the old tab even when tab has already been changed before render runs.
	 */
	private String renderedTab = "", shelfFilter = "全部", shelfQuery = "";
	private ShelfPage activeShelf;
	/**
	 * Kept as one instance so classifyShelf can cancel a pending post with removeCallbacks before
	 * posting again.
	 */
	private final Runnable categoriesUpdated = this::updateShelfView;
	private String selectedBook = "", selectedReceipt = "";
	/**
	 * Module labels indexed by the integer ids stored in home and directory; readOrder drops any
	 * id outside this range, and id 0 is drawn specially in the layout preview.
	 */
	private final String[] names = {
		"当前阅读", "最近阅读", "分类书架", "盲盒", "全部书籍", "搜索", "导入", "设置"
	};

	/**
	 * Runs after classification settles and may fire after the Activity is finishing, hence the
	 * guard; it updates the shelf page and any open book info in place instead of calling a full
	 * render.
	 */
	private void updateShelfView() {
		if (isFinishing() || isDestroyed()) return;
		if (activeShelf != null) activeShelf.refreshCategories();
		refreshBookInfo(detail); refreshBookInfo(dialogBook);
	}
	/**
	 * Debounces classification callbacks: each one cancels the pending update and posts a new one
	 * 180 ms later, so a burst of completions leads to a single view refresh.
	 */
	private void classifyShelf() {
		shelves.refresh(snapshot, notes, () -> {
			handler.removeCallbacks(categoriesUpdated);
			handler.postDelayed(categoriesUpdated, 180);
		});
	}

	// 当前阅读状态与设备书目
	private JSONObject snapshot = new JSONObject();
	/**
	 * notes holds the synced reading tickets, each with a "unique" key of the form device:id;
	 * fillReceipts reads it from the last entry backwards.
	 */
	private JSONArray notes = new JSONArray();
	/**
	 * Ordered module ids for the reader's home screen and function directory, edited locally and
	 * sent by pushLayout.
	 */
	private ArrayList<Integer> home = new ArrayList<>(), directory = new ArrayList<>();
	/**
	 * pairingText is the pairing key (12 hex characters for hotspot pairing, 32 lower-case hex
	 * with a LAN host); pairingReturnTab remembers the tab to go back to after pairing.
	 */
	private String status = "", tab = "书库", pairingText = "", pairingReturnTab, receiptQuery = "";
	private boolean editingDirectory = false, preview = false, busy = false, active = false, manualPair;
	/**
	 * -1 means no synced layout revision is known, and pushLayout refuses to send in that case.
	 */
	private long baseRevision = -1;
	/**
	 * localDraft is 1 while an unsent layout draft exists and 0 otherwise; visibleReceipts is how
	 * many ticket cells are built, growing in steps of 30.
	 */
	private int localDraft = 0, visibleReceipts = 30;

	/**
	 * Polls every 25 s while resumed, but only syncs when idle and either a 12-character key or a
	 * LAN host is set; it reschedules itself only while active, so onPause ends the chain.
	 */
	private final Runnable refresh = new Runnable() {
		public void run () {
			if (active && !busy && (pairingText.length() == 12 || !lanHost.isEmpty())) sync(false);
			if (active) handler.postDelayed(this, 25000);
		}
	};

	@Override public void onCreate (Bundle state) {
		super.onCreate(state);
		// The hotspot and Bluetooth helpers report progress as status text and re-render; a
		// hotspot connection that comes up triggers a user-initiated sync.
		hotspot = new ReaderHotspot(this, message -> { status = message; render(); }, () -> sync(true));
		ble = new BleLink(this, handler, message -> { status = message; render(); });
		db = getSharedPreferences("obrinia", MODE_PRIVATE);
		shelves = new ShelfCategories(this);
		// The suppliers read snapshot and notes at call time, so the cloud reviewer always sees
		// the latest values after a sync replaces these fields.
		cloud = new CloudReview(this, shelves, () -> snapshot, () -> notes, () -> { classifyShelf(); render(); });
		paperMode = db.getBoolean("paperMode", true);
		lastOrientation = getResources().getConfiguration().orientation;
		pairedReader = new PairedReader(db);
		String[] paired = pairedReader.load();
		// A saved pairing comes back as host then key; an empty host means the reader is reached
		// through its hotspot.
		if (paired != null) { lanHost = paired[0]; pairingText = paired[1]; }
		classifications = getSharedPreferences("book-classifications", MODE_PRIVATE);
		bookReview = new BookReview(this, classifications, new BookReview.Listener() {
			public void onSaved (BookInput input, String category, String digest, boolean send) {
				if (send) sendBook(input, category, digest);
				else onMessage(category.isEmpty() ? "已保存到本机 · 未分类" : "已保存分类 · " + category);
			}
			public void onClosed () { if ("书库".equals(tab)) render(); }
			public void onMessage (String message) { status = message; render(); }
		});
		queue = new ReadLaterQueue(this);
		queuePanel = new ReadLaterPanel(this, queue, this::render, work -> perform(true, work),
			message -> { status = message; render(); },
			item -> bookReview.reviewQueued(queue, item));
		// Restores the fields written in onSaveInstanceState, using the same keys and the same
		// defaults as a fresh start.
		if (state != null) {
			tab = state.getString("tab", "书库"); insideRoom = state.getBoolean("insideRoom");
			roomIndex = state.getInt("roomIndex"); flowOpen = state.getBoolean("flowOpen");
			flowDismissed = state.getBoolean("flowDismissed");
			shelfFilter = state.getString("shelfFilter", "全部"); shelfQuery = state.getString("shelfQuery", "");
			selectedBook = state.getString("book", ""); selectedReceipt = state.getString("receipt", "");
			editingDirectory = state.getBoolean("directory"); preview = state.getBoolean("preview");
			pairingReturnTab = state.getString("pairingReturn"); manualPair = state.getBoolean("manualPair");
			receiptQuery = state.getString("receiptQuery", "");
		}
		// Only on a fresh start, so a rotation does not force the queue room again; the room index
		// 1 matches "待读" in PAGES.
		if (state == null && ReadLaterShare.SHOW_QUEUE.equals(getIntent().getAction())) {
			tab = "待读"; roomIndex = 1; insideRoom = true;
		}

		// 启动时只读取本机已保存的阅读器状态。
		try {
			// A stored draft takes precedence over the backup's layout; if any stored JSON is
			// malformed, fromSnapshot runs with whatever parsed before the error.
			snapshot = new JSONObject(db.getString("backup", "{}"));
			notes = new JSONArray(db.getString("tickets", "[]"));
			String draft = db.getString("draft", "");
			if (draft.isEmpty()) fromSnapshot(); else restoreDraft(new JSONObject(draft));
			String exported = db.getString("ticketExport", "");
			// A ticket whose export was still pending is restored, so a result for request 11 can
			// still print it after the Activity was recreated.
			if (!exported.isEmpty()) ticket = new JSONObject(exported);
		} catch (JSONException ignored) { fromSnapshot(); }
		classifyShelf();

		render();
		// The fold tracker calls render again whenever the hinge changes, which moves the screen
		// between one and two panes.
		fold.start(this, this::render);
	}

	@Override protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest action.
		setIntent(intent);
		if (ReadLaterShare.SHOW_QUEUE.equals(intent.getAction())) {
			tab = "待读"; roomIndex = 1; insideRoom = true; flowOpen = false; render();
		}
	}

	@Override protected void onSaveInstanceState (Bundle state) {
		super.onSaveInstanceState(state);
		// Must mirror the keys read back in onCreate; a key added to one side and not the other is
		// silently lost on rotation.
		state.putString("tab", tab); state.putString("book", selectedBook);
		state.putString("receipt", selectedReceipt); state.putString("pairingReturn", pairingReturnTab);
		state.putBoolean("manualPair", manualPair); state.putBoolean("directory", editingDirectory);
		state.putBoolean("preview", preview); state.putString("receiptQuery", receiptQuery);
		state.putString("shelfFilter", shelfFilter); state.putString("shelfQuery", shelfQuery);
		state.putBoolean("insideRoom", insideRoom); state.putInt("roomIndex", roomIndex);
		state.putBoolean("flowOpen", flowOpen); state.putBoolean("flowDismissed", flowDismissed);
	}

	@Override public void onBackPressed () {
		// The checks run in priority order: close the cover flow, leave the layout editor for the
		// device tab, leave a paper room for the overview, and otherwise fall back to the library
		// tab before exiting.
		if (showFlow()) closeFlow();
		else if ("布局".equals(tab)) { tab = "设备"; render(); }
		else if (paperMode && insideRoom) returnToRooms();
		else if (paperMode) super.onBackPressed();
		else if (!"书库".equals(tab)) { tab = "书库"; render(); }
		else super.onBackPressed();
	}

	@Override protected void onResume () {
		super.onResume();
		active = true;
		// Removing first stops a second chain from starting when onResume runs twice without a
		// pause; the first poll comes 1.2 s after resuming.
		handler.removeCallbacks(refresh);
		handler.postDelayed(refresh, 1200);
	}

	@Override protected void onPause () {
		// Clearing active before removing the callback also stops a refresh already in progress
		// from rescheduling itself.
		active = false;
		handler.removeCallbacks(refresh);
		super.onPause();
	}

	@Override protected void onDestroy () {
		// Passing null clears every pending runnable on this handler, including refresh and
		// categoriesUpdated, before the helpers are closed.
		handler.removeCallbacksAndMessages(null);
		cloud.close();
		shelves.close();
		fold.close();
		hotspot.close();
		queuePanel.close();
		bookReview.close();
		ble.close();
		// shutdownNow interrupts a running Work, which ends a provision poll sleeping between
		// attempts.
		network.shutdownNow();
		super.onDestroy();
	}

	@Override public void onConfigurationChanged (Configuration config) {
		super.onConfigurationChanged(config);
		// 只有方向真正改变时才重新允许自动显示封面流。
		rememberEntry();
		if (config.orientation != lastOrientation) {
			flowDismissed = false;
			lastOrientation = config.orientation;
		}
		render();
	}

	// 横屏宽窗口且没有折叠铰链时自动显示封面流；也可手动打开。
	private boolean showFlow () {
		// Auto-shows only on the library tab, in landscape, with no fold and a width above 1.25
		// times the height: 900×600 dp qualifies (900 > 750), 700×600 dp does not. flowOpen
		// overrides all of these, while the automatic case also needs at least one book and no
		// dismissal.
		if (!"书库".equals(tab)) return false;
		Configuration config = getResources().getConfiguration();
		boolean tablet = config.orientation == Configuration.ORIENTATION_LANDSCAPE
			&& config.screenWidthDp > config.screenHeightDp * 1.25
			&& fold.bounds() == null;
		return flowOpen || (tablet && !flowDismissed && bookList().length() > 0);
	}
	private void closeFlow () { flowOpen = false; flowDismissed = true; render(); }
	private void enterFlow () { flowOpen = true; flowDismissed = false; render(); }

	/**
	 * Never returns null, so callers can loop without checks.
	 */
	private JSONArray bookList () {
		JSONArray value = snapshot.optJSONArray("books");
		return value == null ? new JSONArray() : value;
	}

	/**
	 * Linear scan by id; returns null when nothing matches, which books() then treats as no
	 * selection.
	 */
	private JSONObject findBook (String id) {
		JSONArray books = bookList();
		for (int index = 0; index < books.length(); index++) {
			JSONObject item = books.optJSONObject(index);
			if (item != null && item.optString("id").equals(id)) return item;
		}
		return null;
	}

	private void navigate (String target) {
		// "布局" is not in PAGES, so indexOf gives -1 and roomIndex stays unchanged.
		tab = target; insideRoom = true; flowOpen = false;
		int index = Arrays.asList(PAGES).indexOf(target);
		if (index >= 0) roomIndex = index;
		render();
	}
	private void returnToRooms () {
		// Setting flowDismissed in landscape keeps the cover flow from appearing straight away
		// when the room being left is the library.
		tab = PAGES[roomIndex]; insideRoom = false; flowOpen = false;
		flowDismissed = lastOrientation == Configuration.ORIENTATION_LANDSCAPE;
		render();
	}
	private void setMode (boolean paper) {
		// Returns early when the mode is unchanged, except in paper mode inside a room: tapping
		// paper there (paperMode true, insideRoom true) goes on and sets insideRoom false, leading
		// back to the rooms overview.
		if (paper == paperMode && (!paperMode || !insideRoom)) return;
		paperMode = paper;
		db.edit().putBoolean("paperMode", paper).apply();
		insideRoom = !paper; flowOpen = false;
		flowDismissed = lastOrientation == Configuration.ORIENTATION_LANDSCAPE;
		// roomIndex is clamped to 0–3 before it is used as an index into PAGES.
		tab = PAGES[Math.min(3, Math.max(0, roomIndex))]; render();
	}
	private void modeBar (LinearLayout parent) {
		LinearLayout bar = line();
		bar.setPadding(dp(3), dp(3), dp(3), dp(3));
		bar.setBackground(surface(0xFFEDEAE1, 12));
		// false is added first, so the traditional segment is always to the left of the paper
		// segment.
		for (boolean target : new boolean[] {false, true}) {
			boolean selected = paperMode == target;
			TextView button = text(target ? "折纸" : "传统", 13, selected ? paper : muted);
			button.setGravity(Gravity.CENTER);
			button.setPadding(dp(9), 0, dp(9), 0);
			button.setMinWidth(dp(47)); button.setMinHeight(dp(44));
			button.setSelected(selected); button.setFocusable(true);
			button.setBackground(surface(selected ? 0xFF294537 : 0, 9));
			button.setContentDescription(target ? "折纸模式" : "传统模式");
			button.setOnClickListener(view -> setMode(target));
			bar.addView(button);
		}
		parent.addView(bar);
	}
	// 设备界面的轮询可能会重建输入框；用户编辑期间保持草稿。
	private void rememberEntry () { if (pairing != null) pairingText = pairing.getText().toString().trim(); }
	/**
	 * Converts dp to pixels with rounding; at density 2.625, dp(20) gives 52.5, which rounds to
	 * 53.
	 */
	private int dp (float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	private TextView text (String value, int size, int color) {
		TextView view = new TextView(this);
		view.setText(value); view.setTextColor(color); view.setTextSize(size);
		view.setPadding(0, dp(6), 0, dp(6));
		// Text sizes of 24 and above are treated as headings and use a serif face.
		if (size >= 24) view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
		return view;
	}
	private LinearLayout stack () { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
	private LinearLayout line () { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }
	private void action (LinearLayout parent, String label, boolean primary, Runnable work) {
		Button button = new Button(this);
		button.setText(label); button.setAllCaps(false); button.setTextSize(16);
		button.setMinHeight(dp(50));
		button.setTextColor(primary ? paper : ink);
		button.setStateListAnimator(null);
		button.setBackground(surface(primary ? 0xFF294537 : 0xFFEAE7DB, 8));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(5); params.bottomMargin = dp(5);
		button.setOnClickListener(view -> work.run());
		parent.addView(button, params);
	}
	/**
	 * Wraps a rounded fill in a touch ripple; a color of 0 gives a transparent fill that still
	 * shows the ripple.
	 */
	private Drawable surface (int color, int radius) {
		GradientDrawable fill = new GradientDrawable();
		fill.setColor(color); fill.setCornerRadius(dp(radius));
		return new RippleDrawable(ColorStateList.valueOf(0x22675E53), fill, null);
	}
	private void rule (LinearLayout parent) {
		View line = new View(this); line.setBackgroundColor(0xFFD8D3C8); parent.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
	}
	/**
	 * Adds a divider after each cell, so a list of cells is separated without extra calls.
	 */
	private void cell (LinearLayout parent, String label, Runnable action) {
		TextView view = text(label, 16, ink); view.setMinHeight(dp(54)); view.setGravity(Gravity.CENTER_VERTICAL);
		view.setFocusable(true); view.setBackground(surface(paper, 0));
		view.setOnClickListener(value -> action.run());
		parent.addView(view); rule(parent);
	}
	private void section (LinearLayout parent, String label) {
		TextView view = text(label, 18, ink); view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		view.setPadding(0, dp(24), 0, dp(9)); parent.addView(view); rule(parent);
	}

	private void brand (LinearLayout parent) {
		BookBrand about = new BookBrand(this, 81);
		about.setFocusable(true); about.setContentDescription("关于 obrinia");
		about.setMinimumHeight(dp(48));
		about.setBackground(surface(0, 7));
		about.setOnClickListener(value -> about());
		parent.addView(about);
	}
	private void about () {
		LinearLayout content = stack();
		content.setPadding(dp(24), dp(22), dp(24), dp(10));
		content.addView(new BookBrand(this, 115));
		String version = "";
		// If the package lookup fails, the version stays empty and the title line simply ends
		// without one.
		try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
		catch (PackageManager.NameNotFoundException ignored) {}
		content.addView(text("Android 伴侣 · 云端分类版 " + version, 16, ink));
		content.addView(text("© 2026 obrinia。原创内容保留所有权利。书籍版权归原权利人所有。", 14, muted));
		cell(content, "第三方许可", this::licenses);
		new AlertDialog.Builder(this).setTitle("关于软件").setView(content)
			.setPositiveButton("完成", null).show();
	}

	// 许可文本从应用内置的 assets 读取。
	private void licenses () {
		final String[] names = {"STIX General 字标", "jsoup", "ZXing"};
		final String[] files = {"stix", "jsoup", "zxing"};
		new AlertDialog.Builder(this).setTitle("第三方许可")
			.setItems(names, (dialog, which) -> {
				String body;
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					getAssets().open("licenses/" + files[which] + ".txt"), StandardCharsets.UTF_8))) {
					StringBuilder text = new StringBuilder();
					for (String line; (line = reader.readLine()) != null;) text.append(line).append('\n');
					body = text.toString();
				} catch (IOException exception) { body = "无法读取许可文件"; }
				ScrollView scroller = new ScrollView(this);
				TextView license = text(body, 14, ink);
				license.setPadding(dp(22), dp(12), dp(22), dp(12));
				scroller.addView(license);
				new AlertDialog.Builder(this).setTitle(names[which]).setView(scroller)
					.setPositiveButton("关闭", null).show();
			})
			.setNegativeButton("返回", null)
			.show();
	}

	private TextView leafLink (String label, boolean forward, Runnable work) {
		TextView view = text(label, 15, ink);
		view.setGravity(Gravity.CENTER); view.setMinHeight(dp(48));
		view.setPadding(dp(8), 0, dp(8), 0); view.setFocusable(true);
		view.setBackground(surface(0, 6));
		// Resolves the arrow icon by name at runtime; the arrow goes left of a back link and right
		// of a forward link.
		int icon = getResources().getIdentifier(forward ? "book_forward" : "book_back",
			"drawable", getPackageName());
		view.setCompoundDrawablesWithIntrinsicBounds(forward ? 0 : icon, 0, forward ? icon : 0, 0);
		view.setCompoundDrawablePadding(dp(3));
		view.setOnClickListener(value -> work.run());
		return view;
	}
	private void roomFooter () {
		rule(root);
		LinearLayout bar = line();
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(10), 0, dp(10), 0);
		// Wraps around the four rooms: roomIndex 0 gives previous 3 and next 1, and roomIndex 3
		// gives previous 2 and next 0.
		int previous = (roomIndex + 3) % 4; int next = (roomIndex + 1) % 4;
		TextView back = leafLink(PAGES[previous], false, () -> navigate(PAGES[previous]));
		back.setContentDescription("上一间，" + PAGES[previous]); bar.addView(back);
		// Shows a two-digit page, for example "01  /  04", with tabular figures so the width does
		// not shift between pages.
		TextView progress = text(String.format(Locale.ROOT, "%02d  /  04", roomIndex + 1),
			13, muted);
		progress.setGravity(Gravity.CENTER); progress.setFontFeatureSettings("tnum");
		progress.setContentDescription("书房第 " + (roomIndex + 1) + " 页，共 4 页");
		bar.addView(progress, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		TextView forward = leafLink(PAGES[next], true, () -> navigate(PAGES[next]));
		forward.setContentDescription("下一间，" + PAGES[next]); bar.addView(forward);
		bar.setBackgroundColor(0xFFF2EEE1);
		root.addView(bar);
	}

	private void navigation (LinearLayout parent, boolean vertical) {
		for (int index = 0; index < PAGES.length; index++) {
			String label = PAGES[index];
			// The layout editor has no tab of its own, so "布局" highlights the device tab.
			boolean selected = label.equals(tab) || ("布局".equals(tab) && "设备".equals(label));
			LinearLayout item = stack();
			item.setGravity(Gravity.CENTER); item.setFocusable(true);
			item.setSelected(selected);
			item.setContentDescription(label);
			item.setBackground(surface(selected ? 0xFFEDEADC : paper, 12));
			ImageView icon = new ImageView(this);
			icon.setImageResource(getResources().getIdentifier(ICONS[index], "drawable", getPackageName()));
			icon.setColorFilter(selected ? red : muted);
			item.addView(icon, dp(21), dp(21));
			TextView name = text(label, 12, selected ? red : muted);
			name.setPadding(0, dp(2), 0, 0); name.setGravity(Gravity.CENTER);
			item.addView(name);
			// A vertical rail gives each item a full-width 60 dp row, while a bottom bar shares
			// the width equally with weight 1.
			LinearLayout.LayoutParams params = vertical
				? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60))
				: new LinearLayout.LayoutParams(0, dp(58), 1);
			if (vertical) params.topMargin = dp(8);
			parent.addView(item, params);
			item.setOnClickListener(value -> navigate(label));
		}
	}

	private ScrollView scroll (LinearLayout content) {
		ScrollView view = new ScrollView(this);
		view.setFillViewport(false);
		view.addView(content);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(20), dp(14), dp(20), dp(24));
		content.setFocusableInTouchMode(true);
		return view;
	}

	// 每次状态变化都重建整个界面，并保留各页的滚动位置。
	private void render () {
		// Typed pairing text is saved before the field is dropped, and the references to old views
		// are cleared, because every view is replaced below.
		rememberEntry();
		pairing = null;
		receiptResults = null;
		activeShelf = null;
		detail = null;
		// Scroll offsets are stored under the tab the old views belonged to, before renderedTab
		// moves on to the new tab.
		if (primaryScroll != null) scrollPositions.put(renderedTab, primaryScroll.getScrollY());
		if (detailScroll != null) scrollPositions.put(renderedTab + "-detail", detailScroll.getScrollY());
		primaryScroll = null;
		detailScroll = null;
		renderedTab = tab;
		Rect hinge = fold.bounds();
		Configuration config = getResources().getConfiguration();
		// sideRail needs at least 600 dp of width and either no hinge or an upright one (height ≥
		// width); unfolded is true for any hinge or a width of at least 600 dp, and decides
		// whether a detail pane exists.
		boolean sideRail = config.screenWidthDp >= 600
			&& (hinge == null || hinge.height() >= hinge.width());
		boolean unfolded = fold.bounds() != null || config.screenWidthDp >= 600;
		root = stack(); root.setBackgroundColor(paper); setContentView(root);
		LinearLayout layout = line();
		root.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// rooms means the paper-mode overview; coverFlow is decided first because it takes over
		// the whole content area.
		boolean rooms = paperMode && !insideRoom, coverFlow = showFlow();
		if (sideRail && !paperMode && !coverFlow) {
			LinearLayout nav = stack();
			nav.setPadding(dp(8), dp(14), dp(8), 0); nav.setGravity(Gravity.CENTER_HORIZONTAL);
			ScrollView navigationScroll = new ScrollView(this);
			navigationScroll.setVerticalScrollBarEnabled(false);
			navigationScroll.addView(nav);
			layout.addView(navigationScroll, dp(76), LinearLayout.LayoutParams.MATCH_PARENT);
			navigation(nav, true);
			View separator = new View(this); separator.setBackgroundColor(0xFFD8D3C8);
			layout.addView(separator, dp(1), LinearLayout.LayoutParams.MATCH_PARENT);
		}
		LinearLayout content = stack();
		layout.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		if (coverFlow) {
			// Each book is copied with its computed category label added, so the flow can show
			// labels without changing snapshot; opening a book looks up the original by id.
			JSONArray choices = new JSONArray();
			JSONArray books = bookList();
			for (int index = 0; index < books.length(); index++) {
				JSONObject item = books.optJSONObject(index);
				if (item != null) try {
					JSONObject copy = new JSONObject(item.toString());
					copy.put("category", shelves.label(snapshot, item));
					choices.put(copy);
				} catch (JSONException ignored) {}
			}
			CoverFlow flow = new CoverFlow(this, choices, selectedBook,
				item -> selectedBook = item.optString("id"), item -> {
					JSONObject target = findBook(item.optString("id"));
					if (target != null) inspectBook(target);
				}, this::closeFlow);
			if (hinge != null) {
				ReaderPanes panes = new ReaderPanes(this, hinge, dp(1));
				content.addView(panes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				panes.addView(flow);
				LinearLayout details = stack();
				panes.addView(scroll(details));
				details.addView(text("封面浏览", 26, ink));
				action(details, "返回书库", false, this::closeFlow);
			} else content.addView(flow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			// The cover flow returns early, so it gets no header, status line or footer.
			return;
		}
		LinearLayout header = line(); header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(16), dp(6), dp(16), dp(6));
		// Inside a paper room the header offers the way back to the overview; elsewhere it carries
		// the mode switch.
		if (paperMode && insideRoom) {
			header.setPadding(dp(8), 0, 0, 0); header.setMinimumHeight(dp(54));
			header.setBackgroundColor(0xFFF2EEE1);
			header.addView(leafLink("返回折纸书房", false, this::returnToRooms));
			header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
			brand(header);
			ImageView corner = new ImageView(this);
			corner.setImageResource(getResources().getIdentifier(
				"room_corner", "drawable", getPackageName()));
			corner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			LinearLayout.LayoutParams cornerParams = new LinearLayout.LayoutParams(dp(20), dp(20));
			cornerParams.gravity = Gravity.TOP;
			cornerParams.leftMargin = dp(6);
			header.addView(corner, cornerParams);
		} else {
			brand(header);
			header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
			modeBar(header);
		}
		content.addView(header); rule(content);
		if (rooms) {
			// Swiping only moves the index and tab, while opening a room also enters it through
			// navigate.
			PaperRooms paperRooms = new PaperRooms(this, roomIndex, index -> {
				roomIndex = index; tab = PAGES[index];
			}, index -> { roomIndex = index; navigate(PAGES[index]); }, cloud::open);
			paperRooms.setSummary(0, bookList().length() + " 本藏书");
			paperRooms.setSummary(2, notes.length() + " 张阅读票根");
			// If the queue cannot be read, the queue room simply shows no summary.
			try { paperRooms.setSummary(1, queue.list().size() + " 项待读"); }
			catch (IOException ignored) {}
			// Three states: no key, a key but no device name synced yet, and a synced pairing.
			paperRooms.setSummary(3, pairingText.isEmpty() ? "尚未配对"
				: snapshot.optString("device").isEmpty() ? "等待同步" : "已保存阅读器配对");
			if (hinge != null) {
				ReaderPanes panes = new ReaderPanes(this, hinge, dp(1));
				content.addView(panes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				ScrollView roomScroll = new ScrollView(this); roomScroll.setFillViewport(true);
				roomScroll.addView(paperRooms); panes.addView(roomScroll);
				LinearLayout details = stack(); panes.addView(scroll(details));
				details.addView(text("书房目录", 26, ink));
				for (String label : PAGES) cell(details, label, () -> navigate(label));
			} else {
				ScrollView roomScroll = new ScrollView(this); roomScroll.setFillViewport(true);
				roomScroll.addView(paperRooms);
				content.addView(roomScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			}
			return;
		}
		// detail stays null in single-pane layouts; each page checks it to choose between a side
		// pane and a dialog.
		contents = stack(); detail = null;
		if (unfolded) {
			// 宽屏或折叠屏分为两栏：列表与详情。
			ReaderPanes panes = new ReaderPanes(this, fold.bounds(), dp(1));
			panes.setBackgroundColor(0xFFD8D3C8);
			content.addView(panes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			detail = stack();
			// Both panes are scroll views, and their references are kept so their offsets can be
			// saved on the next render.
			for (LinearLayout which : new LinearLayout[] {contents, detail}) {
				ScrollView pane = scroll(which);
				if (which == contents) primaryScroll = pane; else detailScroll = pane;
				pane.setBackgroundColor(paper);
				panes.addView(pane, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		} else {
			primaryScroll = scroll(contents);
			content.addView(primaryScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
		// Any tab not listed, including "书库", falls through to the library page.
		switch (tab) {
			case "待读": queuePanel.render(contents, detail); break;
			case "票夹": receipts(); break;
			case "设备": connection(); break;
			case "布局": layout(); break;
			default: books();
		}
		// Restored only after the page content exists, so there is something to scroll.
		restoreScroll(primaryScroll, tab);
		restoreScroll(detailScroll, tab + "-detail");
		// The status line sits below the scroll area, so it stays visible and is announced
		// politely by accessibility services.
		if (!status.isEmpty()) {
			TextView message = text(status, 14, muted);
			message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			message.setPadding(dp(20), dp(6), dp(20), dp(6));
			content.addView(message);
		}
		// Paper mode always uses the room footer, while traditional mode shows a bottom bar only
		// when there is no side rail.
		if (paperMode) roomFooter();
		else if (!sideRail) {
			rule(root);
			LinearLayout bottom = line(); bottom.setPadding(dp(6), dp(3), dp(6), dp(3));
			root.addView(bottom); navigation(bottom, false);
		}
	}

	private void restoreScroll (ScrollView pane, String key) {
		Integer y = scrollPositions.get(key);
		// Posted so the scroll happens after layout; a missing or zero offset is skipped.
		if (pane != null && y != null && y > 0) pane.post(() -> pane.scrollTo(0, y));
	}

	private void classificationSwitch (LinearLayout parent) {
		Switch automatic = new Switch(this);
		automatic.setText("本地书目规则"); automatic.setTextColor(ink); automatic.setTextSize(16);
		automatic.setMinHeight(dp(52));
		// Defaults to on when the preference has never been set.
		automatic.setChecked(db.getBoolean("automaticClassification", true));
		parent.addView(automatic);
		TextView label = text(automatic.isChecked()
			? "按书名或作者建议分类。云端复核由你在书库发起。"
			: "可直接发送，或为单本书手动填写分类。", 14, muted);
		parent.addView(label);
		// A toggle saves the setting, reclassifies the shelf and rebuilds the screen.
		automatic.setOnCheckedChangeListener((button, enabled) -> {
			db.edit().putBoolean("automaticClassification", enabled).apply();
			classifyShelf();
			render();
			label.setText(enabled
				? "按书名或作者建议分类。云端复核由你在书库发起。"
				: "可直接发送，或为单本书手动填写分类。");
		});
		// The local records entry appears only when at least one classification is stored.
		if (!classifications.getAll().isEmpty())
			cell(parent, "本机分类记录", this::showClassifications);
	}

	private void shelfSettings () {
		LinearLayout panel = stack();
		panel.setPadding(dp(24), dp(12), dp(24), dp(8));
		classificationSwitch(panel);
		new AlertDialog.Builder(this).setTitle("分类设置").setView(panel)
			.setNeutralButton("AI 云端分类", (dialog, value) -> cloud.open())
			.setPositiveButton("完成", null).show();
	}

	private void books () {
		JSONArray books = bookList();
		JSONObject target = findBook(selectedBook);
		// Falls back to the first book when the selection no longer exists, and stores its id so
		// the detail pane and later renders agree.
		if (target == null && books.length() > 0) {
			target = books.optJSONObject(0);
			if (target != null) selectedBook = target.optString("id");
		}
		activeShelf = new ShelfPage(this, books, selectedBook,
			book -> shelves.label(snapshot, book),
			book -> {
				selectedBook = book.optString("id");
				// With a detail pane, a tap re-renders to show the book there; on a single pane it
				// opens a dialog instead.
				if (detail != null) render(); else inspectBook(book);
			}, this::shelfSettings, cloud::open, () -> navigate("设备"),
			this::chooseBook, this::enterFlow, detail != null);
		// The setters write the filter and query into fields, so they survive the next render and
		// are kept in the instance state.
		activeShelf.build(contents, shelfFilter, shelfQuery, value -> shelfFilter = value,
			value -> shelfQuery = value);
		// The detail pane shows the selected book, or the shelf preferences when the device has no
		// books.
		if (detail != null) {
			if (target != null) bookInfo(detail, target);
			else { detail.addView(text("书架偏好", 28, ink)); classificationSwitch(detail); }
		}
	}

	private void bookInfo (LinearLayout parent, JSONObject book) {
		BookCover cover = new BookCover(this, book);
		LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dp(100), dp(148));
		coverParams.topMargin = dp(8); parent.addView(cover, coverParams);
		parent.addView(text(book.optString("title"), 27, ink));
		if (!book.optString("author").isEmpty()) parent.addView(text(book.optString("author"), 16, muted));
		parent.addView(text("已读 " + book.optInt("progress") + "%", 14, muted));
		section(parent, "书架分类");
		// The book and the tagged category views let refreshBookInfo update the labels in place
		// after reclassification.
		parent.setTag(book);
		TextView category = text(shelves.label(snapshot, book), 21, ink);
		category.setTag("book-category"); parent.addView(category);
		TextView source = text(shelves.source(snapshot, book), 14, muted);
		source.setTag("category-source"); parent.addView(source);
		cell(parent, "修改分类", () -> editShelfCategory(book));
		cell(parent, "AI 云端复核此书", () -> {
			if (infoDialog != null) infoDialog.dismiss();
			cloud.openBook(book);
		});
	}

	private void refreshBookInfo (LinearLayout parent) {
		// Skips panes that show no book, for example the preferences pane or a pane that was
		// already discarded.
		if (parent == null || !(parent.getTag() instanceof JSONObject)) return;
		JSONObject book = (JSONObject) parent.getTag();
		((TextView) parent.findViewWithTag("book-category")).setText(shelves.label(snapshot, book));
		((TextView) parent.findViewWithTag("category-source")).setText(shelves.source(snapshot, book));
	}

	private void inspectBook (JSONObject book) {
		selectedBook = book.optString("id");
		LinearLayout info = stack();
		info.setPadding(dp(24), dp(8), dp(24), dp(8));
		bookInfo(info, book);
		ScrollView scroller = new ScrollView(this); scroller.addView(info);
		infoDialog = new AlertDialog.Builder(this).setView(scroller)
			.setPositiveButton("完成", null).show();
		// dialogBook tracks the open dialog's content; the dismiss listener clears it only if a
		// newer dialog has not replaced it.
		dialogBook = info;
		infoDialog.setOnDismissListener(value -> {
			if (dialogBook == info) dialogBook = null;
		});
	}

	private void editShelfCategory (JSONObject book) {
		LinearLayout form = stack();
		form.setPadding(dp(22), dp(8), dp(22), 0);
		EditText edit = new EditText(this); edit.setSingleLine(true);
		edit.setHint("分类名称");
		String current = shelves.label(snapshot, book);
		// The placeholder labels for unclassified and unrecognised books are not prefilled, so
		// saving empty text is an explicit choice.
		if (!"未分类".equals(current) && !"待辨认".equals(current)) edit.setText(current);
		form.addView(edit);
		new AlertDialog.Builder(this).setTitle("修改书架分类").setView(form)
			.setNegativeButton("取消", null)
			.setNeutralButton("恢复自动", (dialog, value) -> storeCategory(book, null))
			.setPositiveButton("保存", (dialog, value) ->
				storeCategory(book, edit.getText().toString().trim()))
			.show();
	}

	/**
	 * Passing null, from the restore button, hands the book back to automatic classification; the
	 * info dialog is closed because its labels would be stale.
	 */
	private void storeCategory (JSONObject book, String category) {
		shelves.decide(snapshot, book, category);
		classifyShelf();
		if (infoDialog != null) infoDialog.dismiss();
		render();
	}

	private void connection () {
		contents.addView(text("设备", 34, ink));
		LinearLayout panel = stack(); panel.setBackground(surface(0xFFE9EDDF, 12));
		panel.setPadding(dp(17), dp(13), dp(17), dp(12));
		contents.addView(panel);
		panel.addView(text("Read Pico", 28, ink));
		panel.addView(text("在阅读器打开「更多 → 手机互联」，选择局域网或传书热点。", 15, muted));
		// The result of the scan comes back in onActivityResult under request 12.
		action(panel, "扫码连接", true, () -> startActivityForResult(
			new Intent(this, PairScanActivity.class), 12));

		if (!pairingText.isEmpty() || manualPair) {
			if (manualPair) {
				pairing = new EditText(this);
				// Save is turned off so the system's own restore cannot overwrite the value that
				// comes from pairingText.
				pairing.setSaveEnabled(false);
				pairing.setSingleLine(true); pairing.setHint("12 位配对码");
				pairing.setText(pairingText);
				pairing.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				contents.addView(pairing);
			}
			// Captures typed text first, so the sync uses what is in the field right now.
			action(contents, busy ? "正在同步…" : "连接并同步", false, () -> {
				rememberEntry(); sync(true);
			});
		}
		cell(contents, manualPair ? "收起手动连接" : "手动连接或使用旧版固件", () -> {
			manualPair = !manualPair;
			// Entering manual mode drops any LAN pairing, because perform checks a key without a
			// host as 12 hex characters.
			if (manualPair && !lanHost.isEmpty()) { lanHost = ""; pairingText = ""; }
			render();
		});
		// Wi-Fi settings are offered only on the hotspot path, where the phone has to join the
		// reader's network.
		if ((manualPair || !pairingText.isEmpty()) && lanHost.isEmpty())
			cell(contents, "打开手机 Wi-Fi 设置", () -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
		if (!pairingText.isEmpty()) cell(contents, "忘记配对", () -> {
			// Forgetting is refused while busy, so a running transfer does not lose its pairing
			// halfway through.
			if (busy) {
				Toast.makeText(this, "请在当前同步完成后再断开", Toast.LENGTH_SHORT).show();
				return;
			}
			pairedReader.forget(); hotspot.close(); pairing = null; pairingText = "";
			lanHost = ""; status = "已忘记设备配对"; render();
		});
		if (pairingReturnTab != null) {
			String destination = pairingReturnTab;
			cell(contents, "返回" + ("待读".equals(destination) ? "待读队列" : destination), () -> {
				pairingReturnTab = null;
				navigate(destination);
			});
		}

		// In two panes the reader settings move to the detail pane.
		LinearLayout placement = detail == null ? contents : detail;
		section(placement, "阅读器设置");
		cell(placement, "首页与目录布局", () -> { tab = "布局"; render(); });
		if (lanHost.isEmpty()) cell(placement, "让阅读器加入 Wi-Fi", this::provision);

		section(placement, "蓝牙校时");
		placement.addView(text("连接后自动校准阅读器时间。书籍与摘录通过 Wi-Fi 同步。", 15, muted));
		cell(placement, "搜索并连接阅读器蓝牙", ble::start);
		if (ble.isConnected()) cell(placement, "断开蓝牙", () -> {
			ble.close(); status = "已断开蓝牙"; render();
		});

		section(placement, "软件");
		cell(placement, "关于 obrinia", this::about);
	}

	private void provision () {
		LinearLayout form = stack();
		form.setPadding(dp(21), 0, dp(21), 0);
		EditText name = new EditText(this); name.setHint("2.4 GHz Wi-Fi 名称");
		name.setSingleLine(true); form.addView(name);
		EditText password = new EditText(this); password.setHint("Wi-Fi 密码");
		password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(password);
		new AlertDialog.Builder(this).setTitle("让阅读器加入 Wi-Fi").setView(form)
			.setNegativeButton("取消", null)
			.setPositiveButton("连接", (dialog, which) -> {
				// Text is read on the main thread before the Work is queued, since the form views
				// must not be touched from the background.
				String ssid = name.getText().toString(), key = password.getText().toString();
				perform(true, device -> {
					device.form("/v1/wifi", "ssid=" + Device.encoded(ssid) +
						"&password=" + Device.encoded(key));
					String result = "正在连接 Wi-Fi";
					// Polls up to 35 times, 850 ms apart (about 30 s), while the reported status
					// still starts with "正在"; if it never leaves that state, a fixed hint is shown
					// instead.
					for (int attempt = 0; attempt < 35 && result.startsWith("正在"); attempt++) {
						Thread.sleep(850);
						result = device.get("/v1/wifi").optString("status");
					}
					String finalResult = result.startsWith("正在") ? "阅读器仍在连接，请在 Wi-Fi 页面查看结果" : result;
					runOnUiThread(() -> { status = finalResult; render(); });
				});
			}).show();
	}

	@Override public void onRequestPermissionsResult (int request, String[] names,
	int[] results) {
		super.onRequestPermissionsResult(request, names, results);
		// The hotspot permission result is passed through. For Bluetooth a single denial stops the
		// scan.
		if (request == ReaderHotspot.PERMISSION) {
			// An empty results array, meaning the request was cancelled, counts as a denial.
			hotspot.permission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
			return;
		}
		if (request != BleLink.PERMISSIONS || results.length == 0) return;
		for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) {
			status = "需允许蓝牙权限才能发现阅读器";
			render();
			return;
		}
		ble.start();
	}

	private void layout () {
		contents.addView(text("阅读器布局", 25, ink));
		action(contents, editingDirectory ? "编辑首页模块" : "编辑功能目录", false, () -> {
			editingDirectory = !editingDirectory; preview = false; render();
		});
		LinearLayout editor = stack(), brief = stack();
		boolean wide = detail != null;
		Rect hinge = fold.bounds();
		// The hinge splits the screen into top and bottom panes when it is wider than tall; in
		// that case the preview goes first and the editor and apply button go to the second pane.
		boolean split = wide && hinge != null && hinge.width() > hinge.height();
		LinearLayout apply = split ? detail : contents;
		if (wide) {
			if (split) {
				contents.addView(brief); detail.addView(editor);
			} else {
				contents.addView(editor); detail.addView(brief);
			}
		} else contents.addView(preview ? brief : editor);
		ArrayList<Integer> items = editingDirectory ? directory : home;
		if (wide || !preview) {
			editor.addView(text(editingDirectory ? "功能目录" : "首页模块", 20, ink));
			for (int index = 0; index < items.size(); index++) {
				int item = items.get(index);
				int position = index;
				cell(editor, names[item], () -> editModule(items, position));
			}
			if (!editingDirectory) action(editor, "添加模块", false, () -> addModule());
			if (!wide) action(editor, "预览", false, () -> { preview = true; render(); });
		}
		if (wide || preview) {
			brief.addView(text(editingDirectory ? "目录预览" : "首页预览", 20, ink));
			brief.addView(new BookBrand(this, 88));
			for (int item : items) {
				// Module 0 is labelled after the reader's current style, clamped to 0–2, so an
				// unknown style shows the nearest label.
				String label = item == 0
					? new String[] {"阅读台", "段落书签", "借阅卡"}[Math.max(0, Math.min(2, snapshot.optInt("style")))]
					: names[item];
				brief.addView(text(label, 21, ink));
			}
			if (!wide) action(brief, "返回编辑", false, () -> { preview = false; render(); });
		}
		if (localDraft > 0) apply.addView(text("布局草稿保存在手机。", 14, muted));
		action(apply, "应用到阅读器", true, this::pushLayout);
		// Resets to the synced layout and saves it as a new draft, so localDraft becomes 1 again.
		if (snapshot.has("revision")) action(apply, "以已同步布局为编辑起点", false, () -> {
			fromSnapshot(); saveDraft(); render();
		});
	}
	private void editModule (ArrayList<Integer> items, int position) {
		// Only valid moves are offered: the first item has no up move, the last has no down move,
		// and removing is possible only from the home list and never for module 0; with nothing to
		// offer, no dialog opens.
		ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> actions = new ArrayList<>();
		if (position > 0) { labels.add("上移"); actions.add(-1); }
		if (position + 1 < items.size()) { labels.add("下移"); actions.add(1); }
		if (!editingDirectory && items.get(position) != 0) { labels.add("从首页移除"); actions.add(0); }
		if (labels.isEmpty()) return;
		new AlertDialog.Builder(this).setTitle(names[items.get(position)])
			.setItems(labels.toArray(new String[0]), (dialog, choice) -> {
				int action = actions.get(choice);
				// Each action is -1 or 1 for a swap with a neighbour, or 0 for removal.
				if (action == 0) items.remove(position); else Collections.swap(items, position, position + action);
				saveDraft(); render();
			}).show();
	}
	private void addModule () {
		ArrayList<Integer> choices = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
		// Offers modules 1 and up that are not yet on the home list; module 0 is never added from
		// here.
		for (int index = 1; index < names.length; index++) if (!home.contains(index)) {
			choices.add(index); labels.add(names[index]);
		}
		if (choices.isEmpty()) {
			Toast.makeText(this, "首页已包含全部模块", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean[] checked = new boolean[choices.size()];
		new AlertDialog.Builder(this).setTitle("添加首页模块")
			.setMultiChoiceItems(labels.toArray(new String[0]), checked, (dialog, position, value) -> checked[position] = value)
			.setPositiveButton("添加", (dialog, value) -> {
				// Adds the ticked modules in list order, after the existing entries.
				for (int index = 0; index < checked.length; index++) if (checked[index]) home.add(choices.get(index));
				saveDraft(); render();
			}).setNegativeButton("取消", null).show();
	}

	private void fromSnapshot () {
		// The default lists are used when the device sends none; a missing revision gives -1,
		// which blocks pushLayout.
		home = readOrder(snapshot.optJSONArray("home"), 2, 0, 1, 4);
		directory = readOrder(snapshot.optJSONArray("directory"), 2, 3, 4, 5, 6, 7);
		baseRevision = snapshot.optLong("revision", -1);
	}
	private ArrayList<Integer> readOrder (JSONArray source, int... fallback) {
		ArrayList<Integer> values = new ArrayList<>();
		if (source != null) for (int index = 0; index < source.length(); index++) {
			// Non-numbers become -1 and are dropped, as are ids outside the range of names and
			// duplicates: [3, 3, 9, -1, 2] gives [3, 2]. The fallback is used only when nothing
			// valid is left.
			int value = source.optInt(index, -1);
			if (value >= 0 && value < names.length && !values.contains(value)) values.add(value);
		}
		if (values.isEmpty()) for (int value : fallback) values.add(value);
		return values;
	}
	private void restoreDraft (JSONObject record) {
		// Uses the same defaults and checks as fromSnapshot, so a damaged draft cannot produce ids
		// outside names.
		home = readOrder(record.optJSONArray("home"), 2, 0, 1, 4);
		directory = readOrder(record.optJSONArray("directory"), 2, 3, 4, 5, 6, 7);
		// localDraft = 1 marks that a local draft exists, so later syncs leave home and directory
		// alone.
		baseRevision = record.optLong("revision", -1); localDraft = 1;
	}
	private void saveDraft () {
		try {
			// The base revision is stored with the draft, so a push after a restart still names
			// the layout the edits started from.
			db.edit().putString("draft", new JSONObject()
				.put("home", new JSONArray(home)).put("directory", new JSONArray(directory))
				.put("revision", baseRevision).toString()).apply();
			localDraft = 1;
		} catch (JSONException ignored) {}
	}

	// 所有与阅读器的通信都在后台线程执行，避免阻塞界面线程。
	interface Work { void run (Device device) throws Exception; }
	/**
	 * Returns false without starting anything when busy or when the key does not fit the expected
	 * shape: 12 hex characters of either case without a host, or 32 lower-case hex with one; only
	 * user actions get a message or are sent to the device tab.
	 */
	private boolean perform (boolean userInitiated, Work work) {
		if (busy) {
			if (userInitiated) { status = "正在与阅读器通信，请稍后再试"; render(); }
			return false;
		}
		rememberEntry();
		// Key, host and hotspot network are captured on the main thread, so later pairing changes
		// cannot affect a Work already queued.
		String key = pairingText, host = lanHost;
		Network bridge = hotspot.network();
		if (!key.matches(host.isEmpty() ? "[0-9a-fA-F]{12}" : "[0-9a-f]{32}")) {
			if (userInitiated) {
				if ("待读".equals(tab) || "票夹".equals(tab)) pairingReturnTab = tab;
				tab = "设备"; insideRoom = true; roomIndex = 3;
				status = "请扫码连接阅读器，或选择手动连接";
				render();
			}
			return false;
		}
		busy = true;
		network.execute(() -> {
			try { work.run(new Device(this, key, host, bridge)); }
			catch (Exception failure) { runOnUiThread(() -> {
				if (userInitiated) { status = failure.getMessage() == null ? "连接失败" : failure.getMessage(); render(); }
			}); }
			finally { runOnUiThread(() -> {
				busy = false;
				if (userInitiated && active && "设备".equals(tab)) render();
			}); }
		});
		return true;
	}

	// 同步：备份设备状态，并把摘录下载到票夹。
	private void sync (boolean userInitiated) {
		rememberEntry();
		// The pairing used by this sync is captured here and compared again when the result
		// arrives.
		String bindingEndpoint = lanHost, bindingKey = pairingText;
		perform(userInitiated, device -> {
			JSONObject state = device.get("/v1/state");
			// Tickets are merged and saved before the backup; if saving fails, the IOException
			// reaches perform and a user-initiated sync shows its message.
			synchronizeNotes(device, state.optString("device"));
			if (!db.edit().putString("backup", state.toString()).commit()) {
				throw new IOException("无法保存手机备份");
			}
			runOnUiThread(() -> {
				// 传输期间用户可能已切换或修改配对；避免旧成功结果覆盖新配置。
				if (bindingEndpoint.equals(lanHost) && bindingKey.equals(pairingText))
					pairedReader.save(bindingEndpoint, bindingKey);
				// optString on the books array yields its JSON text, so any change to the book
				// list, not only its length, counts as changed.
				boolean changed = !state.optString("device").equals(snapshot.optString("device"))
					|| !state.optString("books").equals(snapshot.optString("books"));
				snapshot = state;
				classifyShelf();
				// localDraft is 0 only while no local layout draft exists. A pending draft is never
				// overwritten by the device's layout.
				if (localDraft == 0) fromSnapshot();
				status = addressLabel() + "已同步 " + DateFormat
					.getTimeInstance(DateFormat.SHORT).format(new Date());
				// A background sync on the ticket tab only refills the list, which keeps the
				// search field and its focus; a user sync always re-renders, and a background sync
				// re-renders only when the library changed while the library is shown.
				if (!userInitiated && tab.equals("票夹") && receiptResults != null)
					fillReceipts();
				else if (userInitiated || (changed && tab.equals("书库")))
					render();
			});
		});
	}

	private String addressLabel () { return lanHost.isEmpty() ? "热点 · " : "局域网 · "; }

	// 预览只改草稿；提交时携带编辑起点的 revision。
	private void pushLayout () {
		// Without a synced revision the layout cannot be sent, so the user is sent to the device
		// tab to sync first.
		if (baseRevision < 0) { status = "先连接并同步当前设备布局。";
			tab = "设备"; render(); return; }
		String form = "revision=" + baseRevision + "&home=" + Device.join(home) +
			"&directory=" + Device.join(directory);
		perform(true, device -> {
			device.form("/v1/layout", form);
			JSONObject state = device.get("/v1/state");
			// After the reader accepts the layout, the new state replaces the backup and the local
			// draft is removed in one edit.
			db.edit().putString("backup", state.toString()).remove("draft").commit();
			runOnUiThread(() -> {
				snapshot = state;
				classifyShelf();
				// localDraft is cleared first so that fromSnapshot reloads home and directory from the
				// reader's new state.
				localDraft = 0;
				fromSnapshot(); status = "布局已应用到阅读器"; render();
			});
		});
	}

	// 以「设备:id」为去重标识，同一条记录只保留一份。
	private void synchronizeNotes (Device device, String owner) throws Exception {
		// Existing tickets are loaded keyed by their unique value, and incoming notes are keyed
		// device:id, so a note seen again replaces the old entry in its original position.
		JSONArray saved = new JSONArray(db.getString("tickets", "[]"));
		LinkedHashMap<String, JSONObject> combined = new LinkedHashMap<>();
		for (int index = 0; index < saved.length(); index++) {
			JSONObject item = saved.getJSONObject(index);
			combined.put(item.optString("unique"), item);
		}
		String after = "0";
		// Reads at most 18 pages, following the reader's next cursor from "0" until it reports no
		// more.
		for (int batch = 0; batch < 18; batch++) {
			JSONObject page = device.get("/v1/notes?after=" + after);
			JSONArray notes = page.getJSONArray("notes");
			ArrayList<String> ids = new ArrayList<>();
			for (int index = 0; index < notes.length(); index++) {
				JSONObject note = notes.getJSONObject(index);
				String id = note.getString("id");
				ids.add(id);
				String key = owner + ":" + id;
				combined.put(key, note.put("unique", key));
			}
			// 先保存到本机，再向阅读器确认已收到这一批。
			if (!ids.isEmpty()) {
				JSONArray content = new JSONArray(combined.values());
				if (!db.edit().putString("tickets", content.toString()).commit())
					throw new IOException("手机无法保存阅读票根");
				device.form("/v1/ack", "ids=" + Device.join(ids));
			}
			if (!page.optBoolean("more")) break;
			after = page.getString("next");
		}
		JSONArray synchronizedNotes = new JSONArray(combined.values());
		// The field is replaced on the main thread, since render and fillReceipts read it there.
		runOnUiThread(() -> notes = synchronizedNotes);
	}

	// 搜索只作用于已同步到手机的记录，离线也能查阅全部票根。
	private void receipts () {
		contents.addView(text("阅读票夹", 32, ink));
		EditText search = new EditText(this);
		search.setSingleLine(true); search.setTextSize(15); search.setMinHeight(dp(44));
		search.setBackground(surface(0xFFEFEDE3, 7)); search.setPadding(dp(12), 0, dp(10), 0);
		search.setHint("搜索原句、书名、作者或章节");
		// The saved query is put back and the cursor placed at its end.
		search.setText(receiptQuery); search.setSelection(search.length());
		contents.addView(search);
		action(contents, "同步记录", false, () -> sync(true));
		receiptResults = stack(); contents.addView(receiptResults); fillReceipts();
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged (CharSequence value, int start, int count, int after) {}
			public void onTextChanged (CharSequence value, int start, int before, int count) {
				// Each keystroke resets paging to 30 and refills only the result list, so the
				// search field itself is not rebuilt.
				receiptQuery = value.toString(); visibleReceipts = 30; fillReceipts();
			}
			public void afterTextChanged (Editable value) {}
		});
	}
	private void fillReceipts () {
		receiptResults.removeAllViews();
		// The match is a lower-case substring test on quote, title, author and chapter joined by
		// newlines.
		String query = receiptQuery.trim().toLowerCase(Locale.ROOT);
		int shown = 0;
		JSONObject chosen = null;
		for (int index = notes.length() - 1; index >= 0; index--) {
			JSONObject ticket = notes.optJSONObject(index);
			if (ticket == null) continue;
			if (!query.isEmpty()) {
				String searchable = (ticket.optString("quote") + "\n" + ticket.optString("title") +
					"\n" + ticket.optString("author") + "\n" + ticket.optString("chapter"))
					.toLowerCase(Locale.ROOT);
				if (!searchable.contains(query)) continue;
			}
			// The first match from the end is chosen unless the selected ticket also matches, in
			// which case that ticket is used for the detail pane.
			if (chosen == null || ticket.optString("unique").equals(selectedReceipt)) chosen = ticket;
			shown++;
			// All matches are counted but only the first visibleReceipts get cells: with 75
			// matches and 30 visible, 30 cells are built plus a button that raises the limit to
			// 60.
			if (shown > visibleReceipts) continue;
			String quote = ticket.optString("quote");
			// Truncation counts code points, so a character outside the basic plane is never cut
			// in half.
			if (quote.codePointCount(0, quote.length()) > 100)
				quote = quote.substring(0, quote.offsetByCodePoints(0, 100)) + "…";
			cell(receiptResults, ticket.optString("title") + "\n" + quote, () -> {
				selectedReceipt = ticket.optString("unique");
				// In two panes a tap refills the list so the detail pane follows; otherwise the
				// ticket opens in a dialog.
				if (detail != null) fillReceipts(); else showReceipt(ticket);
			});
		}
		if (detail != null) {
			detail.removeAllViews();
			detail.addView(text("摘录原文", 28, ink));
			if (chosen == null) detail.addView(text("选中一张票根，可查看完整摘录。", 16, muted));
			else {
				detail.addView(new ReadingTicket(this, chosen));
				JSONObject selected = chosen;
				action(detail, "在阅读器打开", true, () -> openReceipt(selected));
				cell(detail, "保存票根图片", () -> exportReceipt(selected));
			}
		}
		// An empty ticket store and a search with no matches get different messages.
		if (shown == 0) receiptResults.addView(text(notes.length() == 0
			? "从阅读器同步划线和摘录后，票根会出现在这里。"
			: "没有匹配的票根", 17, muted));
		if (shown > visibleReceipts)
			action(receiptResults, "显示更多票根", false, () -> { visibleReceipts += 30; fillReceipts(); });
	}

	private void showReceipt (JSONObject ticket) {
		ScrollView scroller = new ScrollView(this);
		scroller.addView(new ReadingTicket(this, ticket));
		new AlertDialog.Builder(this).setView(scroller)
			.setPositiveButton("在阅读器打开", (dialog, value) -> openReceipt(ticket))
			.setNeutralButton("保存票根图片", (dialog, value) -> exportReceipt(ticket))
			.setNegativeButton("关闭", null).show();
	}

	private void openReceipt (JSONObject ticket) {
		perform(true, device -> {
			device.openRecord(ticket);
			runOnUiThread(() -> {
				status = "阅读器已打开原文 · " + ticket.optString("title");
				render();
			});
		});
	}

	// 通过系统文件选择器导出票根图片；待导出的票根先存入本机，以便界面重建后继续。
	private JSONObject ticket;
	private void exportReceipt (JSONObject value) {
		// The ticket is committed before the picker opens, so a recreated Activity can still
		// export it when request 11 returns.
		ticket = value; db.edit().putString("ticketExport", value.toString()).commit();
		startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE).setType("image/png")
			.putExtra(Intent.EXTRA_TITLE, "obrinia-阅读票根.png"), 11);
	}

	private void chooseBook () {
		// Any file type may be picked; the result returns as request 10 and is handed to the book
		// review.
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 10);
	}

	private void showClassifications () {
		// Categories come out in TreeMap string order, with records that have no label grouped as
		// "未分类"; the keys of the stored map are document URIs.
		TreeMap<String, ArrayList<Uri>> grouped = new TreeMap<>();
		BookCategories local = new BookCategories(classifications);
		for (String key : classifications.getAll().keySet()) {
			String category = local.get(key).optString("label");
			if (category.isEmpty()) category = "未分类";
			grouped.computeIfAbsent(category, value -> new ArrayList<>()).add(Uri.parse(key));
		}
		ArrayList<String> categories = new ArrayList<>(grouped.keySet());
		ArrayList<String> labels = new ArrayList<>();
		for (String category : categories)
			labels.add(category + "（" + grouped.get(category).size() + "）");
		new AlertDialog.Builder(this).setTitle("本机分类记录").setItems(labels.toArray(new String[0]),
			(dialog, choice) -> {
				String category = categories.get(choice);
				ArrayList<Uri> uris = grouped.get(category);
				// Books within a category are sorted by stored name, ignoring case, and
				// unconfirmed rule or AI results are marked.
				Collections.sort(uris, (left, right) -> local.get(left.toString())
					.optString("name").compareToIgnoreCase(local.get(right.toString()).optString("name")));
				ArrayList<String> books = new ArrayList<>();
				for (Uri uri : uris) {
					JSONObject record = local.get(uri.toString());
					String lifecycle = record.optString("state");
					String state = "model".equals(lifecycle) ? " · AI 待确认"
						: "rule".equals(lifecycle) ? " · 规则待确认" : "";
					books.add(record.optString("name") + state);
				}
				new AlertDialog.Builder(this).setTitle(category).setItems(books.toArray(new String[0]),
					(detailDialog, bookIndex) -> bookReview.open(uris.get(bookIndex)))
					.setNegativeButton("返回", (detailDialog, bookIndex) -> showClassifications())
					.show();
			}).setNegativeButton("关闭", null).show();
	}

	// 每次发送都重新读取并校验所选文件，确认文件名和内容未变。
	private void sendBook (BookInput selected, String category, String expectedDigest) {
		// Refuses up front while busy, with a message noting that the category is already saved.
		if (busy) {
			status = "分类已保存，设备正忙。稍后可从本机分类记录发送。";
			render(); return;
		}
		perform(true, device -> {
			// The book is copied into a temp file in the cache, so its digest and length are known
			// before upload; the finally block deletes the file whether or not the upload
			// succeeds.
			File source = File.createTempFile("transfer-", ".tmp", getCacheDir());
			try {
				BookInput current = new BookInput(this, selected.uri);
				// A fresh read of the URI must still give the same file name as when the book was
				// selected.
				if (!selected.name.equals(current.name))
					throw new IOException("文件已改名，请重新选书");
				String digest;
				try (OutputStream output = new FileOutputStream(source)) {
					digest = selected.copyTo(output);
				}
				// A null expected digest skips the content check.
				if (expectedDigest != null && !expectedDigest.equals(digest))
					throw new IOException("文件已更改，请重新选书确认");
				JSONObject response;
				try (InputStream input = new FileInputStream(source)) {
					response = device.book(input, source.length(), selected.name, category.isEmpty() ? "未分类" : category);
				}
				if (selected.name.toLowerCase(Locale.ROOT).endsWith(".epub"))
					BookCover.rememberEpub(this, source);
				// The reader's storage answer only picks the text for the message.
				String destination = "sd".equals(response.optString("storage")) ? "TF 卡" : "内置存储";
				JSONObject state = device.get("/v1/state");
				db.edit().putString("backup", state.toString()).commit();
				runOnUiThread(() -> {
					snapshot = state;
					classifyShelf();
					// Reloads the layout from the new state only when no local draft is pending.
					if (localDraft == 0) fromSnapshot();
					status = "已存入" + destination + " · " + selected.name;
					render();
				});
			} finally { source.delete(); }
		});
	}

	// 按固定宽度测量票根；输出宽度在 320–960 像素之间，使长票根的高度约不超过 8192 像素。
	private Bitmap printTicket (JSONObject ticket) {
		ReadingTicket view = new ReadingTicket(this, ticket);
		int width = dp(320);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.UNSPECIFIED);
		int height = view.getMeasuredHeight();
		view.layout(0, 0, width, height);
		// Output width is 8192 times the layout width divided by the height, clamped to 320–960:
		// at density 2.625 the layout is 840 px wide, a 4000 px height gives 1720 and so 960,
		// while 20000 px gives 344, scale 0.41 and a height of about 8190. Math.max(1, height)
		// avoids a division by zero.
		int outWidth = Math.min(960, Math.max(320, (int) (width * 8192.0 / Math.max(1, height))));
		float scale = outWidth / (float) width;
		Bitmap image = Bitmap.createBitmap(outWidth, Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image); canvas.drawColor(paper);
		canvas.scale(scale, scale); view.draw(canvas);
		return image;
	}

	@Override protected void onActivityResult (int request, int result, Intent intent) {
		super.onActivityResult(request, result, intent);
		// The cloud reviewer sees each result first and consumes its own requests.
		if (cloud.onResult(request, result, intent)) return;
		if (result != RESULT_OK || intent == null) return;
		if (request == 12) {
			PairCode code = PairCode.parse(intent.getStringExtra("pairCode"));
			if (code != null) {
				// A new scan is refused while busy, so an upload is never switched to a different
				// reader halfway through.
				if (busy) { status = "请在当前传输完成后重新扫码"; render(); return; }
				pairing = null; pairingText = code.key; lanHost = code.host;
				manualPair = false; tab = "设备";
				// 二维码不含局域网地址时经由阅读器热点连接。
				if (lanHost.isEmpty()) hotspot.join(code);
				else {
					hotspot.close();
					status = "正在通过同一 Wi-Fi 连接 " + lanHost;
					sync(true);
				}
				render();
			}
			return;
		}
		if (intent.getData() == null) return;
		if (request == 10) bookReview.open(intent.getData());
		if (request == 11 && ticket != null) {
			try (OutputStream output = getContentResolver().openOutputStream(intent.getData())) {
				// A null stream or a failed compress both end in the same failure message; the
				// pending export is cleared only after success.
				if (output == null || !printTicket(ticket)
					.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("保存失败");
				status = "已保存票根图片"; db.edit().remove("ticketExport").apply(); render();
			} catch (IOException failure) { status = "保存票根失败"; render(); }
		}
	}
}
