/*
 * Tests precomputing a song's visualization through the app's own screens under Robolectric. Each
 * test fills `ids` and `main`, usually through `launch`. It then starts a precompute from the
 * player, a long-press menu (`cacheAction`) or the Video-making panel, and waits for it with
 * `awaitEnd`. Results are checked in three places: the progress and result notifications, the
 * `precomputed_songs` table read by `rows`, and the cache file found by `viz` and read by
 * `heights`. The helpers read the shared `VisualizationDataLoader` state and the `Visualizer`
 * statics, so a test starts its next precompute only after the previous one has ended.
 */
package telvorix.visualplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.activities.TutorialActivity;
import telvorix.visualplayer.analysis.VisualizationDataLoader;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.settings.Visualizer;
import telvorix.visualplayer.views.VisualizerSurfaceView;
import telvorix.visualplayer.videomaker.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvorix.visualplayer.Ui.text;

/** Precomputing a song's visualization, its cache and the Video-making list (J42-J45, J12). */
@RunWith(RobolectricTestRunner.class)
public class PrecomputeTest {

    /**
     * Notification ids: `PROGRESS` names the one shown while a precompute runs, `RESULT` the one
     * posted when it finishes or fails; `notification(id)` looks either up.
     */
    private static final int PROGRESS = 1924701, RESULT = 624701;

    @Rule
    public final Device device = new Device();

    /**
     * Indexed as 0 Alpha Tone, 1 Bass Hum, 2 Chime and, after `launch`, 3 Quiet; this holds only
     * when `-Dsongs` is unset, so `Start.songs` writes its three tones.
     */
    private List<Long> ids;
    /**
     * The activity whose list `cacheAction` long-presses; tests replace it when they relaunch.
     */
    private MainActivity main;

    /** Alpha Tone, Bass Hum and Chime of the start, then "Quiet", a song of silence. */
    private void launch(double quietSeconds) throws IOException {
        ids = Start.songs(device);
        // Amplitude 0 makes every sample zero, so Quiet's cache rows must sit at the floor that
        // the first test checks.
        File quiet = Start.writeTone(new File(device.app().getExternalFilesDir("Music"), "q.wav"), 440, quietSeconds, 0);
        // Added after the three start songs, so its id lands at index 3.
        ids.add(device.addSong(quiet, "Quiet", "Nobody", "Empty Room", "Ambient", 1));
        main = Start.launch(device, ids);
    }

    @Test
    public void precomputeFromThePlayerAndFromTheLongPressMenu() throws Exception {
        launch(2);
        Ui.drawer(main, R.id.nav_songs, device);
        Ui.row(list(main), "Alpha Tone").performClick();
        PlayerActivity player = Ui.next(main, device);
        // The player's precompute button starts the work; `runServices` lets the service it
        // started run.
        player.findViewById(R.id.player_precomputer_controls_precompute).performClick();
        device.runServices();
        // `awaitMain` advances only the main looper, so the service is never told to stop and its
        // progress notification still reads 100% for the checks below.
        awaitMain(() -> !VisualizationDataLoader.isInitialized());
        assertEquals("Precomputing: Alpha Tone... 100%", text(notification(PROGRESS)));
        // `stat` reads the private statics of `Visualizer` by reflection.
        assertEquals(100, stat("progress"));
        assertEquals("Precomputing: Alpha Tone...", stat("loadingText"));
        assertEquals(1, ((VisualizerSurfaceView) player.findViewById(R.id.player_visualizersurface)).getStatus());
        awaitEnd();
        assertEquals("Finished precomputing: Alpha Tone", text(notification(RESULT)));

        assertEquals("Precompute Visualizers", cacheAction("Quiet"));
        awaitEnd();
        // `rows` is ordered by timestamp, so Alpha Tone, precomputed first, comes before Quiet;
        // Bass Hum and Chime have no row.
        assertTrue(device.await(() -> rows().equals(Arrays.asList(ids.get(0), ids.get(3)))));
        byte[][] tone = heights(ids.get(0)), silence = heights(ids.get(3));
        // Both songs last 2 seconds and the cache is kept at 60 frames per second, so 2 × 60 = 120
        // rows.
        assertEquals(120, tone.length);
        assertEquals(120, silence.length);
        // 20-2000 Hz are FFT positions 7 to 743 at 22050 Hz, eight to a bar: 92 bars.
        assertEquals(92, tone[0].length);
        // Every bar of a silent frame must equal -127, the lowest value the cache holds here.
        byte[] floor = new byte[tone[0].length];
        Arrays.fill(floor, (byte) -127);
        // Only the first 60 frames, the first second, are checked.
        for (int frame = 0; frame < 60; frame++) {
            // 440 Hz lies in bar 19: FFT positions 2.69 Hz wide from 20 Hz, eight to a bar.
            int peak = 0;
            for (int bar = 0; bar < tone[frame].length; bar++)
                peak = tone[frame][bar] > tone[frame][peak] ? bar : peak;
            assertEquals(19, peak);
            // The peak must rise clearly above the -127 floor, not merely be the largest of equal
            // values.
            assertTrue(tone[frame][peak] > -100);
            assertArrayEquals(floor, silence[frame]);
        }
        // The check mark shows only on rows of precomputed songs.
        assertEquals(View.VISIBLE, Ui.row(list(main), "Quiet").findViewById(R.id.listitem_song_precomputedcheck).getVisibility());
        assertEquals(View.GONE, Ui.row(list(main), "Chime").findViewById(R.id.listitem_song_precomputedcheck).getVisibility());

        // Tapping the result notification opens the player on the song just precomputed, Quiet,
        // and starts it.
        notification(RESULT).contentIntent.send();
        Ui.next(main, device);
        assertEquals("Quiet", App.getCurrentSong().title);
        assertTrue(App.playerService.isPlaying());
        awaitEnd(); // the player loads the cache through the service
    }

