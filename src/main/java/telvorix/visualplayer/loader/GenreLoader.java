/*
 * Reads MediaStore genre ids and names into Playlist objects, sorted case-insensitively by name,
 * stores them as App's genres and refreshes the listener. Songs aren't attached here:
 * GenreMembersLoader fills each genre by looking it up in this list, and removes genres that end
 * up empty or unnamed.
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
import telvorix.visualplayer.model.Playlist;

public class GenreLoader extends MediaLoader {

    public GenreLoader(Context context) {
        this.context = context;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        ArrayList<Playlist> genres = new ArrayList<>();
        while (data != null && data.moveToNext()) {
            Playlist genre = new Playlist(data.getLong(0), data.getString(1));
            // Genres equal to one already listed are kept only once.
            addIfAbsent(genre, genres);
        }
        App.setGenres(genres);
        super.onCursorLoaded(loader, data);
        if (data != null) {
            data.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };
        return new CursorLoader(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                projection, null, null,
                MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ASC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
