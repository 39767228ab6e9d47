/*
 * Represents an artist by cleaned name, holding their albums, with an "All Songs" album placed
 * first at construction.
 */
package telvorix.visualplayer.model;

import java.util.ArrayList;

public class Artist {

    public String name;
    public ArrayList<Album> albums = new ArrayList<Album>();

    public Artist(String _name) {
        name = cleanName(_name);
        ArrayList<Artist> artists = new ArrayList<Artist>();
        artists.add(this);
        // Every artist starts with this id -1 album, flagged allSongs, whose only artist is this
        // one.
        Album allSongsAlbum = new Album(-1, "All Songs", null, artists, 0);
        allSongsAlbum.allSongs = true;
        albums.add(allSongsAlbum);
    }

    private String cleanName(String _name) {
        // Null, empty and "<unknown>" names all become "Unknown Artist".
        if (_name == null || _name.isEmpty() || _name.equals("<unknown>")) {
            return "Unknown Artist";
        } else {
            return _name;
        }
    }

    public boolean isUnknown() {
        return name == "Unknown Artist";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Artist) {
            // Equality is by cleaned name, so two "<unknown>" artists are equal.
            return name.equals(((Artist) obj).name);
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
