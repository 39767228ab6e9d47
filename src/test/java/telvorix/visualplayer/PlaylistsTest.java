/*
 * Robolectric tests that drive the playlist features through the app's screens and then check both
 * what is shown and what the media store holds. playlist() seeds the store before launch, stored()
 * reads it back by name, answer() fills and confirms a text dialog, and stroke() feeds a gesture
 * to a list one move at a time. Every test either calls launch() or seeds playlists and calls
 * Start.launch itself, because main is only set there. The Device rule supplies the application,
 * idle(), await() and endProcess() that all of these share.
 */
package telvorix.visualplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore.Audio;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlaylistActivity;
import telvorix.visualplayer.activities.PlaylistAddSongsActivity;
import telvorix.visualplayer.activities.PlaylistEditActivity;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.videomaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Being a JUnit rule, the device is set up around every test method, so playlists seeded in
     * one test never leak into another.
     */
    @Rule
    public final Device device = new Device();

    /** A playlist on the device, made by another app before the launch. */
    long playlist(String name, long... songs) {
        ContentResolver resolver = device.app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Audio.Playlists.NAME, name);
        // The insert returns the new playlist's URI, and parseId takes the numeric id from its
        // last path segment, which the member URIs below need.
        long id = ContentUris.parseId(resolver.insert(Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        for (int i = 0; i < songs.length; i++) {
            ContentValues member = new ContentValues();
            member.put(Audio.Playlists.Members.AUDIO_ID, songs[i]);
            // Play order starts at 1 and follows argument order, so playlist("evening", s2, s1,
            // s0) stores s2 at 1, s1 at 2 and s0 at 3. With no songs the loop never runs and the
            // playlist stays empty.
            member.put(Audio.Playlists.Members.PLAY_ORDER, i + 1);
            resolver.insert(Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    /** The media store's playlists by name, each with its songs' titles in play order. */
    Map<String, List<String>> stored() {
        ContentResolver resolver = device.app().getContentResolver();
        // Member rows carry only audio_id, so every song's title is loaded first to turn members
        // into titles. A member whose song is missing would come out as null.
        Map<Long, String> titles = new LinkedHashMap<>();
        try (Cursor c = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title"}, null, null, null)) {
            while (c.moveToNext())
                titles.put(c.getLong(0), c.getString(1));
        }
        Map<String, List<String>> playlists = new LinkedHashMap<>();
        // Playlists come back sorted by the "name" column, and the LinkedHashMap keeps that order,
        // so tests can compare keySet() as a list. The tests expect "Morning" before "evening",
        // unlike the screen's order.
        try (Cursor c = resolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"}, null, null, "name")) {
            while (c.moveToNext()) {
                List<String> songs = new ArrayList<>();
                try (Cursor m = resolver.query(Audio.Playlists.Members.getContentUri("external", c.getLong(0)),
                        new String[]{"audio_id"}, null, null, "play_order")) {
                    while (m.moveToNext())
                        songs.add(titles.get(m.getLong(0)));
                }
                // Two playlists with the same name would collapse into one entry here, since put
                // replaces the earlier list.
                playlists.put(c.getString(1), songs);
            }
        }
        return playlists;
    }

    /** Types the text into the dialog shown last and presses its positive button. */
    void answer(String text) {
        Dialog dialog = Ui.dialog();
        // Only the first EditText found is filled, so this assumes the dialog has a single text
        // field.
        editText(dialog.getWindow().getDecorView()).setText(text);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the click, such as the store write and list refresh, finish
        // before the caller asserts.
        device.idle();
    }

    /**
     * Searches depth first in child order and returns the first EditText, or null when the tree
     * has none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // The instanceof check in the condition ends the loop at once for leaf views, which have
        // no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = editText(((ViewGroup) view).getChildAt(i));
            if (field != null)
                return field;
        }
        return null;
    }

    /** A finger touches the list at (x, y), moves by (dx, dy) in ten steps and lifts. */
    void stroke(RecyclerView list, float x, float y, float dx, float dy) {
        // All events share the same down time, moves follow every 20 ms, and the lift comes at 220
        // ms, 20 ms after the last move.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i moves by i tenths of the offset, so dx = 100 gives x + 10, x + 20, …, x +
            // 100, and the last move already lands where the finger lifts.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            // Idling after each move lets the list and its touch helpers handle the move before
            // the next one comes.
            device.idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        device.idle();
    }

    MainActivity main;

    /** Launches the app with the three songs and two playlists: Morning and evening. */
    void launch() throws Exception {
        // Start.songs gives the ids in title order, so index 0 is Alpha Tone, 1 is Bass Hum and 2
        // is Chime, as the stored lists in the tests show.
        List<Long> songs = Start.songs(device);
        playlist("Morning", songs.get(0));
        // "evening" holds all three songs in reverse, Chime, Bass Hum, Alpha Tone, which the
        // reorder and remove tests start from.
        playlist("evening", songs.get(2), songs.get(1), songs.get(0));
        main = Start.launch(device, songs);
    }

    RecyclerView shown(Activity activity) {
        return Ui.list(activity.findViewById(android.R.id.content));
    }

    /** Opens the playlist from the Playlists section. */
    PlaylistActivity open(String name) {
        Ui.drawer(main, R.id.nav_playlists, device);
        Ui.row(shown(main), name).performClick();
        // Clicking the row starts the playlist screen, and Ui.next gives back that started
        // activity.
        return Ui.next(main, device);
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    @Test
    public void createAPlaylistFromThePlaylistsMenu() throws Exception {
        launch();
        Ui.drawer(main, R.id.nav_playlists, device);
        shadowOf(main).clickMenuItem(R.id.main_action_createnewplaylist);
        answer("Road Trip");
        assertEquals("Playlist \"Road Trip\" was created.", ShadowToast.getTextOfLatestToast());
        assertEquals(list(), stored().get("Road Trip"));
        // Rows read "name | song count". The screen orders names ignoring case, so "evening" comes
        // before "Morning".
        assertEquals(list("evening | 3", "Morning | 1", "Road Trip | 0"), Ui.rows(shown(main)));
        // Creating a playlist goes straight on to the add-songs screen for it, with every song
        // offered and its checkbox visible.
        PlaylistAddSongsActivity add = Ui.next(main, device);
        RecyclerView songs = shown(add);
        assertEquals(list("Alpha Tone | Sine Choir", "Bass Hum | Low Band", "Chime | Sine Choir"), Ui.rows(songs));
        assertTrue(songs.getChildAt(0).findViewById(R.id.listitem_song_chceked).isShown());
        add.onBackPressed();
        assertTrue(add.isFinishing());
    }

    @Test
    public void aNameInUseInAnyCaseIsRefused() throws Exception {
        launch();
        Ui.drawer(main, R.id.nav_playlists, device);
        shadowOf(main).clickMenuItem(R.id.main_action_createnewplaylist);
        // "MORNING" differs from "Morning" only in case and is still refused, so the store keeps
        // its two playlists and no screen is started.
        answer("MORNING");
        assertEquals("Playlist with same name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(list("Morning", "evening"), new ArrayList<>(stored().keySet()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void saveTheQueueAsAPlaylist() throws Exception {
        launch();
        Ui.drawer(main, R.id.nav_playingnow, device);
        shadowOf(main).clickMenuItem(R.id.main_action_playingnow_saveasplaylist);
        answer("Now");
        assertEquals("Playlist \"Now\" was created.", ShadowToast.getTextOfLatestToast());
        // The new playlist keeps the queue's order, Alpha Tone, Bass Hum, Chime.
        assertEquals(list("Alpha Tone", "Bass Hum", "Chime"), stored().get("Now"));
        Ui.drawer(main, R.id.nav_playlists, device);
        assertEquals(list("evening | 3", "Morning | 1", "Now | 3"), Ui.rows(shown(main)));
    }

    @Test
    public void anEmptyQueueIsNotSaved() throws Exception {
        playlist("Morning");
        playlist("evening");
        main = Start.launch(device, new ArrayList<>());
        Ui.drawer(main, R.id.nav_playingnow, device);
        // The last dialog before the click is kept so assertSame can show the click opened no name
        // dialog.
        Dialog before = Ui.dialog();
        shadowOf(main).clickMenuItem(R.id.main_action_playingnow_saveasplaylist);
        assertEquals("Currently no songs are playing!", ShadowToast.getTextOfLatestToast());
        assertSame(before, Ui.dialog());
    }

    @Test
    public void addOneSongFromItsMenuOnlyOnce() throws Exception {
        launch();
        Ui.drawer(main, R.id.nav_songs, device);
        RecyclerView songs = shown(main);
        // The second add of the same song shows no toast, so the count stays at 1, and the
        // playlist still holds Chime only once.
        FavouritesTest.longPress(songs, "Chime", "Add to Playlist", device);
        FavouritesTest.choose("Morning", device);
        assertEquals("Song was added to playlist \"Morning\".", ShadowToast.getTextOfLatestToast());
        assertEquals(list("Alpha Tone", "Chime"), stored().get("Morning"));
        FavouritesTest.longPress(songs, "Chime", "Add to Playlist", device);
        FavouritesTest.choose("Morning", device);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(list("Alpha Tone", "Chime"), stored().get("Morning"));
    }

    @Test
    public void addSeveralSongsFromThePlaylistScreen() throws Exception {
        launch();
        PlaylistActivity playlist = open("Morning");
        shadowOf(playlist).clickMenuItem(R.id.action_playlist_addsongs);
        PlaylistAddSongsActivity add = Ui.next(playlist, device);
        // Only songs not yet in "Morning" are offered, so Alpha Tone is left out.
        assertEquals(list("Bass Hum | Low Band", "Chime | Sine Choir"), Ui.rows(shown(add)));
        Ui.row(shown(add), "Bass Hum").performClick();
        device.idle();
        assertTrue(((CheckBox) Ui.row(shown(add), "Bass Hum").findViewById(R.id.listitem_song_chceked)).isChecked());
        add.onBackPressed();
        device.idle();
        // Backing out with a checked song asks first, and the positive button, "Leave", throws the
        // choice away, so "Morning" keeps only Alpha Tone.
        assertEquals(list("Do you really want to leave? All changes will be discarded.", "Stay", "Leave"),
                Ui.texts(Ui.dialog().getWindow().getDecorView(), new ArrayList<>()));
        ((AlertDialog) Ui.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        device.idle();
        assertTrue(add.isFinishing());
        assertEquals(list("Alpha Tone"), stored().get("Morning"));

        shadowOf(playlist).clickMenuItem(R.id.action_playlist_addsongs);
        add = Ui.next(playlist, device);
        Ui.row(shown(add), "Chime").performClick();
        Ui.row(shown(add), "Bass Hum").performClick();
        // Chime is tapped before Bass Hum, yet the store holds Bass Hum before Chime, so tap order
        // does not set play order here.
        shadowOf(add).clickMenuItem(R.id.action_playlistaddsongs_done);
        assertEquals("2 songs were added to playlist \"Morning\".", ShadowToast.getTextOfLatestToast());
        assertEquals(list("Alpha Tone", "Bass Hum", "Chime"), stored().get("Morning"));
        // The playlist screen reloads only on resume, so it is resumed by hand before its rows and
        // count are checked. These rows read "title | artist | duration".
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(playlist);
        device.idle();
        assertEquals(list("Alpha Tone | Sine Choir | 0:02", "Bass Hum | Low Band | 0:03", "Chime | Sine Choir | 0:02"),
                Ui.rows(shown(playlist)));
        assertEquals("3", ((TextView) playlist.findViewById(R.id.activity_playlist_songscount)).getText());
    }

    @Test
    public void removeSongsByLongPressAndBySwipe() throws Exception {
        launch();
        PlaylistActivity playlist = open("evening");
        TextView count = playlist.findViewById(R.id.activity_playlist_songscount);
        assertEquals("3", count.getText());
        // Each removal through the long-press menu updates the shown rows, the count and the
        // store, leaving "evening" with Alpha Tone alone.
        FavouritesTest.longPress(shown(playlist), "Chime", "Remove from this Playlist", device);
        FavouritesTest.longPress(shown(playlist), "Bass Hum", "Remove from this Playlist", device);
        assertEquals(list("Alpha Tone | Sine Choir | 0:02"), Ui.rows(shown(playlist)));
        assertEquals("1", count.getText());
        assertEquals(list("Alpha Tone"), stored().get("evening"));

        shadowOf(playlist).clickMenuItem(R.id.action_playlist_edit);
        RecyclerView edit = shown(Ui.next(playlist, device));
        View row = Ui.row(edit, "Alpha Tone");
        // The swipe starts a third of the way across the row at its vertical centre and moves
        // right by 0.6 of the row width, with no vertical movement.
        stroke(edit, row.getWidth() / 3f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.6f, 0);
        // The row leaves only after the swipe's animation, so the test waits until the edit list
        // is empty. The playlist screen's count then reads 0 as well.
        assertTrue(device.await(() -> edit.getChildCount() == 0));
        assertEquals("0", count.getText());
        assertEquals(list(), stored().get("evening"));
    }

    @Test
    public void reorderByDraggingTheHandleAndKeepTheOrder() throws Exception {
        launch();
        PlaylistActivity playlist = open("evening");
        shadowOf(playlist).clickMenuItem(R.id.action_playlist_edit);
        PlaylistEditActivity edit = Ui.next(playlist, device);
        shadowOf(edit).clickMenuItem(R.id.action_playlistedit_help);
        assertEquals(list("Help", "To remove items swipe them to side. For reordering use dragging and dropping. "
                + "All changes are automatically saved.", "Close"), Ui.texts(Ui.dialog().getWindow().getDecorView(), new ArrayList<>()));
        Ui.dialog().dismiss();

        RecyclerView rows = shown(edit);
        View row = Ui.row(rows, "Chime"), handle = row.findViewById(R.id.listitem_song_reorder);
        // Chime is the first row, so pressing its handle and dragging down 2.5 row heights drops
        // it below Alpha Tone, giving Bass Hum, Alpha Tone, Chime.
        stroke(rows, handle.getLeft() + handle.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0, row.getHeight() * 2.5f);
        assertEquals(list("Bass Hum | Low Band", "Alpha Tone | Sine Choir", "Chime | Sine Choir"), Ui.rows(rows));
        assertEquals(list("Bass Hum", "Alpha Tone", "Chime"), stored().get("evening"));

        // Ending the process and launching again with an empty queue shows the new order is read
        // back from the store, not held in memory.
        device.endProcess();
        main = Start.launch(device, new ArrayList<>());
        assertEquals(list("Bass Hum | Low Band | 0:03", "Alpha Tone | Sine Choir | 0:02", "Chime | Sine Choir | 0:02"),
                Ui.rows(shown(open("evening"))));
    }

    @Test
    public void renameAndDeleteFromThePlaylistList() throws Exception {
        launch();
        Ui.drawer(main, R.id.nav_playlists, device);
        FavouritesTest.longPress(shown(main), "Morning", "Rename", device);
        answer("Afternoon");
        // After the rename the list is sorted again, so "Afternoon" moves to the top.
        assertEquals(list("Afternoon | 1", "evening | 3"), Ui.rows(shown(main)));
        FavouritesTest.longPress(shown(main), "evening", "Rename", device);
        answer("AFTERNOON");
        assertEquals("Playlist with same name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(list("Afternoon", "evening"), new ArrayList<>(stored().keySet()));
        Ui.row(shown(main), "Afternoon").performClick();
        // The intent for opening "Afternoon" is taken before the delete so the same screen can be
        // built again for a playlist that is gone.
        Intent opened = shadowOf(main).getNextStartedActivity();
        FavouritesTest.longPress(shown(main), "Afternoon", "Delete", device);
        assertEquals(list("evening | 3"), Ui.rows(shown(main)));
        assertEquals(list("evening"), new ArrayList<>(stored().keySet()));
        // the deleted playlist's screen, opened again, closes
        assertTrue(Robolectric.buildActivity(PlaylistActivity.class, opened).create().get().isFinishing());
    }
}
