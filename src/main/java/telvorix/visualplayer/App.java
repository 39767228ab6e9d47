/*
 * Holds the app-wide media library and playback state in static fields and coordinates their
 * loading. init chains the media loaders so artists, albums and songs load strictly one after
 * another; once songs are in, it restores the saved song, loads queue and favourites from the
 * database, starts the visualization cache and marks the app ready, while playlist and genre
 * members keep loading behind. Selection goes through setCurrentIndex, which indexes into the song
 * list, records history and notifies up to three listeners. Playlist and favourite edits update
 * the in-memory lists and the store together and then notify registered listeners.
 */
package telvorix.visualplayer;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.adapters.PlaylistAdapter;
import telvorix.visualplayer.analysis.VisualizationCacheManager;
import telvorix.visualplayer.data.PlaylistHelper;
import telvorix.visualplayer.data.SongDatabaseHelper;
import telvorix.visualplayer.listener.Action;
import telvorix.visualplayer.listener.IntListener;
import telvorix.visualplayer.listener.KeyedItem;
import telvorix.visualplayer.listener.Refreshable;
import telvorix.visualplayer.loader.AlbumLoader;
import telvorix.visualplayer.loader.ArtistLoader;
import telvorix.visualplayer.loader.GenreLoader;
import telvorix.visualplayer.loader.GenreMembersLoader;
import telvorix.visualplayer.loader.MediaLoader;
import telvorix.visualplayer.loader.PlaylistLoader;
import telvorix.visualplayer.loader.PlaylistMembersLoader;
import telvorix.visualplayer.loader.SongLoader;
import telvorix.visualplayer.model.Album;
import telvorix.visualplayer.model.Artist;
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.model.Playlist;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.services.PlayerService;
import telvorix.visualplayer.videomaker.R;

/*
    | Liest alle auf dem Gerät befindlichen Musikstücke samt Mediadaten wie Titel, Kuenstler.... ein.
    | Liest zuvor gesetzte Werte, die vom User zuletzt ausgewaehlt wurden, ein.
    | Diese Klasse ist die Hauptklasse der App und kommuniziert mit Activities und Services (und allen anderen Klassen).
 */
public class App extends Application {

    /**
     * Drawable resource ids for the album art fallbacks, assigned in the static initializer.
     */
    public static int missingAlbumArtRes;
    public static int allSongsArtRes;
    private static Context appContext;
    public static SharedPreferences preferences;
    /**
     * Cleared by setCurrentIndex whenever the selection moves to a different index, and set true
     * by init right after the saved song is restored.
     */
    public static boolean playbackStarted;
    /**
     * Intent held back by redirectToMainActivity until startPendingActivity launches it;
     * launchPending marks that one is waiting.
     */
    public static Intent pendingIntent;
    public static String versionName = "0.0.0";
    public static int versionCode = -1;
    public static boolean inited;
    /**
     * Set when init begins so a second call without force returns early; ready turns true only in
     * markReady, after the songs have loaded.
     */
    public static boolean initStarted;
    public static boolean ready;
    /**
     * The library lists stay null until setSongs, setArtists and the other setters fill them.
     */
    private static volatile ArrayList<Song> songs;
    private static ArrayList<Song> favorites;
    private static volatile ArrayList<Artist> artists;
    private static volatile ArrayList<Album> albums;
    private static volatile ArrayList<Playlist> genres;
    private static volatile ArrayList<Folder> playlists;
    /**
     * queue is the play order set by setQueue; shuffleQueue is a copy that removeFromShuffle takes
     * songs out of; history lists selected songs.
     */
    private static ArrayList<Song> queue;
    private static ArrayList<Song> history;
    private static ArrayList<Song> shuffleQueue;
    /**
     * Index into songs, not into queue; -1 means nothing is selected.
     */
    private static int currentIndex;
    private static SongDatabaseHelper database;
    public static volatile PlayerService playerService;
    /**
     * Notified in this order on every setCurrentIndex call; each slot holds one listener and
     * setting it replaces the previous one.
     */
    private static IntListener primaryListener;
    private static IntListener secondaryListener;
    private static IntListener tertiaryListener;
    /**
     * Run after every change to the favourites.
     */
    private static Action changeListener;
    public static boolean launchPending;
    public static Bitmap discBitmap;
    /**
     * Only one ready callback is kept; setReadyCallback replaces it.
     */
    private static Refreshable readyCallback;
    /**
     * Listeners told about playlist member changes through bind.
     */
    private static ArrayList<KeyedItem> playlistListeners;

