/*
 * Subscribes an activity to fold and hinge updates from the androidx window extensions interface
 * through reflection, so the class loads even where that interface is absent. start registers a
 * listener that reduces each layout update to the bounds of one qualifying folding feature, or
 * null, and hands the result to the UI thread. There, bounds is replaced and the changed callback
 * runs only when the value differs. close unregisters the listener; bounds keeps its last value.
 */
package tech.obrinia.companion;

import android.app.Activity;
import android.graphics.Rect;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

final class WindowFold {
    private static final String PREFIX = "androidx.window.extensions.";
    private Object component;
    private Consumer<Object> listener;
    private Method remove;
    private Rect bounds;

    Rect bounds() { return bounds; }

    void start(Activity activity, Runnable changed) {
        try {
            Class<?> provider = Class.forName(PREFIX + "WindowExtensionsProvider");
            Object extensions = provider.getMethod("getWindowExtensions").invoke(null);
            Class<?> extensionsClass = Class.forName(PREFIX + "WindowExtensions");
            component = extensionsClass.getMethod("getWindowLayoutComponent").invoke(extensions);
            // Devices without a layout component get no listener, and bounds stays as it was.
            if (component == null) return;

            Class<?> componentClass = Class.forName(PREFIX + "layout.WindowLayoutComponent");
            Method getFeatures = Class.forName(PREFIX + "layout.WindowLayoutInfo")
                .getMethod("getDisplayFeatures");
            Class<?> featureClass = Class.forName(PREFIX + "layout.FoldingFeature");
            Method getState = featureClass.getMethod("getState");
            Method getType = featureClass.getMethod("getType");
            Method getBounds = featureClass.getMethod("getBounds");
            listener = info -> {
                Rect next = null;
                try {
                    List<?> features = (List<?>) getFeatures.invoke(info);
                    // The first folding feature that is a hinge (type 2) or half-opened (state 2).
                    for (Object feature : features) {
                        if (!featureClass.isInstance(feature)) continue;
                        boolean hinge = (Integer) getType.invoke(feature) == 2
                            || (Integer) getState.invoke(feature) == 2;
                        if (hinge) {
                            // The rect is copied so later changes by the library to its own object
                            // cannot alter the stored bounds.
                            next = new Rect((Rect) getBounds.invoke(feature));
                            break;
                        }
                    }
                } catch (ReflectiveOperationException ignored) {
                    // A reflection failure inside a callback drops that single update and leaves
                    // bounds unchanged.
                    return;
                }
                Rect found = next;
                activity.runOnUiThread(() -> {
                    // The listener check discards updates posted before close but run after it;
                    // the equality check skips the callback when nothing moved, including null to
                    // null.
                    if (listener == null || Objects.equals(bounds, found)) return;
                    bounds = found;
                    changed.run();
                });
            };
            // The remove method is resolved before registering, so once the listener is added,
            // close is able to unregister it.
            remove = componentClass.getMethod("removeWindowLayoutInfoListener",
                Consumer.class);
            componentClass.getMethod("addWindowLayoutInfoListener", Activity.class,
                Consumer.class).invoke(component, activity, listener);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Any failure, including classes missing at runtime, clears the partial state so the
            // instance stays inert.
            close();
        }
    }

    void close() {
        if (remove != null && component != null && listener != null) {
            try {
                remove.invoke(component, listener);
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        listener = null;
        component = null;
        remove = null;
    }
}