    @Test
    public void unsupportedFormatOpensHelpAndABrokenFilePostsTheError() throws Exception {
        File broken = new File(device.app().getExternalFilesDir("Music"), "broken.wav");
        // Three bytes with no WAV header, so no player can read it.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        // Inserted straight into MediaStore, not through `device.addSong`, so the file stays
        // unreadable; its type still claims WAV.
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, "Broken");
        song.put(MediaStore.Audio.Media.ARTIST, "Noise");
        song.put(MediaStore.Audio.Media.ALBUM, "Scraps");
        song.put(MediaStore.Audio.Media.DURATION, 2000);
        song.put(MediaStore.Audio.Media.DATA, broken.getPath());
        song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        android.net.Uri uri = device.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        // Any `MediaPlayer` given this song's source throws this `IOException` when its data
        // source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(device.app(), uri), new IOException("corrupt"));
        ids = Start.songs(device);
        // Relabels Chime as `audio/ogg`, which the app refuses before starting any work.
        song.clear();
        song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        device.app().getContentResolver().update(android.content.ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(2)), song, null, null);
        main = Start.launch(device, ids);
        Ui.drawer(main, R.id.nav_songs, device);

        assertEquals("Unsupported Song Format", cacheAction("Chime"));
        MainActivity help = Ui.next(main, device);
        assertEquals("Help", ((Toolbar) help.findViewById(R.id.main_toolbar)).getTitle().toString());
        // Refusing the format starts no precompute, so the loader never initializes.
        assertFalse(VisualizationDataLoader.isInitialized());

        // Broken still claims WAV, so it is offered; the failure only shows once the work runs.
        assertEquals("Precompute Visualizers", cacheAction("Broken"));
        awaitEnd();
        assertEquals("Error: Unsupported song format.", text(notification(RESULT)));
        assertEquals(Arrays.asList(), rows());
        // Broken's id is the last path segment of the URI that the insert returned.
        assertFalse(viz(Long.parseLong(uri.getLastPathSegment())).exists());
    }

    @Test
    public void aSongWhosePictureTrackComesFirstAndOneThePlayerCannotOpen() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created, so their states can be checked after the
        // precompute.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ids = Start.songs(device);
        // The next song's extractor has a video track before the song's own.
        long filmId = ids.get(2) + 1;
        DataSource film = DataSource.toDataSource("content://media/external/audio/media/" + filmId);
        ShadowMediaExtractor.addTrack(film, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[0]);
        // Amplitude 0.5 for 2 seconds, so the cache must again hold 120 frames.
        File tone = Start.writeTone(new File(device.app().getExternalFilesDir("Music"), "f.wav"), 440, 2, 0.5);
        assertEquals(filmId, device.addSong(tone, "Film", "Crew", "Reel", "Score", 1));
        // Bass Hum's player fails to open, so its precompute ends with the format error at the end
        // of this test.
        ShadowMediaPlayer.addException(DataSource.toDataSource("content://media/external/audio/media/" + ids.get(1)),
                new IOException("unreadable"));
        main = Start.launch(device, ids);
        Ui.drawer(main, R.id.nav_songs, device);

        cacheAction("Film");
        awaitEnd();
        assertEquals("Finished precomputing: Film", text(notification(RESULT)));
        assertEquals(120, heights(filmId).length);
        // The player that read the song's duration is released.
        assertEquals(Arrays.asList(ShadowMediaPlayer.State.END), players.stream()
                .filter(player -> film.equals(player.getDataSource())).map(ShadowMediaPlayer::getState).collect(Collectors.toList()));

        cacheAction("Bass Hum");
        awaitEnd();
        assertEquals("Error: Unsupported song format.", text(notification(RESULT)));
        assertFalse(viz(ids.get(1)).exists());
    }

    @Test
    public void cancelFromTheVideoMakingPanel() throws Exception {
        // Siren is added before `launch`, so it is not part of `ids`; its id is kept separately.
        File siren = Start.writeTone(new File(device.app().getExternalFilesDir("Music"), "s.wav"), 880, 30, 0.9);
        long sirenId = device.addSong(siren, "Siren", "Alarm", "Night", "Noise", 1);
        // Quiet lasts 30 seconds here, long enough for the precompute to still be running when
        // cancel is tapped.
        launch(30);
        Ui.drawer(main, R.id.nav_songs, device);
        cacheAction("Quiet");
        // `awaitMain` stops the service from running on, so the progress notification is there to
        // tap.
        awaitMain(() -> notification(PROGRESS) != null);
        // The progress notification opens a `MainActivity` showing the Video-making panel, which
        // `Ui.next` brings up.
        notification(PROGRESS).contentIntent.send();
        cancel(Ui.next(main, device), "Quiet", ids.get(3));

        cacheAction("Siren");
        Ui.drawer(main, R.id.nav_videomaking, device);
        cancel(main, "Siren", sirenId);
        // After both cancels nothing is precomputed, so the tutorial stub shows instead of a list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_videomaking_tutorial_stub).getVisibility());
    }

    /** Cancels the running precompute from the Video-making panel once its progress shows. */
    private void cancel(MainActivity videoMaking, String title, long id) throws Exception {
        View panel = videoMaking.findViewById(R.id.fragment_videomaking_precomputing_stub);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(title, text(videoMaking, R.id.fragment_videomaking_precomputing_title));
        // Waits until the panel's percent text shows a value ending in %, so the cancel lands
        // mid-run.
        assertTrue(device.await(() -> text(videoMaking, R.id.fragment_videomaking_precomputing_percent).endsWith("%")));
        videoMaking.findViewById(R.id.fragment_videomaking_precomputing_cancel).performClick();
        awaitEnd();
        assertEquals(View.GONE, panel.getVisibility());
        // A cancelled precompute posts no result notification and leaves no cache file behind.
        assertNull(notification(RESULT));
        assertFalse(viz(id).exists());
    }

    @Test
    public void deleteCachedDataFromTheLongPressMenus() throws Exception {
        launch(2);
        Ui.drawer(main, R.id.nav_songs, device);
        cacheAction("Alpha Tone");
        awaitEnd();
        cacheAction("Bass Hum");
        awaitEnd();
        // Both rows must be present before the deletes, or the row checks below would prove
        // nothing.
        assertTrue(device.await(() -> rows().size() == 2));

        // For a precomputed song the second menu entry turns into Delete Cached Visualizers,
        // confirmed through the dialog's positive button.
        assertEquals("Delete Cached Visualizers", cacheAction("Bass Hum"));
        ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the delete run before the file and table are checked.
        device.idle();
        assertFalse(viz(ids.get(1)).exists());
        assertEquals(View.GONE, Ui.row(list(main), "Bass Hum").findViewById(R.id.listitem_song_precomputedcheck).getVisibility());
        assertTrue(device.await(() -> rows().equals(Arrays.asList(ids.get(0)))));

        Ui.drawer(main, R.id.nav_videomaking, device);
        // Rows of the Video-making list read title, artist and cache size.
        assertEquals(Arrays.asList("Alpha Tone | Sine Choir | 0.01 MB"), Ui.rows(list(main)));
        assertEquals("Delete Cached Visualizers", cacheAction("Alpha Tone"));
        ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        assertFalse(viz(ids.get(0)).exists());
        // Deleting the last cached song empties the list and brings back the tutorial stub.
        assertEquals(0, list(main).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_videomaking_tutorial_stub).getVisibility());
        assertTrue(device.await(() -> rows().isEmpty()));
    }

    @Test
    public void startUpDropsACacheFileRemovedByHandAndAddsOneWithoutARow() throws Exception {
        launch(2);
        Ui.drawer(main, R.id.nav_songs, device);
        cacheAction("Chime");
        awaitEnd();
        assertTrue(device.await(() -> rows().equals(Arrays.asList(ids.get(2)))));
        // Ends the app so that the next `Start.launch` goes through start-up again, which compares
        // the table with the files.
        device.endProcess();

        // Chime's file is gone as if removed by hand, and Quiet now has a file with no row.
        assertTrue(viz(ids.get(2)).renameTo(viz(ids.get(3))));
        main = Start.launch(device, ids);
        Ui.drawer(main, R.id.nav_videomaking, device);
        assertEquals(Arrays.asList("Quiet | Nobody | 0.01 MB"), Ui.rows(list(main)));
        // Start-up drops Chime's row and adds one for Quiet.
        assertTrue(device.await(() -> rows().equals(Arrays.asList(ids.get(3)))));
    }

    @Test
    public void videoMakingListsThePrecomputedSongsAndATapPlays() throws Exception {
        launch(2);
        Ui.drawer(main, R.id.nav_videomaking, device);
        // With nothing precomputed the panel shows the tutorial stub, whose link opens
        // `TutorialActivity`.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_videomaking_tutorial_stub).getVisibility());
        main.findViewById(R.id.fragment_videomaking_tutorial_stub_tutorial_link).performClick();
        assertTrue(Ui.next(main, device) instanceof TutorialActivity);

        Ui.drawer(main, R.id.nav_songs, device);
        cacheAction("Alpha Tone");
        awaitEnd();
        cacheAction("Bass Hum");
        awaitEnd();
        Ui.drawer(main, R.id.nav_videomaking, device);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_videomaking_tutorial_stub).getVisibility());
        // Bass Hum, precomputed last, is listed first, the reverse of `rows`. Sizes: a 16-byte
        // header plus 120 rows of 92 bytes gives 11056 bytes, shown as 0.01 MB; Bass Hum's 3
        // seconds give 180 rows, 16576 bytes, 0.02 MB.
        assertEquals(Arrays.asList("Bass Hum | Low Band | 0.02 MB", "Alpha Tone | Sine Choir | 0.01 MB"),
                Ui.rows(list(main)));
        Ui.row(list(main), "Bass Hum").performClick();
        Ui.next(main, device);
        assertEquals("Bass Hum", App.getCurrentSong().title);
        assertTrue(App.playerService.isPlaying());
        awaitEnd(); // the player loads the cache through the service
    }

    /** Long-presses the song's row and taps the second entry of its menu; returns that entry. */
    private String cacheAction(String title) {
        Ui.row(list(main), title).performLongClick();
        ListView items = ((AlertDialog) Ui.dialog()).getListView();
        // Index 1 is the menu's second entry; its label is read before the click so it can be
        // returned.
        String entry = items.getAdapter().getItem(1).toString();
        shadowOf(items).performItemClick(1);
        // Runs the work the click posted, such as opening Help or starting the service.
        device.idle();
        return entry;
    }

    /** Waits until the precompute has ended and its progress notification is gone. */
    private void awaitEnd() {
        // Both must hold: the loader is no longer initialized and the progress notification has
        // been removed.
        assertTrue(device.await(() -> !VisualizationDataLoader.isInitialized() && notification(PROGRESS) == null));
        device.idle();
    }

    /**
     * Lets the main thread run, and no service that was started since, until the condition holds:
     * the progress notification stays until the service is told to stop.
     */
    private static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms of real time for up to 20 seconds; each round advances the main looper
        // by 10 ms of simulated time.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(5)) {
            // Fails the test once the 20 seconds are used up.
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static RecyclerView list(MainActivity activity) {
        return Ui.list(activity.findViewById(R.id.main_content));
    }

    private Notification notification(int id) {
        // Gives null when no notification is posted under that id, which the cancel check relies
        // on.
        return shadowOf((NotificationManager) device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The ring's progress state, shared by all visualizers. */
    private static Object stat(String name) throws ReflectiveOperationException {
        // The field is private and static, hence `setAccessible` and `get(null)`.
        Field field = Visualizer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The song ids of the precomputed_songs table, oldest first. */
    private List<Long> rows() {
        List<Long> rows = new ArrayList<>();
        try (Cursor c = App.getDatabase().getReadableDatabase().rawQuery(
                "SELECT song_id FROM precomputed_songs ORDER BY song_timestamp", null)) {
            while (c.moveToNext())
                rows.add(c.getLong(0));
        }
        return rows;
    }

    /** The song's cache file: the md5 of its content URI, at 60 fps. */
    private File viz(long id) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                ("content://media/external/audio/media/" + id).getBytes());
        // `%032x` pads with zeros, so a digest whose first byte is 0 still gives a 32-character
        // name, which `BigInteger` alone would shorten.
        return new File(device.app().getExternalFilesDir(null), String.format("%032x", new BigInteger(1, md5)) + "_60.viz");
    }

    /** The rows of heights of the song's cache file, one per frame. */
    private byte[][] heights(long id) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(viz(id)))) {
            // Two header ints are skipped; the next two give the frame count and the bars per
            // frame.
            in.readInt();
            in.readInt();
            byte[][] rows = new byte[in.readInt()][in.readInt()];
            for (byte[] row : rows)
                in.readFully(row);
            return rows;
        }
    }
}
