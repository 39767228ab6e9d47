/*
 * Builds the album list from MediaStore album rows, sorted case-insensitively by name, and links
 * each album to its artist. Each row's artist name is resolved against App.getArtists(), so the
 * album shares the Artist object already loaded. If the name isn't found there, a new Artist
 * outside App's list is used instead. Each album is added both to the new list and to that
 * artist's albums, and the list replaces App's albums before the listener is refreshed.
 */
package telvorix.visualplayer.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.model.Album;
import telvorix.visualplayer.model.Artist;

public class AlbumLoader extends MediaLoader {

    public AlbumLoader(Context context) {
        this.context = context;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        ArrayList<Album> albums = new ArrayList<>();
        // Cursor columns follow albumColumns: 0 id, 1 name, 2 art path, 3 artist, 4 song count. A
        // null cursor leaves App with an empty album list.
        while (data != null && data.moveToNext()) {
            Artist album_artist = findExisting(
                    new Artist(data.getString(3)), App.getArtists());
            ArrayList<Artist> artists = new ArrayList<>();
            artists.add(album_artist);
            String art = data.getString(2);
            Uri uri = null;
            if (art != null) {
                uri = Uri.parse("file://" + art);
            }
            Album a = new Album(data.getLong(0), data.getString(1), uri,
                    artists, data.getInt(4));
            // Equal albums are kept once in both the new list and the artist's list, even when
            // this loader runs again.
            addIfAbsent(a, albums);
            addIfAbsent(a, album_artist.albums);
        }
        App.setAlbums(albums);
        super.onCursorLoaded(loader, data);
        if (data != null) {
            data.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] albumColumns = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        String where = null;
        String sortOrder = MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC";
        return new CursorLoader(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                albumColumns, where, null, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
