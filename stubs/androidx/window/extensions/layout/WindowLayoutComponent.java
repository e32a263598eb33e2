// Stand-in of the device's window extensions, which no machine here has.
package androidx.window.extensions.layout;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in of the device's window layout component: it keeps the current display features, sends
 * them to each listener as it is added, and again to all listeners on every report.
 */
public final class WindowLayoutComponent {
    private final List<Consumer<WindowLayoutInfo>> listeners = new CopyOnWriteArrayList<>();
    private volatile WindowLayoutInfo current = new WindowLayoutInfo(Collections.emptyList());

    public void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> listener) {
        listeners.add(listener);
        listener.accept(current);
    }

    public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> listener) {
        listeners.remove(listener);
    }

    /** The device reports these features, as a fold or hinge would. */
    public void report(List<FoldingFeature> features) {
        current = new WindowLayoutInfo(features);
        for (Consumer<WindowLayoutInfo> listener : listeners) listener.accept(current);
    }
}
