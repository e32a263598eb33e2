/*
 * Presents four rooms as pages of a book, one page at a time. Each page has a header with the room
 * name, a page counter and, on room 0 only, a button that runs the cloud-review callback, then a
 * description, a Stage view that draws the room's picture, and previous, enter and next controls.
 * The outer layout and Stage share the page index and a signed turn fraction. Drags, arrows, D-pad
 * keys and accessibility scroll actions all move turn, and settle animates it to -1, 0 or 1.
 * finishTurn then commits the new page, rebinds the text and reports it through onSelected, while
 * tapping the stage or the enter button reports the page through onOpen. Pictures are decoded on a
 * shared background thread into a static cache that Stage reads under a lock, so a page draws as
 * plain paper until its picture arrives.
 */
package tech.obrinia.companion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/** Four rooms shown as book pages; a swipe turns the page to the next room. */
public final class PaperRooms extends LinearLayout {
    /**
     * NAMES, FILES, DEFAULT_DETAILS and PLATES are all indexed by the same room number, and
     * NAMES.length is the page count that wrap cycles through.
     */
    private static final String[] NAMES = {"书库", "待读队列", "阅读票夹", "设备"};
    /**
     * Asset base names, which loadArt opens as paper/<name>.webp.
     */
    private static final String[] FILES = {"library", "queue", "receipts", "device"};
    private static final String[] DEFAULT_DETAILS = {
            "浏览书架、整理分类与导入新书。",
            "整理收下的文章与书籍，一次传到阅读器。",
            "查看阅读摘录，在墨水屏上回到原文。",
            "连接阅读器、同步记录与编辑首页。"
    };
    private static final Typeface BOOK_TYPE = Typeface.create("serif", Typeface.NORMAL);
    private static final int PAPER = 0xfff8f5ec;
    private static final int INK = 0xff292c29;
    private static final int QUIET = 0xff625f55;
    private static final int RULE = 0xffd9d3c4;
    private static final int VERMILION = 0xff9b3e28;
    /**
     * A single worker thread shared by every instance, so plates decode one at a time off the UI
     * thread.
     */
    private static final ExecutorService PRESS = Executors.newSingleThreadExecutor();
    /**
     * Static, so decoded plates outlive this view and later instances skip reloading them. Reads
     * and writes lock on the array because the worker fills it while the UI thread draws.
     */
    private static final Bitmap[] PLATES = new Bitmap[FILES.length];

    /**
     * onSelected receives the new page after each committed turn, and onOpen receives the page
     * being opened.
     */
    private final IntConsumer onSelected, onOpen;
    private final TextView heading, description, folio;
    private final TextView review;
    private final Stage stage;
    private final Button enter;
    /**
     * A per-instance copy, so setSummary never alters the shared defaults.
     */
    private final String[] details = DEFAULT_DETAILS.clone();
    /**
     * Kept in 0..3 by wrap.
     */
    private int page;
    /**
     * Progress of the page turn, from -1 to 1. Positive values turn toward the next room and
     * negative values toward the previous one, 0 is at rest and ±1 is a full turn.
     */
    private float turn;
    /**
     * The settle animation in flight, or null. onAnimationEnd compares against it so that replaced
     * or cancelled animations are ignored.
     */
    private ValueAnimator animator;