    static {
        // The library lists start null and are filled later, while favourites, queue, history,
        // shuffle queue and the listener list start empty so their methods work before anything is
        // loaded.
        App.missingAlbumArtRes = R.drawable.missing_album_art;
        App.allSongsArtRes = R.drawable.allsongs_album_art;
        App.versionName = "0.0.0";
        App.versionCode = -1;
        App.inited = false;
        App.initStarted = false;
        App.ready = false;
        App.songs = null;
        App.favorites = new ArrayList<Song>();
        App.artists = null;
        App.albums = null;
        App.genres = null;
        App.playlists = null;
        App.queue = new ArrayList<Song>();
        App.history = new ArrayList<Song>();
        App.shuffleQueue = new ArrayList<Song>();
        App.currentIndex = -1;
        App.playerService = null;
        App.launchPending = false;
        App.playlistListeners = new ArrayList<KeyedItem>();
    }

    public App() {
    }

    /**
     * Position of an equal song in the library list, or -1 when none matches; how songs compare is
     * decided by Song.
     */
    public static int indexOfSong(final Song song) {
        return App.songs.indexOf(song);
    }

    public static Context getAppContext() {
        return App.appContext;
    }

    /**
     * Finds the stored album equal to a probe Album built from the id. A negative id returns null
     * without searching, as does an id with no match.
     */
    public static Album getAlbumById(final long id) {
        Album album = null;
        if (id >= 0L) {
            final int index = App.albums.indexOf(new Album(id));
            if (index >= 0) {
                album = App.albums.get(index);
            }
        }
        return album;
    }

    /**
     * Selects the index and records the song in history.
     */
    public static void setCurrentIndex(final int index) {
        setCurrentIndex(index, true);
    }

    /**
     * Stores the index and notifies the listeners even when the index is unchanged; only a real
     * change clears playbackStarted. A negative index is stored but skips history, e.g. the -1
     * from a song not in the list.
     */
    public static void setCurrentIndex(final int currentIndex, final boolean willAddToHistory) {
        if (currentIndex != App.currentIndex) {
            App.playbackStarted = false;
        }
        App.currentIndex = currentIndex;
        if (willAddToHistory && currentIndex >= 0) {
            addToHistory(App.songs.get(currentIndex));
        }
        if (App.primaryListener != null) {
            App.primaryListener.onValueSelected(currentIndex);
        }
        if (App.secondaryListener != null) {
            App.secondaryListener.onValueSelected(currentIndex);
        }
        if (App.tertiaryListener != null) {
            App.tertiaryListener.onValueSelected(currentIndex);
        }
    }

    /**
     * Launches the intent saved by redirectToMainActivity at most once: the flag is cleared before
     * starting, so a second call does nothing, and the intent is dropped afterwards.
     */
    public static void startPendingActivity(final Context context) {
        if (App.launchPending && App.pendingIntent != null) {
            App.launchPending = false;
            context.startActivity(App.pendingIntent);
            App.pendingIntent = null;
        }
    }

    /**
     * Swaps the two positions in memory and in the store, so from and to must both be valid
     * indexes of folder.songs.
     */
    public static void swapPlaylistSongs(final Context context, final Folder folder, final int from, final int to) {
        Collections.swap(folder.songs, from, to);
        PlaylistHelper.swapMemberOrder(context.getContentResolver(), folder.id, from, to);
    }

