/*
 * Robolectric tests that drive MainActivity only through what a user sees, using Ui to read the
 * visible texts and click views by their text. The first test walks the start screen: it pages
 * forward, enters a room, survives a recreate, moves on to the next room, and backs out until the
 * activity finishes. The second switches to classic mode and checks its four navigation entries.
 * The third opens the about dialog and reads each of the three licences in turn.
 */
package tech.obrinia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void opensOnTheRoomsAndEntersOne() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String screen = Ui.screen(activity);
        assertTrue(screen, screen.contains("进入书库"));
        assertTrue(screen, screen.contains("01  /  04"));
        Ui.click(activity, "下一页");
        assertTrue(Ui.screen(activity).contains("进入待读队列"));
        Ui.click(activity, "进入待读队列");
        assertTrue(Ui.screen(activity).contains("返回折纸书房"));
        // recreate() rebuilds the activity as on a configuration change, and the next check needs
        // the entered room to show again, so MainActivity must save and restore which room is
        // open.
        controller.recreate();
        activity = controller.get();
        assertTrue(Ui.screen(activity).contains("返回折纸书房"));
        Ui.click(activity, "下一间，票夹");
        assertTrue(Ui.screen(activity).contains("阅读票夹"));
        // The first back press leaves the room for the rooms view; onBackPressed does not idle the
        // looper itself, so idle() lets posted work run before the screen is read.
        activity.onBackPressed();
        Ui.idle();
        assertTrue(Ui.screen(activity).contains("进入阅读票夹"));
        // A second back press from the rooms view must finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void classicModeShowsTheNavigation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(activity, "传统模式");
        // Ui.find matches on a view's text or its content description, so each entry passes either
        // way.
        for (String page : new String[] {"书库", "待读", "票夹", "设备"})
            assertTrue(page, Ui.find(activity.getWindow().getDecorView(), page) != null);
        Ui.click(activity, "票夹");
        assertTrue(Ui.screen(activity).contains("阅读票夹"));
        activity.onBackPressed();
        assertFalse(Ui.screen(activity).contains("阅读票夹"));
    }

    @Test public void aboutListsTheLicences() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(activity, "关于 obrinia");
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("1.0"));
        Ui.click(activity, "第三方许可");
        ListView list = Ui.dialog().getListView();
        // The list must hold exactly three entries, matched by index to the expected texts below.
        assertEquals(3, list.getAdapter().getCount());
        String[] expected = {"SIL OPEN FONT LICENSE", "The MIT License", "Apache License"};
        for (int index = 0; index < 3; index++) {
            AlertDialog licences = Ui.dialog();
            // Each item is chosen by its own adapter text, so the test does not hardcode the
            // labels.
            Ui.choose(String.valueOf(licences.getListView().getAdapter().getItem(index)));
            assertTrue(Ui.dialogText().contains(expected[index]));
            Ui.press(DialogInterface.BUTTON_POSITIVE);
            // Pressing the positive button closes the licence text, and showing the picker again
            // makes it the newest dialog, which the next pass reads through Ui.dialog().
            licences.show();
        }
    }
}
