/*
 * Builds a full-screen cover carousel over a list of book JSON objects, with a header holding a
 * close button and a counter, a stage of 3D-posed covers, and a footer holding the title, the
 * metadata, the arrow buttons and an open button. The inner Stage keeps a fractional position that
 * drags, flings, taps, arrow keys, accessibility scroll actions and the arrow buttons all move
 * through step, settle and move. Whenever the nearest whole position lands on a different book,
 * move calls updateSelection, which rewrites the footer and the counter, enables or dims the
 * arrows and reports the book to onSelect. Tapping the centred cover or pressing the open button
 * passes the selected book to onOpen.
 */
package tech.obrinia.companion;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Books are read into the list before the Stage is built, because the Stage's constructor sizes
 * its child pool from that list and its position field starts from the selected index.
 */
final class CoverFlow extends LinearLayout {
    private static final int GROUND = 0xff21372f;
    private static final int IVORY = 0xfff8efd9;
    private static final int SECONDARY = 0xffc3cebf;
    private static final int LINE = 0xff64756a;
    private static final int BUTTON = 0xff344a40;

    /**
     * Holds only the non-null entries of the input array, so every index used here refers to this
     * list and not to the original JSON array.
     */
    private final ArrayList<JSONObject> books = new ArrayList<>();
    private final Stage stage;
    private final Direction previous;
    private final Direction next;
    private final TextView open;
    private final TextView number;
    private final TextView title;
    private final TextView metadata;
    private final Consumer<JSONObject> onSelect;
    private final Consumer<JSONObject> onOpen;
    /**
     * Index into books of the book shown as current; it stays 0 when the list is empty or no id
     * matches.
     */
    private int selected;