    /**
     * Appends the songs not yet in the folder to the store and to the in-memory list, then tells
     * every playlist listener with type 0 and no song. The caller's list is changed: duplicates
     * are removed from it in place.
     */
    public static void addSongsToPlaylist(final Context context, final Folder folder, final ArrayList<Song> list, final boolean showToast) {
        int n = 0;
        // The body runs once; the break after notifying always ends the outer loop.
        while (true) {
            // Songs already in the playlist are not added again
            while (n < list.size()) {
                if (folder.songs.contains(list.get(n))) {
                    // n is not advanced after a removal because the next element shifts into slot
                    // n. E.g. [a, b, c] with a and b present: a is removed, then b, and c stays at
                    // index 0.
                    list.remove(n);
                } else {
                    ++n;
                }
            }
            // Store first, then memory, so both end up with the same new members.
            PlaylistHelper.appendSongs(context.getContentResolver(), folder.id, list);
            folder.songs.addAll(list);
            final Iterator<KeyedItem> iterator = App.playlistListeners.iterator();
            while (iterator.hasNext()) {
                // Type 0 with a null song marks an addition.
                iterator.next().bind(folder, null, 0);
            }
            break;
        }
        // The count covers only new songs, e.g. 5 picked with 2 already present gives "3 songs
        // were added".
        if (showToast && list.size() > 0) {
            if (list.size() == 1) {
                Toast.makeText(context, "Song was added to playlist \"" + folder.name + "\".", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(context, list.size() + " songs were added to playlist \"" + folder.name + "\".", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the song from the store and from memory only when present, but notifies every
     * listener with type 1 and the song either way.
     */
    public static void removeSongFromPlaylist(final Context context, final Folder folder, final Song song) {
        if (folder.songs.contains(song)) {
            PlaylistHelper.removeSong(context.getContentResolver(), folder.id, song);
            folder.songs.remove(song);
        }
        final Iterator<KeyedItem> iterator = App.playlistListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().bind(folder, song, 1);
        }
    }

    /**
     * Wraps the song in a fresh list, so the duplicate removal in addSongsToPlaylist never touches
     * a caller's list.
     */
    public static void addSongToPlaylist(final Context context, final Folder folder, final Song song, final boolean showToast) {
        final ArrayList<Song> list = new ArrayList<Song>();
        list.add(song);
        addSongsToPlaylist(context, folder, list, showToast);
    }

    /**
     * Loads the whole library through a chain of loaders, each started from the completion
     * callback of the one before.
     */
    public static void init(final Context context, final boolean force) {
        // Runs once unless forced. With force true it reloads even while an earlier load is still in
        // progress.
        if ((App.artists != null || App.initStarted) && !force) {
            return;
        }
        // Marks loading as running and not ready before any loader starts, so
        // redirectToMainActivity sends screens back to MainActivity during a reload.
        App.initStarted = true;
        App.ready = false;
        final ArtistLoader artistLoader = new ArtistLoader(context);
        final AlbumLoader albumLoader = new AlbumLoader(context);
        final SongLoader songLoader = new SongLoader(context);
        final PlaylistLoader playlistLoader = new PlaylistLoader(context);
        final GenreLoader genreLoader = new GenreLoader(context);
        App.discBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_disc_92dp);
        final AtomicBoolean genreLoadersStarted = new AtomicBoolean(false);
        // Each listener is set before its loader starts, so the completion callback is in place
        // when loading ends.
        artistLoader.setListener(new Refreshable() {
            @Override
            public void refresh() {
                albumLoader.setListener(new Refreshable() {
                    @Override
                    public void refresh() {
                        songLoader.setListener(new Refreshable() {
                            @Override
                            public void refresh() {
                                // Runs after the song loader completes; each album's song list is
                                // sorted in the order Song defines.
                                final Iterator<Album> iterator = App.albums.iterator();
                                while (iterator.hasNext()) {
                                    Collections.sort(iterator.next().songs);
                                }
                                playlistLoader.setListener(new Refreshable() {
                                    @Override
                                    public void refresh() {
                                        // Every playlist's member loader starts at once; unlike
                                        // the genres they are not chained.
                                        for (int i = 0; i < App.playlists.size(); ++i) {
                                            startLoader(new PlaylistMembersLoader(context, App.playlists.get(i).id));
                                        }
                                        genreLoader.setListener(new Refreshable() {
                                            @Override
                                            public void refresh() {
                                                // With three genres g0, g1, g2 the loop makes L0
                                                // start L1 when done and L1 start L2 and set the
                                                // flag, then only L0 is started here, so members
                                                // load one genre at a time. No genres sets the flag
                                                // at once.
                                                if (!App.genres.isEmpty()) {
                                                    final GenreMembersLoader firstLoader = new GenreMembersLoader(context, App.genres.get(0).id);
                                                    // Each genre loader starts the next one once it has finished
                                                    GenreMembersLoader previousLoader = firstLoader;
                                                    for (int n = 1; n < App.genres.size(); ++n) {
                                                        final GenreMembersLoader nextLoader = new GenreMembersLoader(context, App.genres.get(n).id);
                                                        if (n + 1 < App.genres.size()) {
                                                            previousLoader.setListener(new Refreshable() {
                                                                @Override
                                                                public void refresh() {
                                                                    startLoader(nextLoader);
                                                                }
                                                            });
                                                            previousLoader = nextLoader;
                                                        } else {
                                                            previousLoader.setListener(new Refreshable() {
                                                                @Override
                                                                public void refresh() {
                                                                    startLoader(nextLoader);
                                                                    genreLoadersStarted.set(true);
                                                                }
                                                            });
                                                        }
                                                    }
                                                    startLoader(firstLoader);
                                                } else {
                                                    genreLoadersStarted.set(true);
                                                }
                                            }
                                        });
                                        // Genres begin loading only after the playlist list has
                                        // loaded.
                                        startLoader(genreLoader);
                                    }
                                });
                                // Playlist loading runs on while the saved song is restored and
                                // the app is marked ready below.
                                startLoader(playlistLoader);
                                // The saved song id falls back to the first song, or to -1 with an
                                // empty library, in which case no index matches and nothing is
                                // selected.
                                long defaultId = -1L;
                                if (!App.songs.isEmpty()) {
                                    defaultId = App.songs.get(0).id;
                                }
                                selectSong(new Song(App.preferences.getLong("telvorix.visualplayer.KEY_PLAYER_SONGID", defaultId)));
                                // Set after selectSong, which clears the flag whenever the index
                                // changes.
                                App.playbackStarted = true;
                                // Queue and favourites are read from the database only once the
                                // song list exists.
                                App.database.loadCurrentSongs();
                                App.database.loadFavouriteSongs();
                                VisualizationCacheManager.setDatabase(App.database);
                                // Loaded before the scan, whose database writes run on their own threads.
                                VisualizationCacheManager.refresh();
                                VisualizationCacheManager.scanSounds();
                                // Ready is signalled here, before playlist and genre members
                                // finish loading.
                                markReady();
                            }
                        });
                        startLoader(songLoader);
                    }
                });
                startLoader(albumLoader);
            }
        });
        startLoader(artistLoader);
    }

    /**
     * Removes the entry equal to a placeholder KeyedItem built from the key; its bind is empty
     * because the placeholder is only compared, never notified.
     */
    public static void removePlaylistListener(final String key) {
        App.playlistListeners.remove(new KeyedItem(key) {
            @Override
            public void bind(final Folder folder, final Song song, final int type) {
            }
        });
    }

    public static void setSongs(final ArrayList<Song> songs) {
        App.songs = songs;
    }

    /**
     * A song not in the list selects index -1, after which getCurrentSong returns null.
     */
    public static void setCurrentSong(final Song song, final boolean willAddToHistory) {
        setCurrentIndex(indexOfSong(song), willAddToHistory);
    }

    public static void setChangeListener(final Action changeListener) {
        App.changeListener = changeListener;
    }

    public static void setPrimaryListener(final IntListener primaryListener) {
        App.primaryListener = primaryListener;
    }

    /**
     * A null callback is ignored and the stored one kept. If loading has already finished the
     * callback runs at once; otherwise markReady runs it later.
     */
    public static void setReadyCallback(final Refreshable refreshable) {
        if (refreshable != null) {
            App.readyCallback = refreshable;
            if (App.ready) {
                refreshable.refresh();
            }
        }
    }

    /**
     * Removing an equal entry first means re-adding replaces the old listener and moves it to the
     * end, so an equal entry is not kept twice.
     */
    public static void addPlaylistListener(final KeyedItem keyedItem) {
        if (App.playlistListeners.contains(keyedItem)) {
            App.playlistListeners.remove(keyedItem);
        }
        App.playlistListeners.add(keyedItem);
    }

    /**
     * Returns true when the library is ready so the caller can go on. Otherwise it saves the
     * intent, closes the calling screen, opens MainActivity and returns false;
     * startPendingActivity later launches the saved intent.
     */
    public static boolean redirectToMainActivity(final Activity activity, final Intent pendingIntent) {
        if (!App.ready) {
            App.launchPending = true;
            App.pendingIntent = pendingIntent;
            activity.finish();
            activity.startActivity(new Intent(activity, MainActivity.class));
            return false;
        }
        return true;
    }

    /**
     * The index is set first, which also adds the song to history, so the player screen finds it
     * through getCurrentSong. Always returns true.
     */
    public static boolean startPlayerActivity(final Context context, final int currentIndex, final boolean startPlaying) {
        setCurrentIndex(currentIndex);
        final Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("telvorix.visualplayer.EXTRA_START_PLAYING", startPlaying);
        context.startActivity(intent);
        return true;
    }

    /**
     * Refuses a name already in use, tested with a probe Folder holding the name and id -1. On
     * success the store and the in-memory name change, the list is re-sorted and the adapter, if
     * given, receives the sorted list.
     */
    public static boolean renamePlaylist(final Context context, final Folder folder, final String name, final PlaylistAdapter playlistAdapter) {
        if (getPlaylists().contains(new Folder(-1L, name))) {
            return false;
        }
        PlaylistHelper.renamePlaylist(context, folder, name);
        folder.name = name;
        Collections.sort(getPlaylists());
        if (playlistAdapter != null) {
            playlistAdapter.setItems(getPlaylists());
        }
        return true;
    }

    /**
     * Refuses a folder equal to one already listed; otherwise the store assigns its id before it
     * joins the sorted list.
     */
    public static boolean createPlaylist(final Context context, final Folder folder, final PlaylistAdapter playlistAdapter) {
        if (getPlaylists().contains(folder)) {
            return false;
        }
        folder.id = PlaylistHelper.createPlaylist(context, folder);
        getPlaylists().add(folder);
        Collections.sort(getPlaylists());
        if (playlistAdapter != null) {
            playlistAdapter.setItems(getPlaylists());
        }
        return true;
    }

    /**
     * Opens the player on the song's library index and asks it to start playing.
     */
    public static boolean playSong(final Context context, final Song song) {
        return startPlayerActivity(context, indexOfSong(song), true);
    }

    public static ArrayList<Song> getSongs() {
        return App.songs;
    }

    /**
     * Finds the listed playlist equal to a probe Folder with the id and no name; a negative id or
     * no match gives null.
     */
    public static Folder getPlaylistById(final long id) {
        Folder folder = null;
        if (id >= 0L) {
            final int index = App.playlists.indexOf(new Folder(id, null));
            if (index >= 0) {
                folder = App.playlists.get(index);
            }
        }
        return folder;
    }

    /**
     * Removes the playlist from the store, the shared list and the adapter's items, then refreshes
     * the adapter.
     */
    public static void deletePlaylist(final Context context, final Folder folder, final PlaylistAdapter playlistAdapter) {
        PlaylistHelper.deletePlaylist(context, folder);
        getPlaylists().remove(folder);
        if (playlistAdapter != null) {
            playlistAdapter.getItems().remove(folder);
            playlistAdapter.refresh();
        }
    }

    /**
     * Replaces the whole favourites list, saves it and runs the change listener.
     */
    public static void setFavorites(final ArrayList<Song> favorites) {
        App.favorites = favorites;
        App.database.saveFavouriteSongs();
        if (App.changeListener != null) {
            App.changeListener.run();
        }
    }

    public static void selectSong(final Song song) {
        setCurrentIndex(indexOfSong(song));
    }

    public static void setSecondaryListener(final IntListener secondaryListener) {
        App.secondaryListener = secondaryListener;
    }

    /**
     * Drives a MediaLoader without a LoaderManager: it makes the cursor loader, forwards the
     * completed cursor to onCursorLoaded, where the loader handles its result, and starts loading.
     */
    private static void startLoader(final MediaLoader loader) {
        final Loader<Cursor> cursorLoader = loader.onCreateLoader(0, null);
        cursorLoader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(final Loader<Cursor> completedLoader, final Cursor cursor) {
                loader.onCursorLoaded(completedLoader, cursor);
            }
        });
        cursorLoader.startLoading();
    }

    public static int getCurrentIndex() {
        return App.currentIndex;
    }

    /**
     * The shuffle queue becomes a shallow copy, so removeFromShuffle shrinks it without touching
     * the queue while both hold the same Song objects. The queue is then saved to the database.
     */
    public static void setQueue(final ArrayList<Song> queue) {
        App.queue = queue;
        App.shuffleQueue = (ArrayList<Song>) queue.clone();
        App.database.saveCurrentSongs();
    }

    /**
     * Ignores null and songs already present. After adding, the list is re-sorted by title, so
     * position follows the title rather than the order of adding; then the song is stored and the
     * change listener runs.
     */
    public static void addFavorite(final Song song) {
        if (song != null && !App.favorites.contains(song)) {
            App.favorites.add(song);
            Collections.sort(App.favorites, new Comparator<Song>() {
                @Override
                public int compare(final Song first, final Song second) {
                    return first.title.compareTo(second.title);
                }
            });
            App.database.addFavouriteSong(song);
            if (App.changeListener != null) {
                App.changeListener.run();
            }
        }
    }

    public static void setTertiaryListener(final IntListener tertiaryListener) {
        App.tertiaryListener = tertiaryListener;
    }

    public static ArrayList<Song> getFavorites() {
        return App.favorites;
    }

    public static void setArtists(final ArrayList<Artist> artists) {
        App.artists = artists;
    }

    /**
     * Deletes from the database and runs the change listener even when the song was not a
     * favourite; the result tells whether it was in the list. Null returns false and does neither.
     */
    public static boolean removeFavorite(final Song song) {
        if (song == null) {
            return false;
        }
        App.database.removeFavouriteSong(song);
        final boolean wasFavorite = App.favorites.remove(song);
        if (App.changeListener != null) {
            App.changeListener.run();
        }
        return wasFavorite;
    }

    public static SongDatabaseHelper getDatabase() {
        return App.database;
    }

    public static void setAlbums(final ArrayList<Album> albums) {
        App.albums = albums;
    }

    /**
     * Skips a song that is already the last entry, compared by reference, so selecting A twice
     * gives [A] while A, B, A gives [A, B, A].
     */
    public static void addToHistory(final Song song) {
        if (App.history.isEmpty() || App.history.get(App.history.size() - 1) != song) {
            App.history.add(song);
        }
    }

    public static ArrayList<Song> getQueue() {
        return App.queue;
    }

    public static void setGenres(final ArrayList<Playlist> genres) {
        App.genres = genres;
    }

    /**
     * Once the last song is taken out, the shuffle queue refills from a fresh copy of the queue
     * and a new round begins. E.g. queue [a, b]: removing a then b empties it, and it is reset to
     * [a, b].
     */
    public static void removeFromShuffle(final Song song) {
        App.shuffleQueue.remove(song);
        if (App.shuffleQueue.isEmpty()) {
            App.shuffleQueue = (ArrayList<Song>) App.queue.clone();
        }
    }

    /**
     * The index points into the library list, not the queue; a negative index gives null.
     */
    public static Song getCurrentSong() {
        if (getCurrentIndex() < 0) {
            return null;
        }
        return App.songs.get(getCurrentIndex());
    }

    public static void setPlaylists(final ArrayList<Folder> playlists) {
        App.playlists = playlists;
    }

    public static ArrayList<Song> getShuffleQueue() {
        return App.shuffleQueue;
    }

    public static ArrayList<Song> getHistory() {
        return App.history;
    }

    /**
     * Position of the current song in the queue, or -1 when nothing is selected or the song is not
     * queued.
     */
    public static int getCurrentQueueIndex() {
        return App.queue.indexOf(getCurrentSong());
    }

    public static ArrayList<Artist> getArtists() {
        return App.artists;
    }

    public static ArrayList<Album> getAlbums() {
        return App.albums;
    }

    public static ArrayList<Playlist> getGenres() {
        return App.genres;
    }

    public static ArrayList<Folder> getPlaylists() {
        return App.playlists;
    }

    /**
     * Sets ready first, then runs the stored callback if any; a callback registered later runs at
     * once from setReadyCallback.
     */
    private static void markReady() {
        App.ready = true;
        if (App.readyCallback != null) {
            App.readyCallback.refresh();
        }
    }

    @Override
    public void onCreate() {
        // Stores the context and preferences, seeds missing settings, opens the database, creates
        // notification channels and starts the player service.
        super.onCreate();
        App.appContext = this;
        App.preferences = this.getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE);
        // The first-run value goes from -1 to 1 on the first launch and from 1 to 0 on the second,
        // then stays 0.
        final int firstRun = App.preferences.getInt("telvorix.visualplayer.KEY_FIRSTRUN", -1);
        if (firstRun == -1) {
            App.preferences.edit().putInt("telvorix.visualplayer.KEY_FIRSTRUN", 1).apply();
        } else if (firstRun == 1) {
            App.preferences.edit().putInt("telvorix.visualplayer.KEY_FIRSTRUN", 0).apply();
        }
        // Random order and repeat default to 0 when they were never saved.
        if (App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", -1) == -1) {
            App.preferences.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0).apply();
        }
        if (App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", -1) == -1) {
            App.preferences.edit().putInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", 0).apply();
        }
        // The database exists before the service starts and before init reads from it.
        App.database = new SongDatabaseHelper(this);
        // Channels exist only from API 26. Low importance keeps playback and video notifications
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("playback", "Playback", NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel("error", "Errors", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("video", "Videomaking", NotificationManager.IMPORTANCE_LOW));
        }
        this.startService(new Intent(this, PlayerService.class));
        // Overwrites the placeholder version values set by the static initializer.
        App.versionName = "0.1.2";
        App.versionCode = 19;
    }
}
