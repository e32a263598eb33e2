// Stand-in of the device's window extensions, which no machine here has.
package androidx.window.extensions;

/**
 * Stand-in of the device's window extensions, which no machine here has: the members that
 * WindowFold calls, and a layout component that a test can make report a folding feature.
 */
public final class WindowExtensionsProvider {
    private static final WindowExtensions EXTENSIONS = new WindowExtensions();

    private WindowExtensionsProvider() {}

    public static WindowExtensions getWindowExtensions() {
        return EXTENSIONS;
    }
}
