/*
 * Base for items identified by a string key: two instances are equal when their keys match, and
 * subclasses bind to folder and song changes.
 */
package telvorix.visualplayer.listener;

import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.model.Song;

public abstract class KeyedItem {
    private String key;

    public KeyedItem(String key) {
        this.key = key;
    }

    public abstract void bind(Folder folder, Song song, int changeType);

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyedItem && key.equals(((KeyedItem) o).key);
    }
}
