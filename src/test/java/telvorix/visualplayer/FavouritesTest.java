/*
 * Drives the app through Robolectric to check that favourites added or removed from the song
 * list's long-press menu, the player's toolbar heart and the album menu reach both the in-memory
 * list and the favourite_songs table, and survive a process restart. longPress opens a row's menu
 * and hands the item to choose. titles first waits until stored() and App.getFavorites() agree, so
 * its assertions never race the background write. Nearly every UI action is followed by
 * device.idle() so that queued work runs before the next check.
 */
package telvorix.visualplayer;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import telvorix.visualplayer.activities.AlbumActivity;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * A fresh Device rule is built for each test and supplies the idle, await and endProcess calls
     * used throughout.
     */
    @Rule
    public final Device device = new Device();

    /** Long-presses the row that shows the text and picks the item of the menu that comes up. */
    static void longPress(RecyclerView list, String row, String item, Device device) {
        Ui.row(list, row).performLongClick();
        // Running queued work here lets the long press post its menu dialog before choose looks
        // for it.
        device.idle();
        choose(item, device);
    }

    /** Clicks the item of the list dialog shown last, as a user taps it. */
    static void choose(String item, Device device) {
        // Only children already laid out are scanned, and i serves as both child index and adapter
        // position, which agree only while the list is not scrolled.
        ListView items = ((AlertDialog) Ui.dialog()).getListView();
        for (int i = 0; i < items.getChildCount(); i++)
            if (((TextView) items.getChildAt(i)).getText().toString().equals(item)) {
                // Going through performItemClick fires the dialog's own click listener, as a real
                // tap does.
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                device.idle();
                return;
            }
        // Reached only when no child's text equals the item exactly.
        throw new AssertionError("no item " + item);
    }

    /** The titles stored in favourite_songs, in title order. */
    static List<String> stored() {
        List<String> titles = new ArrayList<>();
        // Ordering by song_name gives a stable order, so the result can be compared with the
        // in-memory list, which must be in title order too; try-with-resources closes the cursor
        // on every path.
        try (Cursor c = App.getDatabase().getReadableDatabase()
                .rawQuery("SELECT song_name FROM favourite_songs ORDER BY song_name", null)) {
            while (c.moveToNext())
                titles.add(c.getString(0));
        }
        return titles;
    }

    /** Waits until the favourites are stored as shown, and returns the rows of the list. */
    static List<String> titles(RecyclerView list, Device device) {
        // Polls until table and memory hold the same titles in the same order; for example, right
        // after Bass Hum is removed the table may still read [Bass Hum, Chime] while memory reads
        // [Chime], so the wait goes on.
        device.await(() -> {
            List<String> shown = new ArrayList<>();
            for (Song song : App.getFavorites())
                shown.add(song.title);
            return stored().equals(shown);
        });
        // Lets the RecyclerView rebind to the settled data before its rows are read.
        device.idle();
        List<String> titles = new ArrayList<>();
        for (String row : Ui.rows(list))
            titles.add(row.split(" \\| ")[0]);
        return titles;
    }

    /**
     * Compares the resource the favourite action's icon was built from with the filled-heart
     * drawable.
     */
    static boolean heartFilled(Toolbar bar) {
        return shadowOf(bar.getMenu().findItem(R.id.player_action_favourite).getIcon()).getCreatedFromResId()
                == R.drawable.ic_favorite_white_24dp;
    }

    @Test
    public void addAndRemoveFavouritesFromTheSongMenuThePlayerAndTheAlbumAndKeepThem() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        Ui.drawer(main, R.id.nav_songs, device);
        RecyclerView songs = Ui.list(main.findViewById(R.id.main_content));
        longPress(songs, "Chime", "Add to Favourites", device);
        longPress(songs, "Bass Hum", "Add to Favourites", device);
        Ui.drawer(main, R.id.nav_favourites, device);
        RecyclerView favourites = Ui.list(main.findViewById(R.id.main_content));
        // Chime was added before Bass Hum, yet Bass Hum comes first, matching title order.
        assertEquals(Arrays.asList("Bass Hum", "Chime"), titles(favourites, device));
        longPress(favourites, "Bass Hum", "Remove from Favourites", device);
        assertEquals(Arrays.asList("Chime"), titles(favourites, device));

        // The player's heart shows and toggles the playing song's state; the list follows.
        Ui.row(favourites, "Chime").performClick();
        device.idle();
        Toolbar bar = Ui.next(main, device).findViewById(R.id.player_toolbar);
        assertTrue(heartFilled(bar));
        // Toggling the heart on the playing song removes it; titles then waits until the removal
        // reaches the table.
        bar.findViewById(R.id.player_action_favourite).performClick();
        assertFalse(heartFilled(bar));
        assertEquals(Arrays.asList(), titles(favourites, device));
        bar.findViewById(R.id.player_action_favourite).performClick();
        assertTrue(heartFilled(bar));
        assertEquals(Arrays.asList("Chime"), titles(favourites, device));

        // The album menu adds the album's songs and counts only the new ones.
        Ui.drawer(main, R.id.nav_albums, device);
        Ui.row(Ui.list(main.findViewById(R.id.main_content)), "First Light").performClick();
        // Only one song of First Light is new, since Chime is already a favourite, so the toast
        // counts 1.
        shadowOf(Ui.<AlbumActivity>next(main, device)).clickMenuItem(R.id.album_add_to_favourites);
        assertEquals("Added 1 song to Favourites.", ShadowToast.getTextOfLatestToast());
        // An album screen whose album is gone adds nothing.
        AlbumActivity gone = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("telvorix.visualplayer.KEY_ALBUM_ID", 999L)).setup().get();
        // With no album for that id the click must add nothing; the list check below shows the
        // favourites unchanged.
        shadowOf(gone).clickMenuItem(R.id.album_add_to_favourites);
        Ui.drawer(main, R.id.nav_favourites, device);
        List<String> both = Arrays.asList("Alpha Tone", "Chime");
        assertEquals(both, titles(Ui.list(main.findViewById(R.id.main_content)), device));

        device.endProcess();
        // Relaunching with an empty list instead of Start.songs shows the favourites come back
        // from storage after the process ended.
        main = Start.launch(device, new ArrayList<>());
        Ui.drawer(main, R.id.nav_favourites, device);
        assertEquals(both, titles(Ui.list(main.findViewById(R.id.main_content)), device));
    }

    @Test
    public void songDetailsFromTheSongMenu() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        Ui.drawer(main, R.id.nav_songs, device);
        // The genres are linked to the songs in the background after the start.
        device.await(() -> !App.getSongs().get(2).playlists.isEmpty());
        longPress(Ui.list(main.findViewById(R.id.main_content)), "Chime", "Details", device);
        // The expected date is formatted from the file's own lastModified with the same pattern,
        // so the row matches whenever the file was written.
        File file = new File(device.app().getExternalFilesDir("Music"), "c.wav");
        // Texts come in view order, so labels and values alternate and the Cancel button comes
        // last.
        assertEquals(Arrays.asList("Chime", "Artist", "Sine Choir", "Album", "First Light", "Duration", "0:02",
                "Track number", "2", "Genres", "Ambient", "Type", "audio/x-wav", "Size", "88.24 kB",
                "Date modified", new SimpleDateFormat("dd. MM. yyyy").format(new Date(file.lastModified())), "Cancel"),
                Ui.texts(Ui.dialog().getWindow().getDecorView(), new ArrayList<>()));
    }
}
