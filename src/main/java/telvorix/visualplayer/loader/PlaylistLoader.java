/*
 * Reads MediaStore playlist ids and names into Folder objects, sorted case-insensitively by name,
 * stores them as App's playlists and refreshes the listener. The playlists start without songs;
 * PlaylistMembersLoader fills each one by looking it up in this list by id.
 */
package telvorix.visualplayer.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.model.Folder;

public class PlaylistLoader extends MediaLoader {

    public PlaylistLoader(Context context) {
        this.context = context;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        ArrayList<Folder> folders = new ArrayList<>();
        while (data != null && data.moveToNext()) {
            Folder f = new Folder(data.getLong(0), data.getString(1));
            // Playlists equal to one already listed are kept only once.
            addIfAbsent(f, folders);
        }
        App.setPlaylists(folders);
        super.onCursorLoaded(loader, data);
        if (data != null) {
            data.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] plcols = { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
        return new CursorLoader(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                plcols, null, null, MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE ASC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
