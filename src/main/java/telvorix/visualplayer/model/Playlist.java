/*
 * A named playlist and its songs; two playlists are equal when their ids match.
 */
package telvorix.visualplayer.model;

import java.util.ArrayList;

public class Playlist {
    public long id;
    public String name;
    public ArrayList<Song> songs = new ArrayList<Song>();

    public Playlist(long _id, String _name) {
        id = _id;
        name = _name;
    }

    public int getSongCount() {
        return songs.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Playlist) {
            return ((Playlist) obj).id == id;
        }
        return false;
    }
}