    CoverFlow(Context context, JSONArray items, String currentId,
              Consumer<JSONObject> onSelect, Consumer<JSONObject> onOpen, Runnable onClose) {
        super(context);
        this.onSelect = onSelect;
        this.onOpen = onOpen;
        setOrientation(VERTICAL);
        setBackgroundColor(GROUND);
        setPadding(dp(14), 0, dp(14), 0);

        // A null array gives an empty carousel. When several entries share the requested id, the
        // later match overwrites the earlier one, so the last one is selected.
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject book = items.optJSONObject(i);
                if (book != null) {
                    if (!currentId.isEmpty() && currentId.equals(book.optString("id"))) {
                        selected = books.size();
                    }
                    books.add(book);
                }
            }
        }

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Direction 0 draws a cross, so this header button closes the view through onClose instead
        // of stepping.
        header.addView(new Direction(context, 0, "退出封面浏览", onClose), dp(48), dp(48));
        TextView caption = label("封面浏览", 17, IVORY);
        caption.setPadding(dp(8), 0, 0, 0);
        LinearLayout.LayoutParams captionParams =
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        header.addView(caption, captionParams);
        number = label("", 14, SECONDARY);
        number.setFontFeatureSettings("tnum");
        number.setPadding(dp(6), 0, dp(8), 0);
        header.addView(number);
        rule();

        stage = new Stage(context);
        // A height of 0 with weight 1 gives the stage all the vertical space left over by the
        // header, the footer and the two dividers.
        addView(stage, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        rule();

        LinearLayout foot = new LinearLayout(context);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(dp(7), dp(4), 0, dp(5));
        addView(foot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        title = label("", 20, IVORY);
        title.setTypeface(Typeface.SERIF);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(title);
        metadata = label("", 13, SECONDARY);
        metadata.setSingleLine(true);
        metadata.setEllipsize(TextUtils.TruncateAt.END);
        metadata.setFontFeatureSettings("tnum");
        titles.addView(metadata);
        foot.addView(titles, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        previous = new Direction(context, -1, "上一本", () -> stage.step(-1));
        next = new Direction(context, 1, "下一本", () -> stage.step(1));
        foot.addView(previous, dp(48), dp(48));
        foot.addView(next, dp(48), dp(48));
        open = label("书籍详情", 15, GROUND);
        open.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        open.setGravity(Gravity.CENTER);
        open.setPadding(dp(16), 0, dp(16), 0);
        open.setMinHeight(dp(48));
        open.setFocusable(true);
        open.setBackground(buttonSurface(IVORY, 7));
        open.setOnClickListener(view -> openCurrent());
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        openParams.leftMargin = dp(9);
        foot.addView(open, openParams);

        // Runs last because updateSelection touches the stage, the counter, the arrows and the
        // open button, and all of them must already exist; notify is false, so building the view
        // does not report a selection.
        updateSelection(selected, false);
    }

    /**
     * Converts density-independent units to whole pixels by rounding; for example, dp(1.5f) at
     * density 2 gives 3.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * With no mask layer, the ripple is clipped to the rounded rectangle it wraps, so the press
     * effect keeps the button's corners.
     */
    private RippleDrawable buttonSurface(int color, int radiusDp) {
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(color);
        surface.setCornerRadius(dp(radiusDp));
        return new RippleDrawable(
                ColorStateList.valueOf(0x357F8C71), surface, null);
    }

    /**
     * Adds a divider exactly one physical pixel high; this height is not scaled by density.
     */
    private void rule() {
        View view = new View(getContext());
        view.setBackgroundColor(LINE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }

    private void openCurrent() {
        if (!books.isEmpty()) onOpen.accept(books.get(selected));
    }

    /**
     * The new index is stored before canStep is called at the end, because canStep measures from
     * the selected field. Listeners are told only when notify is set and the index really changed.
     */
    private void updateSelection(int index, boolean notify) {
        boolean any = !books.isEmpty();
        int previousSelected = selected;
        selected = index;
        if (any) {
            JSONObject book = books.get(index);
            String author = book.optString("author");
            int progress = book.optInt("progress", -1);
            // A missing progress reads as -1 and shows nothing, and values above 100 are clamped;
            // for example, author "A" with progress 130 shows "A   ·   已读 100%".
            String progressText = progress < 0 ? "" : "已读 " + Math.min(100, progress) + "%";
            title.setText(book.optString("title"));
            metadata.setText(author.isEmpty() ? progressText
                    : progressText.isEmpty() ? author : author + "   ·   " + progressText);
            metadata.setVisibility(author.isEmpty() && progressText.isEmpty()
                    ? View.GONE : View.VISIBLE);
            number.setText(String.format(Locale.getDefault(), "%d  /  %d",
                    index + 1, books.size()));
            // The stage itself carries the spoken summary (title, progress, position and total),
            // because its cover children are hidden from accessibility.
            stage.setContentDescription(book.optString("title")
                    + (progressText.isEmpty() ? "" : "，" + progressText)
                    + "，第 " + (index + 1) + " 本，共 " + books.size() + " 本");
            if (notify && previousSelected != index) onSelect.accept(book);
        } else {
            title.setText("书库暂无书籍");
            metadata.setVisibility(View.VISIBLE);
            metadata.setText("同步书库后即可浏览封面");
            number.setText("0 本");
            stage.setContentDescription("书库为空");
        }
        open.setVisibility(any ? View.VISIBLE : View.GONE);
        // The arrows are hidden when there are fewer than two books. Otherwise they are shown and
        // dimmed to 35% alpha whenever canStep forbids that direction, which can only happen with
        // exactly two books.
        previous.setVisibility(books.size() > 1 ? View.VISIBLE : View.GONE);
        next.setVisibility(books.size() > 1 ? View.VISIBLE : View.GONE);
        previous.setEnabled(stage.canStep(-1));
        next.setEnabled(stage.canStep(1));
        previous.setAlpha(previous.isEnabled() ? 1 : 0.35f);
        next.setAlpha(next.isEnabled() ? 1 : 0.35f);
    }

    /**
     * A round 48dp button drawn by hand: a filled disc with an ivory cross for direction 0, or a
     * chevron pointing left for -1 and right for 1.
     */
    private final class Direction extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int direction;

        Direction(Context context, int direction, String label, Runnable action) {
            super(context);
            this.direction = direction;
            setContentDescription(label);
            setFocusable(true);
            setClickable(true);
            setBackground(buttonSurface(GROUND, 8));
            setOnClickListener(view -> action.run());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float radius = dp(17);
            pen.setColor(BUTTON);
            pen.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius, pen);
            pen.setColor(IVORY);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(dp(1.5f));
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            path.reset();
            if (direction == 0) {
                float close = dp(5);
                path.moveTo(centerX - close, centerY - close);
                path.lineTo(centerX + close, centerY + close);
                path.moveTo(centerX + close, centerY - close);
                path.lineTo(centerX - close, centerY + close);
            } else {
                float arm = dp(5);
                // The chevron's tip sits half an arm toward the direction; for direction 1, the
                // stroke runs from (cx-2.5dp, cy-5dp) to (cx+2.5dp, cy) and back to (cx-2.5dp,
                // cy+5dp).
                path.moveTo(centerX - direction * arm * 0.5f, centerY - arm);
                path.lineTo(centerX + direction * arm * 0.5f, centerY);
                path.lineTo(centerX - direction * arm * 0.5f, centerY + arm);
            }
            canvas.drawPath(path, pen);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return Button.class.getName();
        }
    }

    /**
     * Recycles at most seven cover views, RADIUS on each side of the centre plus the centre. Each
     * view is reused for whichever absolute position maps to its slot, and it is rebound only when
     * the book in that slot changes.
     */
    private final class Stage extends ViewGroup {
        private static final int RADIUS = 3;
        /**
         * Records which book index each child currently shows; Integer.MIN_VALUE never equals a
         * real index, so the first arrange binds every child.
         */
        private final int[] slots = new int[RADIUS * 2 + 1];
        private final int slop;
        private final int fling;
        private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final DecelerateInterpolator ease = new DecelerateInterpolator(1.7f);
        private ValueAnimator animator;
        private VelocityTracker velocity;
        /**
         * Absolute, fractional carousel position. When looping it can run past the list bounds in
         * either direction, and indexAt folds it back into a book index.
         */
        private float position = selected;
        private float coverWidth = 1;
        private float downX;
        private float downY;
        private float startPosition;
        private int pointer = MotionEvent.INVALID_POINTER_ID;
        private boolean dragging;

        Stage(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Flings must be three times faster than the platform minimum, measured in pixels per
            // second, before they jump a whole cover.
            fling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 3;
            // A ViewGroup skips onDraw by default, and the shelf shadows need it. Turning off
            // clipping lets rotated and shifted side covers draw past the child bounds.
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);
            setFocusable(true);
            setClickable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Creates min(7, book count) covers. Each starts with the selected book, but the
            // MIN_VALUE slot marker forces arrange to rebind it to the right book.
            for (int i = 0; i < slots.length && i < books.size(); i++) {
                slots[i] = Integer.MIN_VALUE;
                BookCover cover = new BookCover(context, books.get(selected));
                cover.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                // Without an outline the translationZ values set in arrange only order the covers
                // and cast no platform shadow; the shadows come from the ovals in onDraw.
                cover.setOutlineProvider(null);
                addView(cover);
            }
        }

        /**
         * With three or more books the carousel wraps around endlessly; with one or two it stops
         * at the ends.
         */
        boolean loop() {
            return books.size() >= 3;
        }

        /**
         * Wrapping allows either direction; otherwise, with two books, selected 0 allows only +1
         * and selected 1 allows only -1.
         */
        boolean canStep(int direction) {
            return books.size() > 1 && (loop() ||
                    selected + direction >= 0 && selected + direction < books.size());
        }

        void step(int direction) {
            if (!canStep(direction)) return;
            settle(Math.round(position) + direction);
        }

        /**
         * Clamps only when not looping. The inner max keeps the range at [0, 0] when the list is
         * empty instead of [0, -1].
         */
        private float constrained(float target) {
            return loop() ? target : Math.max(0, Math.min(Math.max(0, books.size() - 1), target));
        }

        /**
         * floorMod keeps negative positions in range; with 5 books, position -1 maps to 4 and
         * position 7 maps to 2.
         */
        private int indexAt(int absolutePosition) {
            return Math.floorMod(absolutePosition, books.size());
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int parentWidth = MeasureSpec.getSize(widthSpec);
            int parentHeight = MeasureSpec.getSize(heightSpec);
            // Covers keep a 300:414 aspect ratio.
            float coverAspectWidth = 300;
            float coverAspectHeight = 414;
            // Height is the smallest of the room left after 24dp, 490dp, and the height that gives
            // a width of 43% of the stage; at 1080x1500 pixels and density 2.625, this is
            // min(1437, 1286, 641) = 641, so coverWidth becomes 464.
            int height = Math.max(1, Math.min(Math.min(parentHeight - dp(24),
                    dp(490)), Math.round(parentWidth * 0.43f * coverAspectHeight
                    / coverAspectWidth)));
            coverWidth = Math.max(1, Math.round(height * coverAspectWidth / coverAspectHeight));
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec((int) coverWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(parentWidth, parentHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int x = (getWidth() - width) / 2;
                int y = (getHeight() - height) / 2;
                child.layout(x, y, x + width, y + height);
            }
            arrange();
        }

        /**
         * Spaces covers by 0.98 of a cover width for the first step from the centre and 0.58 for
         * each step beyond; distance 2.5 gives 0.98 + 1.5 * 0.58 = 1.85 widths, with the sign
         * kept.
         */
        private float offset(float distance) {
            float magnitude = Math.abs(distance);
            return Math.copySign(Math.min(magnitude, 1) * coverWidth * 0.98f
                    + Math.max(0, magnitude - 1) * coverWidth * 0.58f, distance);
        }

        private void arrange() {
            int count = getChildCount();
            if (count == 0) return;
            // Centres the window of children on the nearest whole position; seven children at
            // position 10.4 cover positions 7 to 13.
            int base = Math.round(position) - (count - 1) / 2;
            // Without wrapping there are at most two books and the child count equals the book
            // count, so this clamp always gives base 0.
            if (!loop()) base = Math.max(0, Math.min(books.size() - count, base));
            for (int i = 0; i < count; i++) {
                int currentPosition = base + i;
                int book = indexAt(currentPosition);
                // Each absolute position maps to a fixed child, so a cover that stays visible
                // while the window slides keeps its view and needs no rebinding.
                int slot = Math.floorMod(currentPosition, count);
                BookCover cover = (BookCover) getChildAt(slot);
                if (slots[slot] != book) {
                    slots[slot] = book;
                    cover.bind(books.get(book));
                }
                float distance = currentPosition - position;
                float magnitude = Math.abs(distance);
                float adjacent = Math.min(1, magnitude);
                float beyondAdjacent = Math.max(0, magnitude - 1);
                // Scale falls 20% over the first step and 5% per further step; distance 3 gives 1
                // - 0.20 - 0.10 = 0.70.
                float scale = 1 - adjacent * 0.20f - beyondAdjacent * 0.05f;
                cover.setScaleX(scale);
                cover.setScaleY(scale);
                cover.setCameraDistance(dp(1400));
                // Turns side covers toward the centre, by 48 degrees at distance 1 plus up to 8
                // more; distance 3 gives 56 degrees.
                cover.setRotationY(-Math.signum(distance)
                        * (adjacent * 48 + Math.min(8, beyondAdjacent * 4)));
                cover.setTranslationX(offset(distance));
                // Pushes shrunken covers down by part of the height they lost, so smaller covers
                // sit lower instead of floating at mid-height.
                cover.setTranslationY(cover.getHeight() * (1 - scale) * 0.32f);
                // Fades 13% per step, never below 51% opacity; distance 3 gives 0.61.
                cover.setAlpha(1 - Math.min(0.49f, magnitude * 0.13f));
                // The centre cover gets the largest Z, so nearer covers draw over farther ones as
                // they overlap.
                cover.setTranslationZ(dp(8) * (RADIUS + 1 - magnitude));
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            if (count == 0) return;
            // Children are centred vertically, so this is their unscaled bottom edge. onDraw runs
            // before the children are drawn, which puts these ovals under the covers.
            float shelf = (getHeight() + getChildAt(0).getHeight()) / 2f;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                float x = getWidth() / 2f + child.getTranslationX();
                float width = coverWidth * child.getScaleX() * 0.54f;
                float y = shelf - (1 - child.getScaleY()) * child.getHeight() * 0.18f;
                shadow.setColor(0x24050805);
                canvas.drawOval(x - width, y - dp(4), x + width, y + dp(5), shadow);
                shadow.setColor(0x36050805);
                canvas.drawOval(x - width * 0.79f, y - dp(2), x + width * 0.79f, y + dp(3), shadow);
            }
        }

        /**
         * Every change of position passes through here: clamp, re-pose the covers, then report the
         * book nearest the new position if it differs from the selected one.
         */
        private void move(float target) {
            position = constrained(target);
            arrange();
            if (!books.isEmpty()) {
                int nearest = indexAt(Math.round(position));
                if (nearest != selected) updateSelection(nearest, true);
            }
        }

        /**
         * Cancels any running animation and aims at a whole position, clamped when not looping.
         * The final position is applied at once when system animations are off or the distance is
         * negligible.
         */
        private void settle(int requested) {
            if (books.isEmpty()) return;
            float target = constrained(requested);
            stopMotion();
            if (!ValueAnimator.areAnimatorsEnabled()
                    || Math.abs(position - target) < 0.002f) {
                move(target);
                return;
            }
            animator = ValueAnimator.ofFloat(position, target);
            // Takes 180ms plus 60ms per cover travelled, capped at 350ms; one cover takes 240ms,
            // and three take 350ms.
            animator.setDuration(Math.min(350,
                    (long) (180 + Math.abs(target - position) * 60)));
            animator.setInterpolator(ease);
            animator.addUpdateListener(value -> move((float) value.getAnimatedValue()));
            animator.start();
        }

        private void stopMotion() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        private void finishTouch() {
            if (velocity != null) {
                velocity.recycle();
                velocity = null;
            }
            pointer = MotionEvent.INVALID_POINTER_ID;
            dragging = false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (books.isEmpty()) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A new press stops any settling animation and any earlier gesture, then anchors
                // the drag at the current fractional position.
                stopMotion();
                finishTouch();
                pointer = event.getPointerId(0);
                downX = event.getX();
                downY = event.getY();
                startPosition = position;
                velocity = VelocityTracker.obtain();
                velocity.addMovement(event);
                return true;
            }
            // Events after an ended or cancelled gesture are ignored until the next ACTION_DOWN.
            if (pointer == MotionEvent.INVALID_POINTER_ID) return false;
            velocity.addMovement(event);
            int index = event.findPointerIndex(pointer);
            // A lost pointer, a cancel, or the tracked finger lifting in a multi-touch gesture
            // ends the drag and snaps to the nearest whole cover.
            if (index < 0 || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_UP
                            && event.getPointerId(event.getActionIndex()) == pointer) {
                finishTouch();
                settle(Math.round(position));
                return true;
            }
            float x = event.getX(index);
            float deltaX = x - downX;
            if (action == MotionEvent.ACTION_MOVE) {
                // A drag starts only past the touch slop and only when the movement is more
                // horizontal than vertical; vertical gestures are left to the parent.
                if (!dragging && Math.abs(deltaX) > slop
                        && Math.abs(deltaX) > Math.abs(event.getY(index) - downY)) {
                    dragging = true;
                    // Once dragging, the parent may not intercept the rest of the gesture, so an
                    // enclosing scroller cannot take it over.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Dragging one cover width, or at least 60dp, moves one position; a finger
                    // moving left raises the position.
                    move(startPosition - deltaX / Math.max(dp(60), coverWidth));
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    float speed = velocity.getXVelocity(pointer);
                    int nearest = Math.round(position);
                    // A fast release jumps to the next whole position in the drag direction; from
                    // 4.3, a left drag settles on 5 and a right drag on 4.
                    if (Math.abs(speed) > fling) {
                        nearest = deltaX < 0 ? (int) Math.floor(position) + 1
                                : (int) Math.ceil(position) - 1;
                    }
                    settle(nearest);
                } else if (Math.abs(deltaX) <= slop
                        && Math.abs(event.getY(index) - downY) <= slop) {
                    // A release that stayed within the slop on both axes counts as a tap on a
                    // cover.
                    tapAt(x, event.getY(index));
                }
                finishTouch();
            }
            return true;
        }

        /**
         * Finds the cover under a tap, accounting for each cover's rotation, scale and
         * translation. When covers overlap, the one closest to the centre wins; tapping the
         * current book opens it, and tapping any other scrolls to it.
         */
        private void tapAt(float touchX, float touchY) {
            int source = -1;
            float nearest = Float.MAX_VALUE;
            Matrix inverse = new Matrix();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // getMatrix is relative to the child's own top-left corner, so the point is
                // shifted into child coordinates before the inverse transform maps it back onto
                // the unposed cover.
                if (!child.getMatrix().invert(inverse)) continue;
                float[] point = {touchX - child.getLeft(), touchY - child.getTop()};
                inverse.mapPoints(point);
                if (point[0] < 0 || point[0] > child.getWidth()
                        || point[1] < 0 || point[1] > child.getHeight()) continue;
                float distance = Math.abs(child.getTranslationX());
                if (distance < nearest) {
                    nearest = distance;
                    source = i;
                }
            }
            if (source == -1) return;
            int target = slots[source];
            if (target == selected) {
                performClick();
                return;
            }
            int current = indexAt(Math.round(position));
            int delta = target - current;
            // When looping, the carousel takes the shorter way around; with 10 books, going from 1
            // to 9 gives delta 8, which becomes 8 - 10 = -2.
            if (loop() && Math.abs(delta) > books.size() / 2) {
                delta -= Integer.signum(delta) * books.size();
            }
            settle(Math.round(position) + delta);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            openCurrent();
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                step(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Offers scroll actions only in directions canStep allows, so accessibility scroll
            // gestures match the arrow buttons.
            info.setScrollable(books.size() > 1);
            if (canStep(1)) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            if (canStep(-1)) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && canStep(1)) {
                step(1);
                return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && canStep(-1)) {
                step(-1);
                return true;
            }
            return super.performAccessibilityAction(action, arguments);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelling the animator stops its update listener from moving covers after the view
            // leaves the window, and the velocity tracker is released.
            stopMotion();
            finishTouch();
            super.onDetachedFromWindow();
        }
    }
}
