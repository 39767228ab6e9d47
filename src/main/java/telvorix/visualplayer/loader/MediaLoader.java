/*
 * Base for LoaderManager callbacks that turn MediaStore cursors into the shared lists held by App.
 * onLoadFinished forwards to onCursorLoaded; subclasses build their objects and publish them, then
 * call super, which refreshes the optional listener, then close the cursor. The lookup helpers
 * delegate to MathUtils so equal model objects resolve to one shared instance.
 */
package telvorix.visualplayer.loader;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;

import java.util.ArrayList;

import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.listener.Refreshable;

public abstract class MediaLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    protected Context context;
    private Refreshable listener;

    protected <T> T addIfAbsent(T e, ArrayList<T> list) {
        return MathUtils.addIfAbsent(e, list);
    }

    /**
     * Subclasses call this after publishing their data, so a listener refreshing here reads the
     * updated lists.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        if (listener != null) {
            listener.refresh();
        }
    }

    public void setListener(Refreshable listener) {
        this.listener = listener;
    }

    protected <T> T findExisting(T e, ArrayList<T> list) {
        return MathUtils.findExisting(e, list);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

}
