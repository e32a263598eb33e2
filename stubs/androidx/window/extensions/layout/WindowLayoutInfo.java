// Stand-in of the device's window extensions, which no machine here has.
package androidx.window.extensions.layout;

import java.util.List;

/** Stand-in of the device's window layout report; see WindowLayoutComponent. */
public final class WindowLayoutInfo {
    private final List<FoldingFeature> features;

    public WindowLayoutInfo(List<FoldingFeature> features) {
        this.features = features;
    }

    public List<FoldingFeature> getDisplayFeatures() {
        return features;
    }
}
