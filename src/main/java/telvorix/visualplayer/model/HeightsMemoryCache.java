package telvorix.visualplayer.model;

public class HeightsMemoryCache extends Song {

    private String sizeText;
    private int sizeBytes;

    public HeightsMemoryCache(Song song) {
        this(song, 0);
    }

    public HeightsMemoryCache(Song song, int bytes) {
        super(song.id, song.title, song.artist, song.duration, song.path);
        setSize(bytes);
    }

    public String getSizeText() {
        return sizeText;
    }

    /**
     * Rounds bytes / 1024 to two decimals. For example, 2560 gives "2.5 MB".
     */
    public void setSize(int bytes) {
        sizeBytes = bytes;
        sizeText = (((int) (bytes / 10.24f + 0.5f)) / 100f) + " MB";
    }

    public int getSize() {
        return sizeBytes;
    }
}
