/*
 * Small static helpers: numeric interpolation, averaging and clamping, list lookups that return a
 * single shared instance of equal objects, a MediaStore path query, and a keyboard hook for
 * dialogs. The loaders rely on findExisting and addIfAbsent so that equal model objects resolve to
 * the element already stored in a list.
 */
package telvorix.visualplayer.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Random;

public class MathUtils {

    /**
     * alpha isn't limited, so values outside 0..1 extrapolate. Example: lerp(10, 20, 0.25) = 12.5
     * and lerp(10, 20, 2) = 30.
     */
    public static float lerp(float from, float to, float alpha) {
        return (to - from) * alpha + from;
    }

    /**
     * Averages data[start] through data[start+count-1]. A count of 0 gives 0/0, which is NaN for
     * floats.
     */
    public static float mean(float[] data, int start, int count) {
        float sum = 0;
        for (int idx = start; idx < start + count; ++idx) {
            sum += data[idx];
        }
        return sum / count;
    }

    public static int randomBelow(int n) {
        // For n > 0 the result is in [0, n). Zero or negative n is returned unchanged.
        if (n > 0) n = new Random().nextInt(n);
        return n;
    }

    public static int compare(int lhs, int rhs) {
        return Integer.signum(lhs - rhs);
    }

    /**
     * Equality follows T's equals. The list is searched linearly and left unmodified, and e itself
     * comes back when nothing matches.
     */
    public static <T> T findExisting(T e, ArrayList<T> list) {
        int idx = list.indexOf(e);
        if (idx != -1) {
            e = list.get(idx);
        }
        return e;
    }

    /**
     * Reads the DATA column of the first row the uri resolves to. The finally block closes the
     * cursor whether the read succeeds or throws.
     */
    public static String getDataPath(Context ctx, Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            int col = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(col);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void showKeyboardOnFocus(final AlertDialog dialog, EditText field) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus changes the dialog. Losing focus leaves the soft-input mode
                // as it was.
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    public static float clamp(float value, float min, float max) {
        // Example: clamp(5, 0, 3) = 3. If min exceeds max, min is returned.
        return Math.max(Math.min(value, max), min);
    }

    /**
     * Like findExisting, but an unmatched element is appended, so the list holds at most one
     * element equal to e. Equal elements already present from earlier calls are left as they are.
     */
    public static <T> T addIfAbsent(T e, ArrayList<T> list) {
        int idx = list.indexOf(e);
        if (idx != -1) {
            e = list.get(idx);
        } else {
            list.add(e);
        }
        return e;
    }

}