    public PaperRooms(Activity activity, int initial, IntConsumer selected, IntConsumer open, Runnable cloudReview) {
        super(activity);
        // wrap lets any int pick a page, so -1 opens the last room.
        page = wrap(initial);
        onSelected = selected;
        onOpen = open;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(18), dp(10), dp(18), dp(15));
        setBackgroundColor(PAPER);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        heading = text(32, INK);
        heading.setTypeface(BOOK_TYPE);
        head.addView(heading, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        review = text(14, VERMILION);
        review.setText("AI 云端分类");
        review.setGravity(Gravity.CENTER);
        review.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        review.setMinHeight(dp(46));
        review.setPadding(dp(10), 0, dp(10), 0);
        review.setFocusable(true);
        review.setBackground(surface(0xffefe2d6, 7));
        review.setOnClickListener(button -> cloudReview.run());
        LayoutParams reviewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        reviewParams.rightMargin = dp(12);
        head.addView(review, reviewParams);
        folio = text(14, QUIET);
        folio.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        folio.setFontFeatureSettings("tnum");
        head.addView(folio, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        description = text(15, QUIET);
        description.setPadding(0, dp(5), 0, dp(10));
        addView(description, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rule();

        stage = new Stage(activity);
        addView(stage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rule();

        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(0, dp(14), 0, dp(1));
        controls.addView(arrow(-1), new LayoutParams(dp(52), dp(48)));
        enter = new Button(activity);
        enter.setAllCaps(false);
        enter.setTextSize(16);
        enter.setMinHeight(dp(48));
        enter.setMinimumHeight(dp(48));
        enter.setStateListAnimator(null);
        enter.setTextColor(Color.WHITE);
        enter.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        enter.setPadding(dp(10), dp(5), dp(10), dp(5));
        enter.setBackground(surface(VERMILION, 8));
        enter.setOnClickListener(button -> openRoom());
        LayoutParams action = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        action.setMargins(dp(10), 0, dp(10), 0);
        controls.addView(enter, action);
        controls.addView(arrow(1), new LayoutParams(dp(52), dp(48)));
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // bind fills every text for the starting page before loadArt queues the pictures,
        // beginning with that page.
        bind();
        loadArt();
    }

    /**
     * Out-of-range rooms are ignored, and a null or blank summary restores the default. The text
     * is shown at once only for the current page; other rooms pick it up through bind when their
     * page comes round.
     */
    public void setSummary(int room, String summary) {
        if (room < 0 || room >= details.length) return;
        details[room] = summary == null || summary.trim().isEmpty()
                ? DEFAULT_DETAILS[room] : summary;
        if (room == page) description.setText(details[room]);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * floorMod keeps negatives in range: wrap(-1) is 3 and wrap(4) is 0.
     */
    private static int wrap(int value) {
        return Math.floorMod(value, NAMES.length);
    }

    private TextView text(int size, int color) {
        TextView view = new TextView(getContext());
        view.setTextColor(color);
        view.setTextSize(size);
        return view;
    }

    private void rule() {
        View line = new View(getContext());
        line.setBackgroundColor(RULE);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
    }

    /**
     * Gives a rounded fill of the given colour with a translucent ripple on touch; the radius is
     * in dp.
     */
    private RippleDrawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return new RippleDrawable(ColorStateList.valueOf(0x30878072), shape, null);
    }

    /**
     * Draws a 16 dp shaft with an open head at the end that points in direction (-1 for left, 1
     * for right). Clicks call step with the same sign.
     */
    private View arrow(int direction) {
        View arrow = new View(getContext()) {
            private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float x = getWidth() / 2f, y = getHeight() / 2f;
                pen.setColor(INK);
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(dp(1.6f));
                pen.setStrokeCap(Paint.Cap.ROUND);
                pen.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawLine(x - direction * dp(8), y, x + direction * dp(8), y, pen);
                Path head = new Path();
                head.moveTo(x + direction * dp(2), y - dp(6));
                head.lineTo(x + direction * dp(8), y);
                head.lineTo(x + direction * dp(2), y + dp(6));
                canvas.drawPath(head, pen);
            }

            // Reported as a button, so accessibility services announce it as one.
            @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }
        };
        arrow.setBackground(surface(0xffebe7db, 8));
        arrow.setFocusable(true);
        arrow.setContentDescription(direction < 0 ? "上一页" : "下一页");
        arrow.setOnClickListener(button -> step(direction));
        return arrow;
    }

    /**
     * Plates already cached by an earlier instance are skipped. A missing or unreadable asset is
     * ignored, and that page keeps drawing as plain paper. postInvalidate is used because the
     * redraw request comes from the worker thread.
     */
    private void loadArt() {
        Context application = getContext().getApplicationContext();
        // The loading order is fixed from the page shown when loading starts; later page changes
        // don't reorder it.
        int first = page;
        PRESS.execute(() -> {
            // Load the current room first so it appears soonest.
            for (int offset = 0; offset < FILES.length; offset++) {
                int room = wrap(first + offset);
                if (plate(room) != null) continue;
                try (InputStream input = application.getAssets().open("paper/" + FILES[room] + ".webp")) {
                    Bitmap decoded = BitmapFactory.decodeStream(input);
                    synchronized (PLATES) { PLATES[room] = decoded; }
                    stage.postInvalidate();
                } catch (IOException ignored) {}
            }
        });
    }

    private static Bitmap plate(int room) {
        synchronized (PLATES) { return PLATES[room]; }
    }

    /**
     * Refreshes every page-dependent text from page. The counter uses Locale.ROOT and tabular
     * figures, so it reads e.g. "02  /  04" and keeps a steady width.
     */
    private void bind() {
        heading.setText(NAMES[page]);
        description.setText(details[page]);
        review.setVisibility(page == 0 ? VISIBLE : GONE);
        folio.setText(String.format(Locale.ROOT, "%02d  /  %02d", page + 1, NAMES.length));
        enter.setText("进入" + NAMES[page]);
        stage.setContentDescription(NAMES[page] + "，第 " + (page + 1)
                + " 页，共 4 页。左右滑动翻页，点按进入。");
        stage.invalidate();
    }

    /**
     * A turn still in flight is first resolved to the nearer side: turn 0.7 commits to the next
     * page, while 0.3 falls back. onOpen then gets the page the turn was closer to.
     */
    private void openRoom() {
        if (animator != null) {
            int completed = Math.abs(turn) > .5f ? (turn > 0 ? 1 : -1) : 0;
            stopAnimation();
            finishTurn(completed);
        }
        onOpen.accept(page);
    }

    /**
     * If a turn is already moving the same way, it is committed first so the press goes one page
     * further. For example, at turn 0.4 going forward, "next" finishes that page and then animates
     * a fresh turn from 0. Against the motion, the turn is stopped and animated back from where it
     * stands.
     */
    private void step(int direction) {
        if (animator != null) {
            float previous = turn;
            stopAnimation();
            if (previous * direction > 0) finishTurn(direction);
        }
        settle(direction);
    }

    /**
     * The field is cleared before cancel because cancel fires onAnimationEnd. With animator
     * already null, that listener skips finishTurn, so a stopped turn is not committed.
     */
    private void stopAnimation() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) running.cancel();
    }

    /**
     * Animates turn to direction (-1, 0 or 1) and then commits through finishTurn. The duration
     * grows with the distance left: from 0.3 to 1 it is 130 + 245 × 0.7 ≈ 302 ms, and a full turn
     * from 0 takes 375 ms.
     */
    private void settle(int direction) {
        stopAnimation();
        // When animations are disabled system-wide, or turn is already within 0.01 of the target,
        // the turn is committed at once.
        if (!ValueAnimator.areAnimatorsEnabled() || Math.abs(direction - turn) < .01f) {
            finishTurn(direction);
            return;
        }
        ValueAnimator motion = ValueAnimator.ofFloat(turn, direction);
        animator = motion;
        motion.setDuration(Math.round(130 + 245 * Math.abs(direction - turn)));
        motion.setInterpolator(new DecelerateInterpolator(1.15f));
        motion.addUpdateListener(value -> {
            turn = (Float) value.getAnimatedValue();
            stage.invalidate();
        });
        motion.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator value) {
                // Only the animation still registered in animator commits its turn.
                if (animator == value) {
                    animator = null;
                    finishTurn(direction);
                }
            }
        });
        motion.start();
    }

    /**
     * Puts turn back to rest. A nonzero direction moves page by one with wraparound, rebinds the
     * texts, notifies onSelected and announces the new page; 0 just redraws the current page flat.
     */
    private void finishTurn(int direction) {
        turn = 0;
        if (direction != 0) {
            page = wrap(page + direction);
            bind();
            onSelected.accept(page);
            stage.announceForAccessibility(NAMES[page] + "，第 " + (page + 1) + " 页");
        } else stage.invalidate();
    }

    /**
     * Stops any animation so its end listener cannot change the page after detach, and recycles
     * the velocity tracker of an unfinished gesture.
     */
    @Override protected void onDetachedFromWindow() {
        stopAnimation();
        turn = 0;
        stage.resetGesture();
        super.onDetachedFromWindow();
    }

    /**
     * Draws the current room's plate and, while turn is nonzero, a leaf folding about the vertical
     * centre line. It also turns touch, D-pad and accessibility input into page turns.
     */
    private final class Stage extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix warp = new Matrix();
        /**
         * Index 0 stays null, meaning no filter. Index n scales each channel by (255 − n)/255,
         * down to 223/255 at 32.
         */
        private final LightingColorFilter[] inkShadows = new LightingColorFilter[33];
        private final RectF art = new RectF();
        /**
         * Four corner points as x, y pairs, mapping the flat half-page onto the lifted leaf.
         */
        private final float[] src = new float[8], dst = new float[8];
        private final int slop;
        private VelocityTracker velocity;
        private int pointer;
        /**
         * startTurn holds turn as it was when the gesture began, so dragging resumes a paused turn
         * instead of jumping back to 0.
         */
        private float downX, downY, startTurn;
        private boolean dragging;

        Stage(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClickable(true);
            setFocusable(true);
            // One slightly darkening filter per shadow step of the turning page.
            for (int depth = 1; depth < inkShadows.length; depth++) {
                int tone = 255 - depth;
                inkShadows[depth] = new LightingColorFilter(Color.rgb(tone, tone, tone), 0);
            }
        }

        @Override protected void onMeasure(int width, int height) {
            int available = MeasureSpec.getSize(width);
            // The height is 86% of the width, kept between 128 dp and 420 dp. At density 2, a 1000
            // px width gives 860 px, which is capped to 840.
            int stageHeight = Math.max(dp(128), Math.min(dp(420), Math.round(available * .86f)));
            setMeasuredDimension(resolveSize(available, width), resolveSize(stageHeight, height));
        }

        /**
         * Fills the whole page with paper colour, then draws the room's plate if it is loaded,
         * darkened by inkShadows[ink]; ink must be 0..32.
         */
        private void showPage(Canvas canvas, int room, float width, float height, int ink) {
            Bitmap plate = plate(room);
            paint.setColor(PAPER);
            canvas.drawRect(0, 0, width, height, paint);
            if (plate == null) return;
            // The 936×699 plate is fitted by width or by height, whichever is tighter. A 1000×400
            // page gives width 535.6 and the full height of 400.
            float drawnWidth = Math.min(width, height * 936f / 699f);
            float drawnHeight = 699f * drawnWidth / 936f;
            // Fit the 936x699 plate inside the page, centred.
            art.set((width - drawnWidth) * .5f, (height - drawnHeight) * .5f,
                    (width + drawnWidth) * .5f, (height + drawnHeight) * .5f);
            paint.setColor(Color.WHITE);
            paint.setColorFilter(inkShadows[ink]);
            canvas.drawBitmap(plate, null, art, paint);
            paint.setColorFilter(null);
        }

        /**
         * Draws the full page clipped to its left or right half, so only that half of the plate
         * shows.
         */
        private void half(Canvas canvas, int room, boolean rightHalf, float width, float height) {
            int save = canvas.save();
            canvas.clipRect(rightHalf ? width * .5f : 0, 0,
                    rightHalf ? width : width * .5f, height);
            showPage(canvas, room, width, height, 0);
            canvas.restoreToCount(save);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            // The page is drawn flat when at rest or when animations are off, which matches settle
            // committing at once in that case.
            if (turn == 0 || !ValueAnimator.areAnimatorsEnabled()) {
                showPage(canvas, page, width, height, 0);
                return;
            }

            // For a forward turn, the left half still shows the current room and the right half
            // already shows the target beneath the leaf. A backward turn mirrors this.
            int direction = turn > 0 ? 1 : -1;
            int target = wrap(page + direction);
            float amount = Math.min(1, Math.abs(turn));
            // Before the halfway point the current page is still the one turning.
            boolean turningCurrent = amount < .5f;
            half(canvas, page, direction < 0, width, height);
            half(canvas, target, direction > 0, width, height);

            // The leaf swings through an angle of 0..π. For a forward turn at amount 0.25 on a
            // 1000 px stage, free is 500 + 500 × 0.707 = 853.6. The outer edge also stretches by
            // sin, up to 6.5% of the height above and 5.5% below.
            float angle = (float) (amount * Math.PI);
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            float centre = width * .5f;
            // This is the side where the leaf's flat source half lies. Going forward, it is the
            // current page's right half before halfway and the target's left half after.
            float edge = (direction > 0) == turningCurrent ? width : 0;
            float free = centre + direction * centre * cos;
            // Near halfway the leaf stands edge-on and would be only a sliver, so it is not drawn.
            if (Math.abs(free - centre) < 1) return;
            float rise = -height * .065f * sin;
            float fall = height + height * .055f * sin;

            src[0] = centre; src[1] = 0; src[2] = edge; src[3] = 0;
            src[4] = edge; src[5] = height; src[6] = centre; src[7] = height;
            dst[0] = centre; dst[1] = 0; dst[2] = free; dst[3] = rise;
            dst[4] = free; dst[5] = fall; dst[6] = centre; dst[7] = height;
            // setPolyToPoly returns false when no matrix fits the points, and the leaf is then
            // skipped.
            if (!warp.setPolyToPoly(src, 0, dst, 0, 4)) return;

            int save = canvas.save();
            canvas.concat(warp);
            // The clip is set after concat, so it is given in page coordinates and is warped
            // together with the drawing.
            canvas.clipRect(Math.min(centre, edge), 0, Math.max(centre, edge), height);
            // The shadow peaks at mid-turn: sin 0.707 at amount 0.25 gives index 23, and sin 1
            // gives 32.
            showPage(canvas, turningCurrent ? page : target, width, height,
                    Math.round(32 * sin));
            canvas.restoreToCount(save);
        }

        @Override public boolean performClick() {
            super.performClick();
            openRoom();
            return true;
        }

        /**
         * Releases the tracker and forgets the pointer. Repeated calls only reset the flags,
         * thanks to the null check.
         */
        private void resetGesture() {
            if (velocity != null) {
                velocity.recycle();
                velocity = null;
            }
            dragging = false;
            pointer = MotionEvent.INVALID_POINTER_ID;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // A new touch freezes any running turn where it is and takes that value as the drag's
            // starting point. Returning true claims the rest of the gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                resetGesture();
                stopAnimation();
                pointer = event.getPointerId(0);
                downX = event.getX();
                downY = event.getY();
                startTurn = turn;
                velocity = VelocityTracker.obtain();
                velocity.addMovement(event);
                setPressed(true);
                return true;
            }

            int index = event.findPointerIndex(pointer);
            // If the tracked pointer is missing from the event, the gesture is dropped and the
            // turn eases back to rest.
            if (index < 0) {
                setPressed(false);
                resetGesture();
                settle(0);
                return false;
            }
            float moved = event.getX(index) - downX;
            float tilt = event.getY(index) - downY;
            if (velocity != null) velocity.addMovement(event);
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Dragging starts once horizontal travel passes the touch slop and exceeds
                    // vertical travel by 1.15×. The parent is then told not to intercept, so it
                    // cannot take over the swipe.
                    if (!dragging && Math.abs(moved) > slop
                            && Math.abs(moved) > Math.abs(tilt) * 1.15f) {
                        dragging = true;
                        setPressed(false);
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragging) {
                        // Dragging left raises turn: on a 1000 px wide stage, a 420 px drag to the
                        // left adds 0.5. max(1, …) guards against a zero width before layout.
                        turn = Math.max(-1, Math.min(1,
                                startTurn - moved / Math.max(1, getWidth() * .84f)));
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // When the tracked finger lifts, tracking passes to pointer 0 or 1, whichever
                    // is still down. The baseline is rebased so turn does not jump.
                    if (event.getPointerId(event.getActionIndex()) == pointer) {
                        int replacement = event.getActionIndex() == 0 ? 1 : 0;
                        pointer = event.getPointerId(replacement);
                        downX = event.getX(replacement);
                        downY = event.getY(replacement);
                        startTurn = turn;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    setPressed(false);
                    if (dragging) {
                        // Velocity is read before resetGesture recycles the tracker. A fling
                        // faster than 540 dp/s picks the side from its sign, with leftward meaning
                        // the next page. Otherwise a turn beyond ±0.2 commits, so 0.25 goes
                        // forward and 0.15 falls back.
                        velocity.computeCurrentVelocity(1000);
                        float speed = velocity.getXVelocity(pointer);
                        int next = Math.abs(speed) > dp(540) ? (speed < 0 ? 1 : -1)
                                : Math.abs(turn) > .2f ? (turn > 0 ? 1 : -1) : 0;
                        resetGesture();
                        settle(next);
                    } else {
                        // With no drag, a move past the slop on either axis eases back to rest. A
                        // tap on a paused turn completes it toward the nearer side, and a plain
                        // tap opens the room.
                        resetGesture();
                        if (Math.abs(moved) > slop || Math.abs(tilt) > slop) settle(0);
                        else if (startTurn != 0) settle(Math.abs(startTurn) > .5f
                                ? (startTurn > 0 ? 1 : -1) : 0);
                        else performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    resetGesture();
                    settle(0);
                    return true;
                default: return true;
            }
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            // D-pad right turns forward and D-pad left turns back, both through step so that a
            // turn in flight is resolved first.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                step(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Exposed as scrollable, so accessibility services offer forward and backward scroll
         * actions; performAccessibilityAction maps these to step.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setScrollable(true);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }

        @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                step(action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1);
                return true;
            }
            return super.performAccessibilityAction(action, arguments);
        }
    }
}
