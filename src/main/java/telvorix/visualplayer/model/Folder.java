/*
 * A named folder holding its songs, sorted by name ignoring case.
 */
package telvorix.visualplayer.model;

import java.util.ArrayList;

public class Folder implements Comparable {
    public long id;
    public String name;
    public ArrayList<Song> songs;

    public Folder(long _id, String _name) {
        this(_id, _name, new ArrayList<Song>());
    }

    public Folder(long _id, String _name, ArrayList<Song> _songs) {
        id = _id;
        name = _name;
        songs = _songs;
    }

    public int getSongCount() {
        return songs.size();
    }

    public int compareNames(Folder other) {
        return name.toLowerCase().compareTo(other.name.toLowerCase());
    }

    @Override
    public int compareTo(Object other) {
        // The argument must be a Folder, otherwise the cast throws ClassCastException.
        return compareNames((Folder) other);
    }

    @Override
    public boolean equals(Object obj) {
        // Two folders are equal when their ids match or when their names match ignoring case. For
        // example, "Music" with id 3 equals "music" with id 7.
        if (obj instanceof Folder) {
            if (((Folder) obj).id == id) {
                return true;
            } else if (((Folder) obj).name != null && name != null) {
                if (((Folder) obj).name.toLowerCase().equals(name.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }
}
