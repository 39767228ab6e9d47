/*
 * One audio track with its metadata and the playlists it belongs to. Songs sort by track number,
 * and equality is by id or by matching title, artist and album.
 */
package telvorix.visualplayer.model;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import telvorix.visualplayer.library.MathUtils;

public class Song implements Comparable {
    public long id;
    public String title;
    public Artist artist;
    public Album album;
    public String mimeType;
    public String fileSize;
    public int trackNumber;
    public ArrayList<Playlist> playlists = new ArrayList<Playlist>();
    public Duration duration;
    public String path;
    public String dateModified;

    /**
     * Leaves title, artist, duration and path null.
     */
    public Song(long _id) {
        id = _id;
    }

    public Song(long _id, String _title, Artist _artist, Duration _duration, String _path) {
        title = _title;
        artist = _artist;
        duration = _duration;
        id = _id;
        path = _path;
    }

    public int compareByTrack(Song other) {
        // Orders by trackNumber alone, which compareTo also uses.
        return MathUtils.compare(trackNumber, other.trackNumber);
    }

    /**
     * Joins names with no separator: playlists "A" and "B" give "AB", and none give "".
     */
    public String getPlaylistNames() {
        String result = "";
        for (Playlist p : playlists) {
            result += p.name;
        }
        return result;
    }

    @Override
    public int compareTo(Object other) {
        return compareByTrack((Song) other);
    }

    public Uri getContentUri() {
        // Builds the MediaStore external audio URI by appending the id.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Song) {
            // Failing the id test, songs still match when both have a title and artist, titles and
            // artist names are equal, and albums are both null or have equal ids.
            if (((Song) other).id == id) {
                return true;
            } else if (title != null && artist != null && ((Song) other).title != null && ((Song) other).artist != null) {
                if (title.equals(((Song) other).title) && artist.equals(((Song) other).artist) && (album == ((Song) other).album || (album != null && album.equals(((Song) other).album)))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return title + " (" + id + ")";
    }
}
