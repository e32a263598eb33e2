/*
 * Renders one start of MainActivity on an emulated 411 by 840 dp portrait xhdpi screen, with
 * Robolectric's native graphics so that drawing yields real pixels. Once the main looper has
 * settled, it walks the visible view tree for its texts and draws the decor view into an ARGB
 * bitmap that is written out as a PNG.
 */
package tech.obrinia.companion;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: Robolectric launches MainActivity as the launcher would, then the
 * texts on screen are printed and the screen is saved as target/obrinia-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp-port-xhdpi")
public class Start {
    @Test public void launch() throws Exception {
        // The provider is installed before setup(), so any keystore lookup made while the activity
        // starts finds one named AndroidKeyStore.
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idle, pause, idle again: results that other threads post back during the pause reach the
        // screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size under the configured qualifiers.
        Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(image));
        // The path is relative, so target/ must already exist under the working directory, or
        // FileOutputStream throws.
        File file = new File("target/obrinia-start.png");
        try (OutputStream output = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, and a view that is not visible hides its whole subtree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                print(((ViewGroup) view).getChildAt(index));
    }
}
