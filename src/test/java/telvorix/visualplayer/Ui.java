/*
 * Helpers that act as a user and read the screens. `list` finds the first `RecyclerView` under a
 * view. `rows` and `row` build on `texts`, which gathers the shown texts recursively. `drawer` and
 * `next` move between sections and activities, then idle the device so the screen is ready for the
 * next read.
 */
package telvorix.visualplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.videomaker.R;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens, and what they see there. */
public class Ui {

    /** Taps a drawer item of the main screen and lets the section come up. */
    public static void drawer(Activity main, int navItemId, Device device) {
        ((NavigationView) main.findViewById(R.id.nav_drawer)).getMenu().performIdentifierAction(navItemId, 0);
        // Sections without a list count as ready; a list must have its adapter.
        device.await(() -> {
            RecyclerView list = list(main.findViewById(R.id.main_content));
            return list == null || list.getAdapter() != null;
        });
        device.idle();
    }

    /** The first list under the view, or null. */
    public static RecyclerView list(View view) {
        // Depth-first: the view itself if it is a list, else the first list found in child order.
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /** The texts of each row of the list shown, a row's texts joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only attached children count, so rows scrolled off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        return rows;
    }

    /** The non-empty texts shown under the view, in layout order. */
    public static List<String> texts(View view, List<String> texts) {
        // `isShown` also excludes views under a hidden ancestor; empty texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    /** The row of the list that shows the text, or null. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text))
                return list.getChildAt(i);
        return null;
    }

    /** Starts the activity that the given one started last, as Android would, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Device device) {
        // Consumes the most recent started intent, so each call moves to the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Built with the intent, so the new activity sees its extras.
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            device.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the activity's view with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a notification. */
    public static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The message of the dialog shown last. */
    public static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        // The most recently shown dialog, which may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }
}
