/*
 * A Song copy that also carries a file size in kilobytes and a matching megabyte label.
 */
package telvorix.visualplayer.model;

public class HeightsMemoryCache extends Song {

    private String sizeText;
    private int sizeKilobytes;

    public HeightsMemoryCache(Song song) {
        this(song, 0);
    }

    public HeightsMemoryCache(Song song, int kilobytes) {
        // Copies only id, title, artist, duration and path; album and the other fields keep their
        // defaults.
        super(song.id, song.title, song.artist, song.duration, song.path);
        setSize(kilobytes);
    }

    public String getSizeText() {
        return sizeText;
    }

    /**
     * Rounds kilobytes / 1024 to two decimals. For example, 2560 gives "2.5 MB".
     */
    public void setSize(int kilobytes) {
        sizeKilobytes = kilobytes;
        // For example, 1000 KB gives 97.66 + 0.5, truncated to 98, which becomes "0.98 MB".
        sizeText = (((int) (kilobytes / 10.24f + 0.5f)) / 100f) + " MB";
    }

    public int getSize() {
        return sizeKilobytes;
    }
}
