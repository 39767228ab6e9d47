/*
 * Reads every MediaStore audio row, sorted case-insensitively by title, into Song objects that
 * share the Artist and Album instances from App's lists, stores them as App's songs and refreshes
 * the listener. For each row it resolves the artist and album, cross-links them, parses the
 * duration, formats size and date, and registers the song with its album and with the artist's
 * first album. Artists and albums must already be loaded for the lookups to find shared instances.
 */
package telvorix.visualplayer.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import telvorix.visualplayer.App;
import telvorix.visualplayer.model.Album;
import telvorix.visualplayer.model.Artist;
import telvorix.visualplayer.model.Duration;
import telvorix.visualplayer.model.Song;

public class SongLoader extends MediaLoader {

    public SongLoader(Context context) {
        this.context = context;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        ArrayList<Song> songs = new ArrayList<>();
        while (data != null && data.moveToNext()) {
            // Cursor indices follow the columns array in onCreateLoader: 1 artist, 6 album id, 7
            // album name.
            Artist artist_dummy = new Artist(data.getString(1));
            Artist artist = findExisting(artist_dummy, App.getArtists());
            // The probe has null artists. If no loaded album matches, album stays this probe, and
            // the artists != null guards below skip the linking.
            Album album_dummy = new Album(data.getLong(6), data.getString(7),
                    null, null, 0);
            Album album = findExisting(album_dummy, App.getAlbums());
            // An artist for which isUnknown() returns true isn't added to the album's artist list,
            // but the album can still be added to that artist.
            if (!artist.isUnknown() && album.artists != null) {
                addIfAbsent(artist, album.artists);
            }
            if (artist.albums != null && album.artists != null) {
                addIfAbsent(album, artist.albums);
            }
            long id = data.getLong(0);
            Duration song_duration;
            // DURATION is read as text; null or non-numeric values make parseInt throw, giving
            // Duration(-1).
            try {
                song_duration = new Duration(Integer.parseInt(data.getString(5)));
            } catch (NumberFormatException ex) {
                song_duration = new Duration(-1);
            }
            Song song = new Song(id, data.getString(2), artist, song_duration, data.getString(3));
            song.album = album;
            song.trackNumber = data.getInt(8);
            // mimeType receives column 10, which is MIME_TYPE.
            song.mimeType = data.getString(10);
            // fileSize receives the formatted size from column 9, such as "3.4 MB".
            song.fileSize = Formatter.formatFileSize(context, data.getLong(9));
            // The pattern gives day, month and four-digit year separated by dots and spaces.
            SimpleDateFormat formatter = new SimpleDateFormat("dd. MM. yyyy");
            // DATE_MODIFIED counts seconds, while Date takes milliseconds, hence the factor of
            // 1000; for example 1,000,000 s becomes 1,000,000,000 ms.
            song.dateModified = formatter.format(new Date(data.getLong(11) * 1000));
            album.addSong(song);
            // Requires the artist to hold at least one album already, since get(0) on an empty
            // list throws.
            artist.albums.get(0).addSong(song);  // all songs in 1st album
            // Songs equal to one already listed are kept once.
            addIfAbsent(song, songs);
        }
        App.setSongs(songs);
        super.onCursorLoaded(loader, data);
        if (data != null) {
            data.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] columns = {                          // column list to load
                MediaStore.Audio.Media._ID,                 // id
                MediaStore.Audio.Media.ARTIST,              // artist
                MediaStore.Audio.Media.TITLE,               // title
                MediaStore.Audio.Media.DATA,                // file name
                MediaStore.Audio.Media.DISPLAY_NAME,        // display name
                MediaStore.Audio.Media.DURATION,            // duration in ms
                MediaStore.Audio.Media.ALBUM_ID,            // album id
                MediaStore.Audio.Media.ALBUM,               // album name
                MediaStore.Audio.Media.TRACK,               // album track nr
                MediaStore.Audio.Media.SIZE,                // file size
                MediaStore.Audio.Media.MIME_TYPE,           // file type
                MediaStore.Audio.Media.DATE_MODIFIED        // modify date
        };
        String where = null;                                // selection
        // Title order here becomes the order of App's song list, since rows are appended as read.
        String sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return new CursorLoader(context, uri, columns, where, null, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


}
