package tech.obrinia.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Finds views by their text and clicks them as a user would. */
final class Ui {
    private Ui() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, as background work reports back. */
    static void await(Activity activity, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on\n" + screen(activity));
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    static void awaitText(Activity activity, String text) {
        await(activity, () -> screen(activity).contains(text));
    }

    static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), found);
    }

    static String screen(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /** The first visible view, depth first, that matches. */
    static View first(View view, java.util.function.Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = first(((ViewGroup) view).getChildAt(index), match);
                if (found != null) return found;
            }
        return null;
    }

    static View find(View root, String text) {
        return first(root, view -> view instanceof TextView && ((TextView) view).getText().toString().equals(text)
                || text.equals(String.valueOf(view.getContentDescription())));
    }

    /** The text field with this hint. */
    static EditText edit(View root, String hint) {
        return (EditText) first(root, view -> view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint())));
    }

    /** Clicks the view with this text or description, in the newest dialog if one shows. */
    static void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view " + text + " in\n" + screen(activity));
        // A row takes the click for the texts inside it.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the newest dialog and lets what it starts run. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static String dialogText() {
        return String.join("\n", texts(dialog().getWindow().getDecorView()));
    }

    /** Clicks the list item with this text in the newest dialog. */
    static void choose(String label) {
        ListView list = dialog().getListView();
        for (int index = 0; index < list.getAdapter().getCount(); index++)
            if (label.equals(String.valueOf(list.getAdapter().getItem(index)))) {
                shadowOf(list).performItemClick(index);
                idle();
                return;
            }
        throw new AssertionError("no item " + label);
    }
}
