/*
 * Loads MediaStore artist names, sorted case-insensitively, into a fresh list that replaces App's
 * artists, then refreshes the listener. AlbumLoader and SongLoader resolve artist names against
 * this list, so its contents decide which Artist instances they share.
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
import telvorix.visualplayer.model.Artist;

public class ArtistLoader extends MediaLoader {

    public ArtistLoader(Context context) {
        this.context = context;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        ArrayList<Artist> artists = new ArrayList<>();
        while (data != null && data.moveToNext()) {
            // Only the name column is projected, so each Artist is built from its name alone.
            Artist a = new Artist(data.getString(0));
            // Rows whose Artist equals one already in the list are dropped.
            addIfAbsent(a, artists);
        }
        App.setArtists(artists);
        super.onCursorLoaded(loader, data);
        if (data != null) {
            data.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {
                MediaStore.Audio.ArtistColumns.ARTIST
        };
        String where = null;
        String sortOrder = MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE ASC";
        return new CursorLoader(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection, where, null, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
