// Android host part that Robolectric lacks: Network.openConnection through the JVM.
package tech.obrinia.companion;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Android host part that Robolectric lacks: the platform's Network.openConnection fails at connect
 * here, so this shadow opens the JVM's own URL connection instead.
 */
@Implements(Network.class)
public class ShadowJvmNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
