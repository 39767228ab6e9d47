/*
 * For one playlist id, reads its member audio ids ordered by play position and appends the
 * matching songs to the playlist's Folder taken from App.getPlaylists(). Songs are resolved
 * against App.getSongs(), so both lists should be loaded first for the songs to be the shared
 * instances.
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
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.model.Song;

public class PlaylistMembersLoader extends MediaLoader {

    long playlistId;

    public PlaylistMembersLoader(Context context, long id) {
        this.context = context;
        playlistId = id;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // The probe has a null name. If no playlist matches, the songs go into this probe, which
        // isn't in App's list.
        Folder folder = findExisting(new Folder(playlistId, null), App.getPlaylists());
        while (data != null && data.moveToNext()) {
            Song song = new Song(data.getLong(0));
            // An id not found in App's songs keeps the bare Song probe.
            song = findExisting(song, App.getSongs());
            // Appending in cursor order keeps PLAY_ORDER. A track listed twice in the playlist
            // appears once, and songs already in the folder from an earlier load stay where they
            // are.
            addIfAbsent(song, folder.songs);
        }
        super.onCursorLoaded(loader, data);
        if (data != null) {
            data.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {
                MediaStore.Audio.Playlists.Members.AUDIO_ID
        };
        String where = null;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC";
        return new CursorLoader(context, uri, projection, where, null, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
