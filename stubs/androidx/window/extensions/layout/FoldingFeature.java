// Stand-in of the device's window extensions, which no machine here has.
package androidx.window.extensions.layout;

import android.graphics.Rect;

/** Stand-in of a folding feature: type 1 is a fold, 2 a hinge; state 1 is flat, 2 half-opened. */
public final class FoldingFeature {
    public static final int TYPE_FOLD = 1;
    public static final int TYPE_HINGE = 2;
    public static final int STATE_FLAT = 1;
    public static final int STATE_HALF_OPENED = 2;

    private final Rect bounds;
    private final int type;
    private final int state;

    public FoldingFeature(Rect bounds, int type, int state) {
        this.bounds = new Rect(bounds);
        this.type = type;
        this.state = state;
    }

    public Rect getBounds() {
        return new Rect(bounds);
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }
}
