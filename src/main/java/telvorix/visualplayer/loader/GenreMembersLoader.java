/*
 * For one genre id, reads the audio ids of that genre's members and links each matching song and
 * the genre Playlist in both directions. The genre is looked up in App.getGenres() and each song
 * in App.getSongs(), so links land on shared objects only when both lists already hold them.
 * Genres left without songs or with a blank name are removed from App's list.
 */
package telvorix.visualplayer.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import telvorix.visualplayer.App;
import telvorix.visualplayer.model.Playlist;
import telvorix.visualplayer.model.Song;

public class GenreMembersLoader extends MediaLoader {

    long genreId;

    public GenreMembersLoader(Context context, long id) {
        this.context = context;
        genreId = id;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // The empty name belongs to the probe only. If no genre matches, pl is this probe, and its
        // blank name makes the check below remove it.
        Playlist pl = findExisting(new Playlist(genreId, ""), App.getGenres());
        if (data != null) {
            while (data.moveToNext()) {
                long id = data.getLong(0);
                Song dummy = new Song(id);
                // An id missing from App's songs leaves song as the bare probe, which still gets
                // linked.
                Song song = findExisting(dummy, App.getSongs());
                // addIfAbsent keeps repeated loads from linking the same pair twice.
                addIfAbsent(pl, song.playlists);
                addIfAbsent(song, pl.songs);
            }
        }
        // This runs even for a null cursor, so a genre whose members can't be read is removed as
        // empty.
        if (pl.songs.isEmpty() || pl.name.trim().isEmpty()) {
            App.getGenres().remove(pl);
        }
        super.onCursorLoaded(loader, data);
        if (data != null) {
            data.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { MediaStore.Audio.Genres.Members.AUDIO_ID };
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        return new CursorLoader(context, uri, projection, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
