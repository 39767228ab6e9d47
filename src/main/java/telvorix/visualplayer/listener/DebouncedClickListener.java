/*
 * Calls onDoubleClick when two clicks land within 300 ms; the time resets on every click, so quick
 * chains keep firing.
 */
package telvorix.visualplayer.listener;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    long lastClickTime = 0;

    public abstract void onDoubleClick(View v);

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 300) {
            onDoubleClick(v);
        }
        lastClickTime = now;
    }
}
