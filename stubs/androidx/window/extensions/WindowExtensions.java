// Stand-in of the device's window extensions, which no machine here has.
package androidx.window.extensions;

import androidx.window.extensions.layout.WindowLayoutComponent;

/** Stand-in of the device's window extensions; see WindowExtensionsProvider. */
public final class WindowExtensions {
    private final WindowLayoutComponent layout = new WindowLayoutComponent();

    public WindowLayoutComponent getWindowLayoutComponent() {
        return layout;
    }
}
