/*
 * Keeps a process-wide, static list of songs whose waveform data is precomputed, mirrors it in a
 * SongDatabaseHelper, and tells one optional listener when entries are added or removed. Every
 * public method except setListener and setDatabase first calls ensureInitialized, which takes the
 * database from App when none was set. scanSounds brings both stores in line with the cache files
 * found in the app's external files folders.
 */
package telvorix.visualplayer.analysis;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.data.SongDatabaseHelper;
import telvorix.visualplayer.model.HeightsMemoryCache;
import telvorix.visualplayer.model.Song;

public class VisualizationCacheManager {

    public interface CacheListener {
        void onAdded(WaveformAnalyzer entry);
        void onRemoved(WaveformAnalyzer entry);
    }

    private static SongDatabaseHelper database;
    private static boolean initialized = false;
    private static CacheListener listener;
    private static ArrayList<HeightsMemoryCache> entries = new ArrayList<>();

    public static void refresh() {
        ensureInitialized();
        // Replaces the list object, so a list that getEntries returned earlier no longer reflects
        // later changes.
        entries = database.getPrecomputedSongs();
    }

    public static void addEntry(WaveformAnalyzer analyzer) {
        ensureInitialized();
        HeightsMemoryCache data = analyzer.getCacheData();
        // New entries go to the front and a duplicate is not inserted twice, but the database
        // write and the listener call still happen either way.
        if(!entries.contains(data))
            entries.add(0, data);
        database.addPrecomputedSong(data, analyzer.getCacheFile());
        if(listener != null)
            listener.onAdded(analyzer);
    }

    public static void setListener(CacheListener listener) {
        VisualizationCacheManager.listener = listener;
    }

    public static void setDatabase(SongDatabaseHelper database) {
        VisualizationCacheManager.database = database;
        initialized = true;
    }

    public static boolean contains(Song songInfo) {
        ensureInitialized();
        return entries.contains(new HeightsMemoryCache(songInfo));
    }

    public static void scanSounds() {
        ensureInitialized();
        final File[] dirs;

        // From KitKat on, every external files folder is searched, including secondary storage;
        // older versions only expose the primary one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            dirs = App.getAppContext().getExternalFilesDirs(null);
        else
            dirs = new File[]{App.getAppContext().getExternalFilesDir(null)};

        ArrayList<Song> songs = App.getSongs();
        WaveformAnalyzer analyzer;
        for(Song song : songs) {
            analyzer = new WaveformAnalyzer(App.getAppContext(), song, 60);
            // A song with a cache file but no database record is added, a song with no cache file
            // is removed from both stores, and a song with both is left untouched.
            if(analyzer.hasCacheIn(dirs)) {
                if(database.getPrecomputedSong(song.id) == null)
                    addEntry(analyzer);
            }
            else {
                removeEntry(analyzer);
            }
        }

    }

    public static void removeEntry(WaveformAnalyzer analyzer) {
        ensureInitialized();
        Song found = analyzer.getSongInfo();
        database.removePrecomputedSong(found.id);
        entries.remove(new HeightsMemoryCache(found, 0));
        if(listener != null)
            listener.onRemoved(analyzer);
    }

    public static ArrayList<HeightsMemoryCache> getEntries() {
        ensureInitialized();
        // Returns the live list itself, not a copy.
        return entries;
    }

    private static void ensureInitialized() {
        // Checking database as well means a later call retries when setDatabase was given null,
        // since initialized alone would then be true.
        if(!initialized || database == null) {
            setDatabase(App.getDatabase());
            if(database == null)
                throw new IllegalStateException("VisualizationCacheManager couldn't be initialized " +
                        "because App.databaseHelper is null.");
        }
    }

}
