package tech.obrinia.companion;

import android.content.Context;
import android.graphics.Rect;
import android.widget.LinearLayout;

/** Two reader panes split along the device fold when it lies inside the view, otherwise evenly around a gutter. */
final class ReaderPanes extends LinearLayout {
    private final Rect fold;
    private final int gutter;
    private final int[] origin = new int[2];

    ReaderPanes(Context context, Rect fold, int gutter) {
        super(context);
        this.fold = fold;
        this.gutter = gutter;
        // A fold wider than it is tall is a horizontal hinge, so the panes stack above and below
        // it.
        setOrientation(fold != null && fold.width() > fold.height() ? VERTICAL : HORIZONTAL);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = getOrientation() == VERTICAL;
        int length = MeasureSpec.getSize(vertical ? heightSpec : widthSpec);
        // Without a fold inside the view the gutter is centred: with a length of 1000 and a gutter
        // of 20, both panes are 490.
        int first = length / 2 - gutter / 2;
        int space = gutter;
        if (fold != null) {
            getLocationInWindow(origin);
            // The fold is in window coordinates, so the view's own window position is subtracted.
            int start = vertical ? fold.top - origin[1] : fold.left - origin[0];
            int end = vertical ? fold.bottom - origin[1] : fold.right - origin[0];
            // The fold is used only when it lies strictly inside the view; for example, left 1000
            // and right 1040 give a first pane of 1000 and a 40 gap.
            if (start > 0 && end < length) {
                first = start;
                space = Math.max(0, end - start);
            }
        }
        // Exactly two children must be added before the first measure.
        for (int index = 0; index < 2; index++) {
            LayoutParams child = (LayoutParams) getChildAt(index).getLayoutParams();
            // The size is clamped at 0 when the gap is larger than the remaining space.
            int size = Math.max(0, index == 0 ? first : length - first - space);
            if (vertical) {
                child.height = size;
                child.width = LayoutParams.MATCH_PARENT;
                child.topMargin = index == 0 ? 0 : space;
            } else {
                child.width = size;
                child.height = LayoutParams.MATCH_PARENT;
                child.leftMargin = index == 0 ? 0 : space;
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (fold != null) {
            int oldX = origin[0];
            int oldY = origin[1];
            getLocationInWindow(origin);
            // The fold split depends on the window position, so measure again once it moves.
            if (oldX != origin[0] || oldY != origin[1]) post(this::requestLayout);
        }
    }
}
