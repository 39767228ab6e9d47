/*
 * Robolectric tests that drive the PlayerService from the screens, the notification, the
 * home-screen widgets, media-button broadcasts and the media session. Each test calls start, which
 * seeds four songs and a playlist and launches MainActivity. The test then acts and checks App's
 * current song and queue, the preferences stored under prefix P, and the icons and texts shown.
 * Preferences such as KEY_PLAYER_RANDOMORDER and KEY_PLAYER_REPEAT are also written directly to
 * choose a mode before acting. Playback work happens outside the test's calls, so checks poll with
 * device.await and device.idle, and time advances the main looper's clock to move positions
 * forward. settle runs after every test and waits for the app's worker threads to end.
 */
package telvorix.visualplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.analysis.VisualizationCacheManager;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.services.PlayerService;
import telvorix.visualplayer.videomaker.R;
import telvorix.visualplayer.widgets.PlayerControlsWidget;
import telvorix.visualplayer.widgets.PlayerControlsWidgetLarge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs (J14-J24, J52-J54, J63), run from the screens, notification, widgets and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the app's preference keys.
     */
    private static final String P = "telvorix.visualplayer.";
    /**
     * Drawables of the play/pause control: PLAY while paused, PAUSE while playing.
     */
    private static final int PLAY = R.drawable.ic_play_arrow_white_36dp, PAUSE = R.drawable.ic_pause_white_36dp;

    @Rule
    public final Device device = new Device();

    /**
     * Media-store ids in start order: Alpha Tone, Bass Hum and Chime, then Dawn at index 3.
     */
    private List<Long> ids;
    private MainActivity main;

    /**
     * The start's three songs, "Dawn" (8 s, fourth song of "First Light" and "Ambient") and the
     * playlist "Mix" (Chime, Bass Hum, Alpha Tone) that another app put into the media store; then
     * the app's launch.
     */
    private void start() throws Exception {
        ids = Start.songs(device);
        // Dawn becomes track 3 of First Light and of genre Ambient, longer than the start songs.
        ids.add(device.addSong(Start.writeTone(new File(device.app().getExternalFilesDir("Music"), "d.wav"),
                220, 8, 0.2), "Dawn", "Sine Choir", "First Light", "Ambient", 3));
        ContentResolver resolver = device.app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Mix");
        long mix = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        // Indices 2, 1, 0 with PLAY_ORDER 2 - i give Chime order 0, Bass Hum 1 and Alpha Tone 2,
        // so Mix plays in that order.
        for (int i : new int[]{2, 1, 0}) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids.get(i));
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 2 - i);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", mix), values);
        }
        main = Start.launch(device, ids);
    }

    /** Background threads of the app (notification, database) end before the process does. */
    @After
    public void settle() {
        // Unnamed Java threads get default names starting "Thread-"; waiting until none of them is
        // alive keeps one test's workers from running into the next.
        device.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Thread-") && t.isAlive()));
    }

    private static PlayerService player() {
        return App.playerService;
    }

    private static String now() {
        // Null when no song is selected.
        return App.getCurrentSong() == null ? null : App.getCurrentSong().title;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.title);
        return titles;
    }

    /** The song list of a screen, once it is filled. */
    private RecyclerView list(Activity screen) {
        // Waits for an adapter, then idle lets it bind its rows before the list is returned.
        device.await(() -> Ui.list(screen.findViewById(android.R.id.content)).getAdapter() != null);
        device.idle();
        return Ui.list(screen.findViewById(android.R.id.content));
    }

    /** The titles the list shows, top down. */
    private List<String> shown(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (String row : Ui.rows(list(screen)))
            titles.add(row.split(" \\| ")[0]);
        return titles;
    }

    /** Taps the row of a main section's list and returns the screen it opens. */
    private <T extends Activity> T open(String row) {
        // Always taps in the main screen's list, so the wanted section must already be open.
        Ui.row(list(main), row).performClick();
        return Ui.next(main, device);
    }

    private void time(int ms) {
        // idleFor advances the main looper's clock and runs the tasks that fall due, which is what
        // moves playback positions and refreshes the controls here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        device.idle();
    }

    private static int pref(String key) {
        // -1 when the key was never stored.
        return App.preferences.getInt(P + key, -1);
    }

    private static void setPref(String key, int value) {
        // commit writes synchronously, so the value is stored before the next step acts on it.
        App.preferences.edit().putInt(P + key, value).commit();
    }

    private boolean playing(String title) {
        // Polls until the player is prepared and playing and the current song has this title;
        // returns false on timeout, so callers assert the result.
        return device.await(() -> player().prepared && player().isPlaying() && title.equals(now()));
    }

    /** The resource a view's drawable was made from. */
    private static int res(Drawable drawable) {
        // Shadow bitmaps remember the resource they were decoded from; this only works for
        // BitmapDrawable.
        return shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId();
    }

    private static int res(View image) {
        return res(((ImageView) image).getDrawable());
    }

    /**
     * Taps a song of the screen's list: the player screen opens and plays it, its id is stored and
     * its row is highlighted; the queue becomes the list (or stays as it was).
     */
    private PlayerActivity tap(Activity screen, String title, boolean listBecomesQueue) {
        // The expected queue is taken before the tap: the titles the list shows, or the current
        // queue when the tap must leave it unchanged.
        List<String> queue = listBecomesQueue ? shown(screen) : titles(App.getQueue());
        RecyclerView list = list(screen);
        Ui.row(list, title).performClick();
        PlayerActivity player = Ui.next(screen, device);
        assertTrue(title, playing(title));
        assertEquals(queue, titles(App.getQueue()));
        // The current song's id must already be saved in preferences.
        assertEquals(App.getCurrentSong().id, App.preferences.getLong(P + "KEY_PLAYER_SONGID", -1));
        // Each laid-out row must be drawn in the primary colour exactly when it shows the tapped
        // title.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.listitem_song_name);
            assertEquals(title.equals(name.getText().toString()), name.getCurrentTextColor()
                    == screen.getResources().getColor(R.color.colorPrimary));
        }
        return player;
    }

    /** Chooses an item of the long-press menu of a song's row. */
    private void longPress(Activity screen, String title, int item) {
        Ui.row(list(screen), title).performLongClick();
        ((AlertDialog) Ui.dialog()).getListView().performItemClick(null, item, item);
        device.idle();
    }

    private static Menu menu(Activity screen, int toolbar) {
        return ((Toolbar) screen.findViewById(toolbar)).getMenu();
    }

    private static Intent button(int action, int code) {
        // A media-button intent carrying a key event with this action and key code.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
    }

    private void key(int action, int code) {
        // Sent as a broadcast; idle then lets the receivers run.
        device.app().sendBroadcast(button(action, code));
        device.idle();
    }

    private static Object field(Object object, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        // Allows reading private fields such as the service's mediaSession.
        field.setAccessible(true);
        return field.get(object);
    }

    /** Calls the media session as the system does, through the session's callback binder. */
    private void session(String call, Object... args) throws Exception {
        // Reads the session the service holds at the moment of the call, so the call always
        // reaches the current one.
        session((MediaSessionCompat) field(player(), PlayerService.class, "mediaSession"), call, args);
    }

    private void session(MediaSessionCompat session, String call, Object... args) throws Exception {
        Object framework = session.getMediaSession();
        // mCbStub is the binder stub through which the framework session receives the controller's
        // calls.
        Object stub = field(framework, framework.getClass(), "mCbStub");
        // The stub's methods take the caller's package, pid and uid before the call's own
        // arguments, so these three lead the list.
        List<Object> values = new ArrayList<>(Arrays.asList("com.android.systemui", 1, 1));
        values.addAll(Arrays.asList(args));
        // Every public method with the given name is invoked with the same argument list.
        for (Method method : stub.getClass().getMethods())
            if (method.getName().equals(call))
                method.invoke(stub, values.toArray());
        device.idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) device.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The playback notification's expanded view, once it shows the title. */
    private View notification(String title) {
        // A one-element array lets the lambda hand out the view it built.
        View[] view = new View[1];
        assertTrue(title, device.await(() -> {
            // The player posts its notification under id 4.
            Notification posted = shadowOf(notifications()).getNotification(4);
            // The expanded layout is inflated into a fresh parent on each poll, so the latest
            // posted notification is the one read.
            view[0] = posted == null ? null : posted.bigContentView.apply(device.app(), new FrameLayout(device.app()));
            return view[0] != null && title.equals(text(view[0], R.id.controls_notification_title));
        }));
        return view[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // J14
    @Test
    public void aTappedSongPlaysWithItsCollectionAsTheQueue() throws Exception {
        start();
        Ui.drawer(main, R.id.nav_songs, device);
        // In the songs section the queue becomes all four songs, sorted by title.
        tap(main, "Chime", true);
        // Item 2 of the long-press menu makes Bass Hum a favourite, as the favourites list below
        // shows; songs are indexed by title, so indices 3 and 0 add Dawn and Alpha Tone.
        longPress(main, "Bass Hum", 2);
        App.addFavorite(App.getSongs().get(3));
        App.addFavorite(App.getSongs().get(0));
        Ui.drawer(main, R.id.nav_favourites, device);
        assertEquals(Arrays.asList("Alpha Tone", "Bass Hum", "Dawn"), shown(main));
        tap(main, "Dawn", true);
        Ui.drawer(main, R.id.nav_playingnow, device);
        // A tap in Playing now keeps the queue as it was.
        tap(main, "Bass Hum", false);
        Ui.drawer(main, R.id.nav_albums, device);
        tap(open("First Light"), "Chime", true);
        // The album's songs in track order: Alpha Tone, Chime, Dawn.
        assertEquals(Arrays.asList("Alpha Tone", "Chime", "Dawn"), titles(App.getQueue()));
        Ui.drawer(main, R.id.nav_genres, device);
        tap(open("Ambient"), "Dawn", true);
        Ui.drawer(main, R.id.nav_playlists, device);
        tap(open("Mix"), "Alpha Tone", true);
        assertEquals(Arrays.asList("Chime", "Bass Hum", "Alpha Tone"), titles(App.getQueue()));
        Ui.drawer(main, R.id.nav_songs, device);
        // Item 1 builds a visualization cache entry for Dawn; once it exists, the video-making
        // section lists Dawn, and tapping it there keeps the queue.
        longPress(main, "Dawn", 1);
        assertTrue(device.await(() -> VisualizationCacheManager.getEntries().size() == 1));
        Ui.drawer(main, R.id.nav_videomaking, device);
        tap(main, "Dawn", false);
    }

    // J15
    @Test
    public void playAllQueuesTheCollectionAndStartsAtItsFirstOrARandomSong() throws Exception {
        start();
        // Here 1 keeps the queue order and 0 shuffles, as the second half of the test shows.
        setPref("KEY_PLAYER_RANDOMORDER", 1);
        // Each row names the section, the collection's row, its play-all button and the song
        // expected first; Mix starts with Chime.
        Object[][] collections = {{R.id.nav_albums, "First Light", R.id.activity_album_fab, "Alpha Tone"},
                {R.id.nav_playlists, "Mix", R.id.activity_playlist_fab, "Chime"},
                {R.id.nav_genres, "Ambient", R.id.activity_genre_fab, "Alpha Tone"}};
        Activity[] screens = new Activity[3];
        for (int i = 0; i < 3; i++) {
            Ui.drawer(main, (int) collections[i][0], device);
            screens[i] = open((String) collections[i][1]);
            press(screens[i], (int) collections[i][2]);
            // Ui.next takes the player screen that play-all started.
            Ui.next(screens[i], device);
            assertTrue(playing((String) collections[i][3]));
            assertEquals(shown(screens[i]), titles(App.getQueue()));
        }
        // Songs indexed by title: favourites become Bass Hum, Chime and Dawn, so play-all starts
        // at Bass Hum.
        App.addFavorite(App.getSongs().get(1));
        App.addFavorite(App.getSongs().get(2));
        App.addFavorite(App.getSongs().get(3));
        Ui.drawer(main, R.id.nav_favourites, device);
        menu(main, R.id.main_toolbar).performIdentifierAction(R.id.main_action_play, 0);
        Ui.next(main, device);
        assertTrue(playing("Bass Hum"));
        assertEquals(shown(main), titles(App.getQueue()));

        // Shuffle on: a random song of the collection, taken from the shuffle queue.
        setPref("KEY_PLAYER_RANDOMORDER", 0);
        for (int i = 0; i < 3; i++) {
            List<String> songs = shown(screens[i]);
            press(screens[i], (int) collections[i][2]);
            Ui.next(screens[i], device);
            assertTrue(device.await(() -> player().isPlaying() && songs.contains(now())));
            assertEquals(songs, titles(App.getQueue()));
            // Each collection has three songs; the shuffle queue holds the two not yet played,
            // since the current one has been taken out.
            assertEquals(2, App.getShuffleQueue().size());
            assertFalse(App.getShuffleQueue().contains(App.getCurrentSong()));
        }
        List<String> favourites = shown(main);
        menu(main, R.id.main_toolbar).performIdentifierAction(R.id.main_action_play, 0);
        Ui.next(main, device);
        assertTrue(device.await(() -> player().isPlaying() && favourites.contains(now())));
        assertEquals(favourites, titles(App.getQueue()));
    }

    // J16
    @Test
    public void playPauseTogglesFromTheMiniPlayerAndThePlayerScreen() throws Exception {
        start();
        // Nothing plays at launch, so the control shows the play icon.
        assertEquals(PLAY, res(main.findViewById(R.id.playercontrols_play)));
        press(main, R.id.playercontrols_play);
        assertTrue(playing("Alpha Tone"));
        // 600 ms of clock moves the position past 600 and lets the controls refresh their icon.
        time(600);
        assertEquals(PAUSE, res(main.findViewById(R.id.playercontrols_play)));
        press(main, R.id.playercontrols_play);
        assertFalse(player().isPlaying());
        assertEquals(PLAY, res(main.findViewById(R.id.playercontrols_play)));
        int position = player().getCurrentPosition();
        assertTrue(position >= 600);
        // Pausing saves the position and the duration; Alpha Tone lasts 2000 ms.
        assertEquals(position, pref("KEY_PLAYER_POSITION"));
        assertEquals(2000, pref("KEY_PLAYER_DURATION"));

        // Tapping the title opens the player screen without starting playback.
        press(main, R.id.playercontrols_songtitle);
        PlayerActivity screen = Ui.next(main, device);
        press(screen, R.id.playercontrols_play);
        assertTrue(playing("Alpha Tone"));
        time(300);
        assertEquals(PAUSE, res(screen.findViewById(R.id.playercontrols_play)));
        press(screen, R.id.playercontrols_play);
        assertFalse(player().isPlaying());
        assertEquals(PLAY, res(screen.findViewById(R.id.playercontrols_play)));
        // Playback resumed from the saved position, so after 300 ms more the newly saved position
        // is at least 300 beyond it.
        assertTrue(pref("KEY_PLAYER_POSITION") >= position + 300);
    }

    // J17
    @Test
    public void nextAndPreviousFollowTheQueueOrTheShuffle() throws Exception {
        start();
        setPref("KEY_PLAYER_RANDOMORDER", 1);
        Ui.drawer(main, R.id.nav_songs, device);
        PlayerActivity screen = tap(main, "Chime", true);
        // Pairs of a button and the song expected after it, with the queue sorted by title: from
        // Chime, next gives Dawn, then wraps round to Alpha Tone; prev then goes back through Dawn
        // and Chime to Bass Hum.
        String[] steps = {"next", "Dawn", "next", "Alpha Tone", "prev", "Dawn", "prev", "Chime", "prev", "Bass Hum"};
        for (int i = 0; i < steps.length; i += 2) {
            press(screen, steps[i].equals("next") ? R.id.playercontrols_next : R.id.playercontrols_prev);
            assertTrue(steps[i + 1], playing(steps[i + 1]));
        }

        // Shuffle: four songs without a repeat, then back through them.
        setPref("KEY_PLAYER_RANDOMORDER", 0);
        List<String> shuffled = new ArrayList<>();
        // Four nexts in shuffle must reach each of the four songs once.
        for (int i = 0; i < 4; i++) {
            press(screen, R.id.playercontrols_next);
            shuffled.add(now());
        }
        assertTrue(playing(shuffled.get(3)));
        assertEquals(4, new HashSet<>(shuffled).size());
        // Previous retraces the shuffle history backwards.
        press(screen, R.id.playercontrols_prev);
        assertTrue(playing(shuffled.get(2)));
        press(screen, R.id.playercontrols_prev);
        assertTrue(playing(shuffled.get(1)));
    }

    // J63
    @Test
    public void rewindFirstRestartsASongAfterFiveSecondsOnlyWhenSwitchedOn() throws Exception {
        start();
        setPref("KEY_PLAYER_RANDOMORDER", 1);
        Ui.drawer(main, R.id.nav_tools, device);
        CompoundButton rewindFirst = main.findViewById(R.id.fragment_tools_rewindfirst);
        // Rewind-first starts switched on.
        assertTrue(rewindFirst.isChecked());
        Ui.drawer(main, R.id.nav_songs, device);
        PlayerActivity screen = tap(main, "Dawn", true);
        // 5.1 s into Dawn, previous restarts Dawn instead of going to Chime.
        time(5100);
        press(screen, R.id.playercontrols_prev);
        assertEquals("Dawn", now());
        assertTrue(player().isPlaying() && player().getCurrentPosition() < 1000);
        // A second press within a second goes back, even 5 s into the song.
        drag(screen, 0.8f);
        device.idle();
        assertTrue(player().getCurrentPosition() >= 6000);
        // This second press comes within a second of the restart, so it goes back to Chime
        // although the position is past 6 s.
        press(screen, R.id.playercontrols_prev);
        assertTrue(playing("Chime"));

        Ui.drawer(main, R.id.nav_tools, device);
        rewindFirst = main.findViewById(R.id.fragment_tools_rewindfirst);
        // Switching it off stores KEY_REWIND_FIRST as false.
        rewindFirst.performClick();
        assertFalse(App.preferences.getBoolean(P + "KEY_REWIND_FIRST", true));
        // Next from Chime gives Dawn; with the switch off, previous after 5.1 s goes straight back
        // to Chime.
        press(screen, R.id.playercontrols_next);
        time(5100);
        press(screen, R.id.playercontrols_prev);
        assertTrue(playing("Chime"));
        // Switching it on again stores true.
        rewindFirst.performClick();
        assertTrue(App.preferences.getBoolean(P + "KEY_REWIND_FIRST", false));
    }

    // J18
    @Test
    public void theSeekBarMovesThePositionAndTheTimesFollow() throws Exception {
        start();
        Ui.drawer(main, R.id.nav_songs, device);
        PlayerActivity screen = tap(main, "Bass Hum", true);
        time(300);
        SeekBar bar = screen.findViewById(R.id.playercontrols_seekbar);
        // The bar's maximum is the song's length in ms; Bass Hum lasts 3000.
        assertEquals(3000, bar.getMax());
        // 60% of 3000 is about 1800, which leaves room below for the padding and rounding of the
        // touch point.
        drag(screen, 0.6f);
        int position = bar.getProgress();
        assertTrue(position > 1500);
        time(500);
        assertTrue(player().getCurrentPosition() >= position + 500);
        // The player moves with the clock, but the bar may lag up to one 250 ms refresh, hence the
        // smaller bound.
        assertTrue(bar.getProgress() >= position + 250);
        // A position of about 2300 ms shows as 0:02 next to the 0:03 length.
        assertEquals("0:02", text(screen, R.id.playercontrols_starttime));
        assertEquals("0:03", text(screen, R.id.playercontrols_endtime));
    }

    /** Drags the screen's seek bar to the fraction of its length. */
    private static void drag(Activity screen, float fraction) {
        SeekBar bar = screen.findViewById(R.id.playercontrols_seekbar);
        // The x of the fraction inside the padded track, touched at half the bar's height.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which moves the thumb there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    // J19, J20
    @Test
    public void theMenuCyclesShuffleAndRepeatWithTheirIcons() throws Exception {
        start();
        Ui.drawer(main, R.id.nav_songs, device);
        Menu menu = menu(tap(main, "Alpha Tone", true), R.id.player_toolbar);
        // Each row gives the repeat value after one press, the icon and the icon's tint; the
        // presses cycle 0, 1, 2 and back to 0.
        int[][] repeat = {{1, R.drawable.ic_repeat_one_white_24dp, 0xFFFFFFFF},
                {2, R.drawable.ic_repeat_white_24dp, 0xFF444444}, {0, R.drawable.ic_repeat_white_24dp, 0xFFFFFFFF}};
        for (int[] state : repeat) {
            menu.performIdentifierAction(R.id.player_action_loop, 0);
            assertEquals(state[0], pref("KEY_PLAYER_REPEAT"));
            assertEquals(state[1], res(menu.findItem(R.id.player_action_loop).getIcon()));
            assertEquals(state[2], ((PorterDuffColorFilter) menu.findItem(R.id.player_action_loop).getIcon().getColorFilter()).getColor());
        }
        // Random order toggles to 1 and back to 0, with the matching tint each time.
        for (int[] state : new int[][]{{1, 0xFF444444}, {0, 0xFFFFFFFF}}) {
            menu.performIdentifierAction(R.id.player_action_randomorder, 0);
            assertEquals(state[0], pref("KEY_PLAYER_RANDOMORDER"));
            assertEquals(state[1], ((PorterDuffColorFilter) menu.findItem(R.id.player_action_randomorder).getIcon().getColorFilter()).getColor());
        }
    }

    // J20
    @Test
    public void atTheEndOfASongRepeatPlaysTheNextRepeatsOrStops() throws Exception {
        start();
        setPref("KEY_PLAYER_RANDOMORDER", 1);
        Ui.drawer(main, R.id.nav_songs, device);
        PlayerActivity screen = tap(main, "Alpha Tone", true);
        // Alpha Tone lasts 2 s; with repeat at 0, its end moves on to Bass Hum.
        assertTrue(playing("Bass Hum"));
        // Repeat 1 replays the same song, so the position falls back while Bass Hum keeps playing.
        setPref("KEY_PLAYER_REPEAT", 1);
        time(1000);
        int position = player().getCurrentPosition();
        assertTrue(device.await(() -> player().getCurrentPosition() < position));
        assertTrue(playing("Bass Hum"));
        // Repeat 2 stops at the end of the song, leaving it selected at position 0.
        setPref("KEY_PLAYER_REPEAT", 2);
        assertTrue(device.await(() -> !player().isPlaying()));
        assertEquals("Bass Hum", now());
        assertEquals(0, player().getCurrentPosition());
        // A player error ends the song as its end does.
        setPref("KEY_PLAYER_REPEAT", 0);
        press(screen, R.id.playercontrols_play);
        // An error scheduled 500 ms into the media fires within the 700 ms of clock, and the
        // player moves on to Chime as it would at the end.
        shadowOf(player().getMediaPlayer()).getMediaInfo().scheduleErrorAtOffset(500, 1, 0);
        time(700);
        assertTrue(playing("Chime"));
    }

    // J21
    @Test
    public void theMiniPlayerTitleOpensThePlayerWithoutPlaying() throws Exception {
        start();
        assertEquals("Alpha Tone", text(main, R.id.playercontrols_songtitle));
        press(main, R.id.playercontrols_songtitle);
        PlayerActivity screen = Ui.next(main, device);
        time(500);
        assertFalse(player().isPlaying());
        assertEquals("Alpha Tone", text(screen, R.id.playercontrols_songtitle));
    }

    // J22
    @Test
    public void aNewLaunchResumesTheSavedSongAtTheSavedPosition() throws Exception {
        start();
        Ui.drawer(main, R.id.nav_songs, device);
        PlayerActivity screen = tap(main, "Bass Hum", true);
        // After 1.5 s the pause saves a position of at least 1500.
        time(1500);
        press(screen, R.id.playercontrols_play);
        int position = pref("KEY_PLAYER_POSITION");
        assertTrue(position >= 1500);
        device.endProcess();
        main = Start.launch(device, ids);
        assertEquals("Bass Hum", now());
        assertEquals("Bass Hum", text(main, R.id.playercontrols_songtitle));
        // The start time shows the saved position, formatted by model.Duration.
        assertEquals(new telvorix.visualplayer.model.Duration(position).text, text(main, R.id.playercontrols_starttime));
        press(main, R.id.playercontrols_play);
        assertTrue(playing("Bass Hum"));
        assertTrue(player().getCurrentPosition() >= position);
        // A song played next starts at its beginning, also when a new launch restores it.
        Ui.drawer(main, R.id.nav_songs, device);
        // Tapping Dawn starts it from 0, and that start is what the next launch restores.
        tap(main, "Dawn", true);
        device.endProcess();
        main = Start.launch(device, ids);
        assertEquals("0:00", text(main, R.id.playercontrols_starttime));
        press(main, R.id.playercontrols_play);
        assertTrue(playing("Dawn"));
        assertTrue(player().getCurrentPosition() < position);
    }

    // J23
    @Test
    public void theQueueIsStoredAndANewLaunchRestoresIt() throws Exception {
        start();
        Ui.drawer(main, R.id.nav_playlists, device);
        tap(open("Mix"), "Bass Hum", true);
        List<String> mix = Arrays.asList("Chime", "Bass Hum", "Alpha Tone");
        // current_songs in song_order must hold Mix's ids: Chime, Bass Hum, Alpha Tone.
        assertTrue(device.await(() -> stored().equals(Arrays.asList(ids.get(2), ids.get(1), ids.get(0)))));
        device.endProcess();
        main = Start.launch(device, ids);
        assertEquals(mix, titles(App.getQueue()));
        Ui.drawer(main, R.id.nav_playingnow, device);
        assertEquals(mix, shown(main));
    }

    private static List<Long> stored() {
        List<Long> songs = new ArrayList<>();
        // Rows are sorted by song_order; try-with-resources closes the cursor.
        try (android.database.Cursor c = App.getDatabase().getReadableDatabase().query("current_songs",
                new String[]{"song_id"}, null, null, null, null, "song_order")) {
            while (c.moveToNext())
                songs.add(c.getLong(0));
        }
        return songs;
    }

    // J24
    @Test
    public void losingAudioFocusPausesAndSavesThePosition() throws Exception {
        start();
        Ui.drawer(main, R.id.nav_songs, device);
        tap(main, "Bass Hum", true);
        time(1000);
        AudioManager audio = (AudioManager) device.app().getSystemService(Context.AUDIO_SERVICE);
        // A loss that allows ducking keeps playback going; only the full loss below pauses it.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        device.idle();
        assertTrue(player().isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        device.idle();
        assertFalse(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= 1000);
        // The pause on focus loss saves the current position.
        assertEquals(player().getCurrentPosition(), pref("KEY_PLAYER_POSITION"));
    }

    // J52
    @Test
    public void theNotificationShowsTheSongAndItsButtonsDriveThePlayer() throws Exception {
        start();
        setPref("KEY_PLAYER_RANDOMORDER", 1);
        Ui.drawer(main, R.id.nav_songs, device);
        tap(main, "Bass Hum", true);
        View view = notification("Bass Hum");
        Notification posted = shadowOf(notifications()).getNotification(4);
        // Posted on channel "playback" as a foreground-service notification.
        assertEquals("playback", posted.getChannelId());
        assertTrue((posted.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        assertEquals("Low Band", text(view, R.id.controls_notification_artist));
        assertEquals(PAUSE, res(view.findViewById(R.id.controls_notification_toggle)));
        // Next from Bass Hum gives Chime, since random order is off.
        view.findViewById(R.id.controls_notification_next).performClick();
        device.idle();
        assertTrue(playing("Chime"));
        notification("Chime").findViewById(R.id.controls_notification_prev).performClick();
        device.idle();
        assertTrue(playing("Bass Hum"));
        notification("Bass Hum").findViewById(R.id.controls_notification_toggle).performClick();
        device.idle();
        assertFalse(player().isPlaying());
        // The toggle icon updates after the pause, so it is awaited.
        assertTrue(device.await(() -> res(notification("Bass Hum").findViewById(R.id.controls_notification_toggle)) == PLAY));
        notification("Bass Hum").findViewById(R.id.controls_notification_toggle).performClick();
        device.idle();
        assertTrue(playing("Bass Hum"));

        // Cleared so that the next started activity is the one launched by the content intent.
        shadowOf(device.app()).clearNextStartedActivities();
        shadowOf(notifications()).getNotification(4).contentIntent.send();
        device.idle();
        assertEquals(PlayerActivity.class.getName(), shadowOf(device.app()).getNextStartedActivity().getComponent().getClassName());

        // Close stops playback and removes the notification.
        notification("Bass Hum").findViewById(R.id.controls_notification_close).performClick();
        device.idle();
        assertFalse(player().isPlaying());
        assertNull(shadowOf(notifications()).getNotification(4));
    }

    // J53
    @Test
    public void theWidgetsShowTheSongAndTheirButtonsDriveThePlayerAlsoBeforeTheLibraryIsReady() throws Exception {
        start();
        setPref("KEY_PLAYER_RANDOMORDER", 1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app()));
        int small = widgets.createWidget(PlayerControlsWidget.class, R.layout.player_controls_widget_small);
        int large = widgets.createWidget(PlayerControlsWidgetLarge.class, R.layout.player_controls_widget_large);
        // Both new widgets show the current song before anything plays; the large one also shows
        // the artist.
        assertEquals("Alpha Tone", text(widgets.getViewFor(small), R.id.widget_controls_name));
        assertEquals("Alpha Tone", text(widgets.getViewFor(large), R.id.widget_controls_name));
        assertEquals("Sine Choir", text(widgets.getViewFor(large), R.id.widget_controls_artist));
        // Without album art, the large widget shows missing_album_art.
        assertEquals(R.drawable.missing_album_art, res(widgets.getViewFor(large).findViewById(R.id.widget_controls_albumart)));
        // Play on one widget updates the icon on both.
        widgets.getViewFor(small).findViewById(R.id.widget_controls_play_pause).performClick();
        assertTrue(playing("Alpha Tone"));
        for (int widget : new int[]{small, large})
            assertEquals(PAUSE, res(widgets.getViewFor(widget).findViewById(R.id.widget_controls_play_pause)));
        widgets.getViewFor(large).findViewById(R.id.widget_controls_next).performClick();
        assertTrue(playing("Bass Hum"));
        assertEquals("Bass Hum", text(widgets.getViewFor(small), R.id.widget_controls_name));
        assertEquals("Low Band", text(widgets.getViewFor(large), R.id.widget_controls_artist));
        widgets.getViewFor(large).findViewById(R.id.widget_controls_prev).performClick();
        assertTrue(playing("Alpha Tone"));
        widgets.getViewFor(large).findViewById(R.id.widget_controls_play_pause).performClick();
        device.idle();
        assertFalse(player().isPlaying());
        for (int widget : new int[]{small, large})
            assertEquals(PLAY, res(widgets.getViewFor(widget).findViewById(R.id.widget_controls_play_pause)));

        // A new process: the widget's next waits for the library, then plays the next song.
        device.endProcess();
        int another = widgets.createWidget(PlayerControlsWidgetLarge.class, R.layout.player_controls_widget_large);
        // In the new process, before the library has loaded, the new widget already shows the
        // saved title but no artist.
        assertEquals("Alpha Tone", text(widgets.getViewFor(another), R.id.widget_controls_name));
        assertEquals("No artist", text(widgets.getViewFor(another), R.id.widget_controls_artist));
        // The small widget created before the process ended still works: its next waits for the
        // library.
        widgets.getViewFor(small).findViewById(R.id.widget_controls_next).performClick();
        assertTrue(playing("Bass Hum"));
        assertEquals("Bass Hum", text(widgets.getViewFor(another), R.id.widget_controls_name));

        // An album with art: each large widget shows it, on each update for the song.
        File art = new File(device.app().getFilesDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sets art only on the current song's album; the two play/pause presses check that both
        // large widgets show it after each update.
        App.getCurrentSong().album.artUri = Uri.fromFile(art);
        for (int i = 0; i < 2; i++) {
            widgets.getViewFor(another).findViewById(R.id.widget_controls_play_pause).performClick();
            assertTrue(device.await(() -> res(widgets.getViewFor(large).findViewById(R.id.widget_controls_albumart)) != R.drawable.missing_album_art
                    && res(widgets.getViewFor(another).findViewById(R.id.widget_controls_albumart)) != R.drawable.missing_album_art));
        }
    }

    // J54
    @Test
    public void headsetAndMediaButtonsAndTheMediaSessionDriveThePlayer() throws Exception {
        start();
        setPref("KEY_PLAYER_RANDOMORDER", 1);
        Ui.drawer(main, R.id.nav_songs, device);
        tap(main, "Bass Hum", true);
        // The noisy broadcast pauses playback.
        device.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        device.idle();
        assertFalse(player().isPlaying());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing("Bass Hum"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().isPlaying());
        // The headset hook toggles between play and pause.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(playing("Bass Hum"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(playing("Chime"));
        // A key release is ignored, so the song does not skip a second time.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Chime", now());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(playing("Bass Hum"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player().isPlaying());

        session("onPlay");
        assertTrue(playing("Bass Hum"));
        // Kept before the pause so the old session can be called afterwards.
        MediaSessionCompat replaced = (MediaSessionCompat) field(player(), PlayerService.class, "mediaSession");
        session("onPause");
        assertFalse(player().isPlaying());
        // Pausing builds a new session: the one it replaced is released and drives nothing.
        session(replaced, "onPlay");
        assertFalse(player().isPlaying());
        session("onNext");
        assertTrue(playing("Chime"));
        session("onPrevious");
        assertTrue(playing("Bass Hum"));
        // The seek target is a long in ms.
        session("onSeekTo", 2000L);
        assertTrue(player().getCurrentPosition() >= 2000);
        // The media-button intent, followed by the remaining arguments of the stub's method.
        session("onMediaButton", button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT), 0, null);
        assertTrue(playing("Chime"));
    }

    /**
     * Reads a TextView's text from an activity, as the View variant does from a view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
