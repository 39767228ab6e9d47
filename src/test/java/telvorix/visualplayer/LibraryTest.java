/*
 * Robolectric tests that drive MainActivity and the screens it opens through the library's jobs,
 * checking what each screen lists and what the app stores. Each test first seeds the media store
 * through Start and the song and playlist helpers, launches, then moves between sections with
 * Ui.drawer and taps rows with open. Rows are read as text of the form "a | b | c", and titles
 * keep only the part before the first bar. What survives device.endProcess is read back from
 * App.preferences (with PREFIX) and from the app database tables current_songs and
 * favourite_songs. Background loading is never joined directly: every check after an action polls
 * with device.await or drains the main thread with device.idle first.
 */
package telvorix.visualplayer;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.adapters.DividerDecoration;
import telvorix.visualplayer.adapters.GridSpacingDecoration;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.services.PlayerService;
import telvorix.visualplayer.videomaker.R;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvorix.visualplayer.Ui.text;
import static telvorix.visualplayer.Ui.message;

/** The library jobs: start-up, permission, opening a file, refresh, the sections and search. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * As a JUnit rule it wraps every test and gives the device calls used throughout: adding
     * songs, granting storage, running services, ending the process, idle and await.
     */
    @Rule
    public final Device device = new Device();

    /**
     * Preference keys such as KEY_PLAYER_SONGID are stored under this package prefix, so reads
     * must prepend it.
     */
    private static final String PREFIX = "telvorix.visualplayer.";

    @Test
    public void aSecondLaunchRestoresTheSelectedSongQueueAndFavourites() throws Exception {
        // The three start songs; ids.get(2) is the one the tests open as "Chime", as the saved-id
        // check below shows.
        List<Long> ids = Start.songs(device);
        MainActivity main = Start.launch(device, ids);
        shows(main, "Alpha Tone"); // nothing saved: the first song
        // Opening album First Light and tapping Chime makes the album's two songs the queue, which
        // is why current_songs must reach 2 rows.
        Activity player = open(open(main, "First Light"), "Chime");
        // Marking the playing song as favourite gives the single favourite_songs row awaited next.
        shadowOf(player).clickMenuItem(R.id.player_action_favourite);
        // The restart below only sees what was stored, so the song id, the queue and the favourite
        // must all be written before the process ends.
        assertTrue(device.await(() -> App.preferences.getLong(PREFIX + "KEY_PLAYER_SONGID", -1) == ids.get(2)
                && rows("current_songs") == 2 && rows("favourite_songs") == 1));

        // After this the relaunch has to rebuild the library and restore the selection, queue and
        // favourites from preferences and the database.
        device.endProcess();
        main = Start.launch(device, ids);
        // Three songs, two artists (Sine Choir, Low Band), two albums (First Light, Deep Water),
        // two genres (Ambient, Drone) and no playlists.
        assertEquals(asList(3, 2, 2, 2, 0), asList(App.getSongs().size(), App.getArtists().size(),
                App.getAlbums().size(), App.getGenres().size(), App.getPlaylists().size()));
        // Both the splash and the loading indicator must be hidden once the library is ready.
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_splash).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_loadingProgress).getVisibility());
        assertEquals("Video Maker ver. 0.1.2", text(main, R.id.nav_drawer_header_version));
        shows(main, "Chime");
        // Playing now lists the restored queue in its order; favourites hold only the song that
        // was marked.
        assertEquals(asList("Alpha Tone", "Chime"), titles(main, R.id.nav_playingnow));
        assertEquals(asList("Chime"), titles(main, R.id.nav_favourites));
    }

    @Test
    public void aRestoreDropsWhatTheMediaStoreNoLongerHas() throws Exception {
        List<Long> ids = Start.songs(device);
        MainActivity main = Start.launch(device, ids);
        open(open(main, "First Light"), "Chime");
        assertTrue(device.await(() -> App.preferences.getLong(PREFIX + "KEY_PLAYER_SONGID", -1) == ids.get(2)
                && rows("current_songs") == 2));
        device.endProcess();
        // Chime is removed while the process is down, so the stored song id and one stored queue
        // entry now name a song the media store no longer has.
        device.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "_id = ?", new String[]{"" + ids.get(2)});

        main = Start.launch(device, ids);
        // The restored queue keeps only the songs still present, and the songs section lists two.
        assertEquals(asList("Alpha Tone"), titles(main, R.id.nav_playingnow));
        assertEquals(asList("Alpha Tone", "Bass Hum"), titles(main, R.id.nav_songs));
        // The saved song was the deleted one, so no song is selected and the title stays empty.
        shows(main, ""); // no song selected
    }

    @Test
    public void anEmptyLibraryStartsWithEmptySectionsAndNoSong() {
        // An empty id list: the launch runs with nothing in the media store.
        MainActivity main = Start.launch(device, new ArrayList<>());
        // The section shown at launch has no rows.
        assertEquals(asList(), rows(main));
        shows(main, "");
        assertEquals(asList(), titles(main, R.id.nav_songs));
        assertEquals(asList(), titles(main, R.id.nav_genres));
    }

    @Test
    public void withoutStorageAccessItAsksAndADenialEndsInExit() {
        // Built without device.grantStorage, so creating the activity requests write access with
        // request code 22.
        MainActivity asked = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(asList(22, Manifest.permission.WRITE_EXTERNAL_STORAGE), request(asked));
        // A denial shows the settings message; its negative button finishes the activity.
        asked.onRequestPermissionsResult(22, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please enable permissions for this app in settings. Until disabled the app cannot work properly.",
                message());
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle runs the work queued by the click before isFinishing is checked.
        device.idle();
        assertTrue(asked.isFinishing());

        // When the system wants a rationale, the request waits for the dialog's Ok; a request that
        // was interrupted (no results) counts as a denial.
        shadowOf(device.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With a rationale due, setup only shows the explanation, so no permission has been
        // requested yet.
        MainActivity explained = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(explained).getLastRequestedPermission());
        assertEquals("The app needs access to your songs files in order to visualize them.", message());
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
        // Only the dialog's Ok sends the request, with the same code.
        assertEquals(asList(22, Manifest.permission.WRITE_EXTERNAL_STORAGE), request(explained));
        explained.onRequestPermissionsResult(22, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[0]);
        assertTrue(message().startsWith("Please enable permissions"));

        // The user allows it in the settings and starts the app again: the waits for the library end.
        device.grantStorage();
        device.endProcess();
        // App.ready turns true once the library has loaded in the new process; the idle after it
        // drains the remaining work so nothing is left pending.
        assertTrue(device.await(() -> App.ready));
        device.idle();
    }

    @Test
    public void anAudioFileOpenedFromAnotherAppPlaysOnceInThePlayer() throws Exception {
        List<Long> ids = Start.songs(device);
        device.grantStorage();
        device.runServices();
        // A view intent for the content uri of the second start song, "Bass Hum", with a wav type,
        // as another app would send it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(1)), "audio/x-wav");
        // The manifest must route this intent to MainActivity.
        assertEquals(MainActivity.class.getName(),
                view.resolveActivity(device.app().getPackageManager()).getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // The splash hides once loading ends; only after that does the main screen hand the song
        // over to the player.
        assertTrue(device.await(() -> main.findViewById(R.id.activity_main_splash).getVisibility() == View.GONE));
        Activity player = Ui.next(main, device);
        // Ui.next has taken the player screen; no further start shows it was opened only once.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(device.await(() -> device.service(PlayerService.class).isPlaying()));
        shows(player, "Bass Hum");

        // With the library loaded: a song scanned since the start joins it; an unknown one cannot play.
        view.setData(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                song("Dusk", "Low Band", "Night", "Drone", 1)));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        shows(Ui.next(again, device), "Dusk");
        assertTrue(device.await(() -> App.getCurrentSong().title.equals("Dusk")
                && device.service(PlayerService.class).isPlaying()));
        // Dusk joins the songs section as its fourth row, after the three start songs in title
        // order.
        assertEquals("Dusk", titles(again, R.id.nav_songs).get(3));
        view.setData(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 999));
        // Only the toast is checked for this launch; no player screen is expected.
        Robolectric.buildActivity(MainActivity.class, view).setup();
        assertEquals("This player can't currently play the selected file. Please try later!",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsSongsAddedAndRemovedSinceStart() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        // Dusk is added and Chime removed after launch, so the loaded library is out of date until
        // the refresh.
        song("Dusk", "Low Band", "Deep Water", "Drone", 2);
        device.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "title = ?", new String[]{"Chime"});
        Ui.drawer(main, R.id.nav_tools, device);
        main.findViewById(R.id.fragment_tools_refresh).performClick();
        // The await and the idle let the reload finish and the views update before the songs
        // section is read.
        assertTrue(device.await(() -> App.ready));
        device.idle();
        Ui.drawer(main, R.id.nav_songs, device);
        // Song rows read "title | artist | duration"; the one-second Dusk tone shows as 0:01.
        assertEquals(asList("Alpha Tone | Sine Choir | 0:02", "Bass Hum | Low Band | 0:03", "Dusk | Low Band | 0:01"),
                rows(main));
    }

    @Test
    public void albumsOpenWithTheirSongsInTrackOrder() throws Exception {
        List<Long> ids = Start.songs(device);
        // Aurora is added to First Light with track 3, and the album screen must list it after
        // Alpha Tone and Chime.
        ids.add(song("Aurora", "Sine Choir", "First Light", "Ambient", 3));
        MainActivity main = Start.launch(device, ids);
        // The section shown at launch lists albums as "album | artist | song count", sorted by
        // album name.
        assertEquals(asList("Deep Water | Low Band | 1", "First Light | Sine Choir | 3"), rows(main));
        // The album grid uses a spacing decoration, while the artist list below uses dividers.
        assertTrue(list(main).getItemDecorationAt(0) instanceof GridSpacingDecoration);
        Activity album = open(main, "First Light");
        assertEquals(asList("First Light", "Sine Choir", "3"), asList(text(album, R.id.album_toolbar_title),
                text(album, R.id.activity_album_artist), text(album, R.id.activity_album_songscount)));
        assertEquals(asList("Alpha Tone", "Chime", "Aurora"), titles(album));
    }

    @Test
    public void artistsOpenWithAllSongsFirstThenTheirAlbums() throws Exception {
        List<Long> ids = Start.songs(device);
        ids.add(song("Aurora", "Sine Choir", "Dawn", "Ambient", 1));
        // An artist stored as "<unknown>" is listed as "Unknown Artist".
        ids.add(song("Static", "<unknown>", "Noise", "Drone", 1));
        MainActivity main = Start.launch(device, ids);
        Ui.drawer(main, R.id.nav_artists, device);
        // Artist rows read "artist | album count".
        assertEquals(asList("Unknown Artist | 1", "Low Band | 1", "Sine Choir | 2"), rows(main));
        assertTrue(list(main).getItemDecorationAt(0) instanceof DividerDecoration);
        Activity artist = open(main, "Sine Choir");
        assertEquals("Sine Choir", ((Toolbar) artist.findViewById(R.id.main_toolbar)).getTitle());
        // The artist screen starts with an "All Songs" row holding all 3 of the artist's songs,
        // then one row per album with its song count.
        assertEquals(asList("All Songs | Sine Choir | 3", "Dawn | Sine Choir | 1", "First Light | Sine Choir | 2"),
                rows(artist));
        // All Songs lists the artist's songs from every album, sorted by title.
        assertEquals(asList("Alpha Tone", "Aurora", "Chime"), titles(open(artist, "All Songs")));
        assertEquals(asList("Aurora"), titles(open(artist, "Dawn")));
        assertEquals(asList("Static"), titles(open(open(main, "Unknown Artist"), "Noise")));
    }

    @Test
    public void genresWithSongsOpenWithTheirSongs() throws Exception {
        List<Long> ids = Start.songs(device);
        ids.add(song("Static", "Low Band", "Deep Water", " ", 2)); // a blank genre name
        ContentValues genre = new ContentValues();
        genre.put(MediaStore.Audio.Genres.NAME, "Silence"); // a genre without songs
        device.app().getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre);
        MainActivity main = Start.launch(device, ids);
        Ui.drawer(main, R.id.nav_genres, device);
        // Only genres that have songs are listed: the empty "Silence" and the blank genre of
        // Static do not appear, and Drone still counts only Bass Hum.
        assertEquals(asList("Ambient | 2", "Drone | 1"), rows(main));
        Activity ambient = open(main, "Ambient");
        assertEquals(asList("Ambient", "2"), asList(text(ambient, R.id.genre_toolbar_title),
                text(ambient, R.id.activity_genre_songscount)));
        // The genre screen lists its songs as song rows with artist and duration.
        assertEquals(asList("Alpha Tone | Sine Choir | 0:02", "Chime | Sine Choir | 0:02"), rows(ambient));
    }

    @Test
    public void songsAreSortedByTitleWithTheCurrentOneHighlighted() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        Ui.drawer(main, R.id.nav_songs, device);
        assertEquals(asList("Alpha Tone | Sine Choir | 0:02", "Bass Hum | Low Band | 0:03", "Chime | Sine Choir | 0:02"),
                rows(main));
        // At launch the first song is the current one, so only its row is drawn in the primary
        // colour.
        assertEquals(asList("Alpha Tone"), highlighted(main));
        open(main, "Bass Hum");
        // Tapping in the songs section makes all three songs the queue; waiting for the stored
        // queue ensures the selection has changed before the highlight is read.
        assertTrue(device.await(() -> rows("current_songs") == 3));
        assertEquals(asList("Bass Hum"), highlighted(main));
    }

    @Test
    public void playingNowPlaysATappedSongAndKeepsTheQueue() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        open(open(main, "First Light"), "Chime");
        assertTrue(device.await(() -> rows("current_songs") == 2));
        assertEquals(asList("Alpha Tone", "Chime"), titles(main, R.id.nav_playingnow));
        // Tapping a song in Playing now opens the player on that song without replacing the queue.
        Activity player = open(main, "Alpha Tone");
        assertTrue(device.await(() -> device.service(PlayerService.class).isPlaying()
                && App.getCurrentSong().title.equals("Alpha Tone")));
        shows(player, "Alpha Tone");
        assertEquals(asList("Alpha Tone", "Chime"), titles(main, R.id.nav_playingnow));
    }

    @Test
    public void playlistsOpenWithTheirSongsInPlayOrder() throws Exception {
        List<Long> ids = Start.songs(device);
        // Evening's play order is Chime, Alpha Tone, Bass Hum, which the playlist screen must keep
        // rather than sort by title.
        playlist("Evening", ids.get(2), ids.get(0), ids.get(1));
        playlist("Dawn chorus", ids.get(0));
        MainActivity main = Start.launch(device, ids);
        Ui.drawer(main, R.id.nav_playlists, device);
        // Playlist rows read "name | song count", sorted by name.
        assertEquals(asList("Dawn chorus | 1", "Evening | 3"), rows(main));
        Activity evening = open(main, "Evening");
        assertEquals(asList("Evening", "3"), asList(text(evening, R.id.playlist_toolbar_title),
                text(evening, R.id.activity_playlist_songscount)));
        assertEquals(asList("Chime", "Alpha Tone", "Bass Hum"), titles(evening));
    }

    @Test
    public void theFilterNarrowsEachSectionAsTypedAndRestoresItWhenCleared() throws Exception {
        List<Long> ids = Start.songs(device);
        playlist("Evening", ids.get(1));
        playlist("Dawn chorus", ids.get(0));
        MainActivity main = Start.launch(device, ids);
        // Adding both albums to favourites makes all three songs favourites, hence 3 rows.
        for (String album : new String[]{"Deep Water", "First Light"})
            shadowOf(open(main, album)).clickMenuItem(R.id.album_add_to_favourites);
        assertTrue(device.await(() -> rows("favourite_songs") == 3));

        assertEquals(asList("Chime"), search(main, R.id.nav_playingnow, "CH")); // titles only
        // "choir" only occurs as an artist, so a title-only filter finds nothing.
        assertEquals(asList(), search(main, R.id.nav_playingnow, "choir"));
        assertEquals(asList("Deep Water"), search(main, R.id.nav_albums, "deep"));
        assertEquals(asList("Evening"), search(main, R.id.nav_playlists, "eve"));
        assertEquals(asList("Low Band"), search(main, R.id.nav_artists, "low"));
        assertEquals(asList("Bass Hum"), search(main, R.id.nav_songs, "hum")); // title
        assertEquals(asList("Bass Hum"), search(main, R.id.nav_songs, "band")); // artist
        assertEquals(asList("Alpha Tone", "Chime"), search(main, R.id.nav_songs, "light")); // album
        // In favourites the filter also matches the artist here, and the album in the next check.
        assertEquals(asList("Alpha Tone", "Chime"), search(main, R.id.nav_favourites, "choir"));
        assertEquals(asList("Bass Hum"), search(main, R.id.nav_favourites, "water"));
        assertEquals(asList("Drone"), search(main, R.id.nav_genres, "dro"));

        // A genre found by the filter opens itself, not the one at its place in the full list.
        searchView(main).setQuery("dro", false);
        // idle applies the filter before the row is tapped.
        device.idle();
        Activity drone = open(main, "Drone");
        assertEquals(asList("Drone", "1"), asList(text(drone, R.id.genre_toolbar_title),
                text(drone, R.id.activity_genre_songscount)));

        // A query typed while the section's list is still coming up filters it once it is there.
        ((NavigationView) main.findViewById(R.id.nav_drawer)).getMenu().performIdentifierAction(R.id.nav_songs, 0);
        // The query is set right after the section is switched, before its list has an adapter.
        searchView(main).setQuery("hum", false);
        // Once the adapter exists, idle lets the pending filter apply to it.
        assertTrue(device.await(() -> list(main).getAdapter() != null));
        device.idle();
        assertEquals(asList("Bass Hum"), titles(main));
    }

    // --- what a user and the device do ---

    /** Adds a one-second tone to the media store. */
    private long song(String title, String artist, String album, String genre, int track) throws IOException {
        // The file name is built from the title, so two songs with the same title would write the
        // same file.
        File wav = Start.writeTone(new File(device.app().getExternalFilesDir("Music"), title + ".wav"), 330, 1, 0.5);
        // Returns the media-store id the device gave the new song.
        return device.addSong(wav, title, artist, album, genre, track);
    }

    /** Another app creates a media-store playlist with the songs in this play order. */
    private void playlist(String name, long... songIds) {
        ContentResolver resolver = device.app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The returned uri carries the new playlist's id, which the member uri below needs.
        Uri playlist = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        for (int i = 0; i < songIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds[i]);
            // Play order counts from 1 in argument order, so the order of songIds is the play
            // order.
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external",
                    ContentUris.parseId(playlist)), member);
        }
    }

    /** Taps the row showing the text and returns the screen it opens, once its list is filled. */
    private Activity open(Activity from, String text) {
        // Ui.row finds the row showing the text in the screen's list.
        Ui.row(list(from), text).performClick();
        Activity next = Ui.next(from, device);
        // A screen without a list, such as the player, passes at once; otherwise this waits for an
        // adapter. The await result is not asserted, so a timeout shows up only in the later
        // checks.
        device.await(() -> list(next) == null || list(next).getAdapter() != null);
        device.idle();
        return next;
    }

    /** Types the query into the section's filter; returns the titles shown, then clears it. */
    private List<String> search(MainActivity main, int navItemId, String query) {
        // Reading the full titles also switches to the section, so the query applies there.
        List<String> all = titles(main, navItemId);
        searchView(main).setQuery(query, false);
        device.idle();
        List<String> found = titles(main);
        // Clearing the query and comparing with the full list checks the restore, and it leaves
        // the section unfiltered for the next search.
        searchView(main).setQuery("", false);
        device.idle();
        assertEquals(all, titles(main));
        return found;
    }

    private SearchView searchView(MainActivity main) {
        // The filter is the SearchView set as the action view of the toolbar's filter item.
        return (SearchView) ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu()
                .findItem(R.id.main_action_filter).getActionView();
    }

    // --- what the screens show ---

    private static RecyclerView list(Activity activity) {
        // Finds the screen's RecyclerView under its content view; open relies on this being null
        // for screens without a list.
        return Ui.list(activity.findViewById(android.R.id.content));
    }

    private static List<String> rows(Activity activity) {
        return Ui.rows(list(activity));
    }

    private List<String> titles(MainActivity main, int navItemId) {
        // Opens the section from the drawer before reading its titles.
        Ui.drawer(main, navItemId, device);
        return titles(main);
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(activity))
            titles.add(row.split(" \\| ")[0]);
        return titles;
    }

    private static List<String> highlighted(Activity activity) {
        List<String> titles = new ArrayList<>();
        // Only rows laid out as children are checked; a song counts as highlighted when its name
        // has the primary colour.
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            TextView name = list(activity).getChildAt(i).findViewById(R.id.listitem_song_name);
            if (name.getCurrentTextColor() == activity.getResources().getColor(R.color.colorPrimary))
                titles.add(name.getText().toString());
        }
        return titles;
    }

    /** Waits for the player controls to show the song; they refresh every 250 ms. */
    private void shows(Activity activity, String title) {
        // Waiting first lets the controls catch up; the assertion then reports the title actually
        // shown if the wait timed out.
        device.await(() -> text(activity, R.id.playercontrols_songtitle).equals(title));
        assertEquals(title, text(activity, R.id.playercontrols_songtitle));
    }

    private static List<Object> request(Activity activity) {
        // Packs the request code and first permission so one assertEquals checks both; it needs a
        // request to have been made.
        return asList(shadowOf(activity).getLastRequestedPermission().requestCode,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Rows of a table of the app's own database. */
    private static long rows(String table) {
        // Counts with DatabaseUtils.queryNumEntries on the database App holds.
        return DatabaseUtils.queryNumEntries(App.getDatabase().getReadableDatabase(), table);
    }
}
