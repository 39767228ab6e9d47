/*
 * Drives the player screen end to end under Robolectric with native graphics, so visualizers
 * really paint into bitmaps. launch opens the Songs list, open builds the PlayerActivity from the
 * intent that a tapped row started, and precomputed sets the song to repeat, precomputes it and
 * reopens it, so that the surface reads heights from a WaveformAnalyzer. Gestures are made from
 * raw touch events while idle moves the main looper's clock forward. settle draws a visualizer
 * off-screen and differ counts pixels, so drawing can be compared. The fields ids, main and player
 * carry state from one helper to the next within a test.
 */
package telvorix.visualplayer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvorix.visualplayer.activities.EqualizerActivity;
import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.analysis.VisualizationDataLoader;
import telvorix.visualplayer.analysis.WaveformAnalyzer;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.settings.Visualizer;
import telvorix.visualplayer.settings.VisualizerFactory;
import telvorix.visualplayer.views.VisualizerSurfaceView;
import telvorix.visualplayer.videomaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvorix.visualplayer.Ui.message;

/** The player screen: visualizers, their settings, backgrounds, fullscreen, hints, equalizer (J34-J41, J49-J51). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenTest {

    /**
     * Prefix of the app-wide preference keys; per-visualizer keys are instead prefixed by the
     * visualizer's name and an underscore.
     */
    private static final String KEY = "telvorix.visualplayer.KEY_";

    /**
     * The tests call endProcess on it and then launch again to check what is kept for the next
     * launch.
     */
    @Rule
    public final Device device = new Device();

    /**
     * Filled once per test by launch, or earlier by a test that must change the library before
     * launching, and reused on relaunch so the same songs come back.
     */
    private List<Long> ids;
    /**
     * The latest main screen; open reads the intent started from it.
     */
    private MainActivity main;
    /**
     * Replaced by every open, so recreate always acts on the most recently opened player screen.
     */
    private ActivityController<PlayerActivity> player;

    @Test
    public void liveVisualizerDrawsTheHeightsAtThePlaybackPosition() throws Exception {
        ids = Start.songs(device);
        ContentValues ogg = new ContentValues();
        ogg.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        // Marks the third song as Ogg in the media store before the app starts, so the library is
        // read with that type.
        device.app().getContentResolver().update(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(2)), ogg, null, null);
        launch();
        PlayerActivity chime = open("Chime");
        // Unlike in precomputed, the controls show here without the loop menu item having been
        // used, and the warning inside them is clickable.
        assertTrue(chime.findViewById(R.id.player_precomputer_controls).isShown());
        chime.findViewById(R.id.player_precomputer_controls_warning).performClick();
        MainActivity help = Ui.next(chime, device);
        assertEquals("Help", ((Toolbar) help.findViewById(R.id.main_toolbar)).getTitle().toString());

        PlayerActivity p = precomputed("Alpha Tone");
        assertFalse(p.findViewById(R.id.player_precomputer_controls).isShown());
        // Read by reflection, because the heights the surface draws from are not reachable
        // otherwise.
        WaveformAnalyzer data = (WaveformAnalyzer) field(surface(p), "audioSource");
        // Both positions lie in the same 2000 ms loop of the song: 1300 ms while the tone plays,
        // 1850 ms in its silent tail.
        byte[] tone = data.getHeights(frameAt(p, 1300)), end = data.getHeights(frameAt(p, 1850));
        // 440 Hz lies in bar 19 (PrecomputeTest); the song's last half second of frames is at the floor.
        assertTrue(tone[19] > -100);
        // The floor value, so a quiet frame still has defined heights rather than none.
        assertEquals(-127, end[19]);
        for (Visualizer v : VisualizerFactory.createAll(p)) {
            // Passing null counts painted pixels; the quiet frame must still paint something, only
            // less than the loud one.
            int loud = differ(settle(v, tone), null), quiet = differ(settle(v, end), null);
            assertTrue(v.getName() + " " + loud + " " + quiet, loud > quiet && quiet > 0);
        }
    }

    @Test
    public void swipeOrFlingMovesToTheNeighbouringVisualizerAndTheIndexIsKept() throws Exception {
        launch();
        PlayerActivity p = precomputed("Alpha Tone");
        View space = p.findViewById(R.id.player_visualizerspace);
        // A fresh install starts at index 0, and the swipe hint is shown until the first swipe.
        assertEquals(0, surface(p).getVisualizerIndex());
        assertTrue(p.findViewById(R.id.player_tutorial).isShown());
        // From x 300 in four 10 ms steps to 200, 100, 0 and -100: long enough to count as a swipe
        // even though it is slow.
        drag(space, -400, 4); // a swipe to the left over two thirds of the width
        assertEquals("Circle", surface(p).visualizer.getName());
        assertEquals(1, App.preferences.getInt(KEY + "VISUALIZER_INDEX", -1));
        assertFalse(p.findViewById(R.id.player_tutorial).isShown());
        assertTrue(App.preferences.getBoolean(KEY + "TUTORIAL_VIZSWIPE_SHOWN", false));
        // One 10 ms step of 40 px is fast enough to count as a fling; to the right it goes to the
        // previous visualizer, so index 1 goes to 0.
        drag(space, 40, 1); // a fling to the right
        assertEquals("SmoothCircle", surface(p).visualizer.getName());
        // From index 0 a fling right wraps round to the last visualizer, index 5.
        drag(space, 40, 1);
        assertEquals("ArcBars", surface(p).visualizer.getName());
        // Ten 10 ms steps of 2 px: neither far enough for a swipe nor fast enough for a fling, so
        // the index stays and the offset eases back to 0.
        drag(space, -20, 10); // slow and short: snaps back
        assertEquals(5, surface(p).getVisualizerIndex());
        assertEquals(0, surface(p).swipeOffset, 0);

        device.endProcess();
        launch();
        // A different song after a new process still shows ArcBars, so the index comes from
        // preferences and is not kept per song.
        assertEquals("ArcBars", surface(open("Bass Hum")).visualizer.getName());
    }

    @Test
    public void settingsOfEachVisualizerAreStoredUsedAndReset() throws Exception {
        launch();
        PlayerActivity p = precomputed("Alpha Tone");
        // Frame 30 of the precomputed heights, drawn the same way for every visualizer in the
        // loop.
        byte[] tone = ((WaveformAnalyzer) field(surface(p), "audioSource")).getHeights(30);
        // One expected layout per visualizer index; i matches the index because each pass ends
        // with a fling to the left.
        String[] layouts = {"SS|BBBB|BXS|SSSB", "SS|BBBB|BXS|SSSB", "SS|SS|X|BX|BB|BXS|SSSB",
                "S|SS|BX|B|SSB", "S|SS|BX|B|SSB", "S|SS|BX|B|SSB"};
        for (int i = 0; i < 6; i++) {
            Visualizer v = surface(p).visualizer;
            // The first two visualizers keep their colour under KEY_COL_0 and set it with "Set
            // Main Color"; the others use KEY_FILL_COLOR and "Set Fill Color".
            String name = v.getName() + "_", colour = name + (i < 2 ? "KEY_COL_0" : "KEY_FILL_COLOR");
            Bitmap defaults = settle(v, tone);
            // Alternates long-press and menu, and the reopening below uses the other way, so both
            // routes are covered for each visualizer.
            AlertDialog dialog = settings(p, i % 2 == 0);
            ViewGroup settings = dialog.findViewById(R.id.dialog_vizsettings_container);
            assertEquals(layouts[i], layout(settings));
            ((SeekBar) child(settings, SeekBar.class, null)).setProgress(500);
            child(settings, Button.class, i < 2 ? "Set Main Color" : "Set Fill Color").performClick();
            // Hue 120 at full saturation and brightness is pure green, which Color.GREEN matches
            // exactly.
            pickColour(120);
            done(dialog);
            assertEquals(5f, App.preferences.getFloat(name + "KEY_SENSITIVITY", 0), 0);
            assertEquals(Color.GREEN, App.preferences.getInt(colour, 0));
            assertTrue(name, differ(settle(v, tone), defaults) > 1000);

            // Reopening must show the stored sensitivity again, not the default.
            settings = settings(p, i % 2 != 0).findViewById(R.id.dialog_vizsettings_container);
            assertEquals(500, ((SeekBar) child(settings, SeekBar.class, null)).getProgress());
            // The preferences are checked straight after the click, without Done, so the reset is
            // stored at once.
            child(settings, Button.class, "Back To Defaults").performClick();
            assertEquals(1f, App.preferences.getFloat(name + "KEY_SENSITIVITY", 0), 0);
            assertNotEquals(Color.GREEN, App.preferences.getInt(colour, 0));
            // the same picture but for a few edge pixels, as the easing settles from the other side
            assertTrue(name, differ(settle(v, tone), defaults) < 100);
            // A one-step fling left moves on to the next visualizer for the next pass.
            drag(p.findViewById(R.id.player_visualizerspace), -40, 1);
        }
    }

    @Test
    public void customLogoIsCroppedOvalStoredAndDrawnInTheCentre() throws Exception {
        launch();
        PlayerActivity p = precomputed("Alpha Tone");
        byte[] tone = ((WaveformAnalyzer) field(surface(p), "audioSource")).getHeights(30);
        // A 300x200 image, so the crop has to make it square.
        Uri red = image("logo.png", Color.RED, 300, 200);
        for (String name : new String[]{"SmoothCircle", "Circle", "RadialBars"}) {
            Visualizer v = surface(p).visualizer;
            assertEquals(name, v.getName());
            // Pixel (300, 387) is the centre of the 600x775 frame settle draws; without a logo it
            // is not red.
            assertNotEquals(Color.RED, settle(v, tone).getPixel(300, 387));
            AlertDialog dialog = settings(p, false);
            ViewGroup settings = dialog.findViewById(R.id.dialog_vizsettings_container);
            child(settings, Button.class, "Pick Custom Logo").performClick();
            pick(p, red);
            // The cropped logo is stored per visualizer under its name in the app's files
            // directory.
            Bitmap logo = BitmapFactory.decodeFile(new File(p.getFilesDir(), name + "_customlogo.png").getPath());
            assertEquals(logo.getWidth(), logo.getHeight());
            // A transparent corner pixel shows the square was cut to an oval.
            assertEquals(0, Color.alpha(logo.getPixel(1, 1)));
            assertEquals(Color.RED, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
            // Picking a logo turns its check box on without the user ticking it.
            assertTrue(((CheckBox) child(settings, CheckBox.class, "Show Custom Logo")).isChecked());
            done(dialog);
            assertTrue(App.preferences.getBoolean(name + "_KEY_USE_CUSTOM_LOGO", false));
            assertEquals(Color.RED, settle(v, tone).getPixel(300, 387));
            // SmoothCircle, Circle and RadialBars are indexes 0 to 2, so a fling left reaches the
            // next name in the array.
            drag(p.findViewById(R.id.player_visualizerspace), -40, 1);
        }
    }

    @Test
    public void solidBackgroundColourFromThePicker() throws Exception {
        launch();
        PlayerActivity p = open("Alpha Tone");
        // Entry 0 of the background list is a solid colour and opens the colour picker.
        background(p, 0);
        assertEquals("Choose Color:", title());
        // Hue 240 at full saturation and brightness is pure blue.
        pickColour(240);
        assertEquals(Color.BLUE, ((ColorDrawable) p.findViewById(R.id.player_background).getBackground()).getColor());
        // Type 0 marks a solid colour; the image entries store 1, and the value stays -1 while
        // nothing is set.
        assertEquals(0, App.preferences.getInt(KEY + "VIZBG_TYPE", -1));
        assertEquals(Color.BLUE, App.preferences.getInt(KEY + "VIZBG_COLOR", 0));
    }

    @Test
    public void backgroundImageIsCroppedToTheScreenForEachOrientation() throws Exception {
        launch();
        PlayerActivity p = open("Alpha Tone");
        // Must come before choosing an image entry; without it the screen only shows a toast.
        pickerApp();
        Point screen = new Point();
        p.getWindowManager().getDefaultDisplay().getSize(screen);
        background(p, 1);
        pick(p, image("red.jpg", Color.RED, 500, 500));
        assertEquals(1, App.preferences.getInt(KEY + "VIZBG_TYPE", -1));
        // The portrait image is saved at the screen size and a native-resolution copy with the
        // source height of 500 and the screen's aspect: for a 480x800 screen, 500 * 480 / 800 =
        // 300, giving 300x500.
        assertSize(screen.x, screen.y, "vizbg.jpg");
        assertSize(500 * screen.x / screen.y, 500, "nativeres_vizbg.jpg");
        assertTrue(Color.red(shown(p)) > 200);
        background(p, 2);
        pick(p, image("blue.jpg", Color.BLUE, 500, 500));
        // The landscape files swap the axes, and the portrait file written before is left
        // untouched.
        assertSize(screen.y, screen.x, "vizbg_land.jpg");
        assertSize(500, 500 * screen.x / screen.y, "nativeres_vizbg_land.jpg");
        assertSize(screen.x, screen.y, "vizbg.jpg");

        // Recreating in landscape must now show the blue landscape image rather than the red
        // portrait one.
        RuntimeEnvironment.setQualifiers("+land");
        p = player.recreate().get();
        assertTrue(Color.blue(shown(p)) > 200);
    }

    @Test
    public void withoutAPickerAppOrWhenThePickIsCancelledTheBackgroundStays() throws Exception {
        launch();
        PlayerActivity p = open("Alpha Tone");
        background(p, 1);
        assertEquals("You don't have an app for choosing images installed.", ShadowToast.getTextOfLatestToast());
        // Without a picker app nothing is started, so the image manager never opens.
        assertNull(shadowOf(p).getNextStartedActivity());
        pickerApp();
        background(p, 2);
        ImageManagerActivity manager = Ui.next(p, device);
        // Cancelling the chooser must leave no background type and no landscape file behind.
        shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("Couldn't load new background.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, App.preferences.getInt(KEY + "VIZBG_TYPE", -1));
        assertFalse(new File(p.getFilesDir(), "vizbg_land.jpg").exists());
    }

    @Test
    public void fullscreenByMenuOrDoubleTapSurvivesRecreationAndBackLeavesIt() throws Exception {
        launch();
        PlayerActivity p = open("Alpha Tone");
        shadowOf(p).clickMenuItem(R.id.player_action_fullscreen);
        assertFullscreen(p, true);
        // Back first leaves fullscreen and does not close the screen.
        p.onBackPressed();
        assertFullscreen(p, false);
        assertFalse(p.isFinishing());
        View space = p.findViewById(R.id.player_visualizerspace);
        tap(space);
        idle(400);
        tap(space); // two taps 400 ms apart are no double tap
        assertFullscreen(p, false);
        // The third tap follows the second without the clock moving, so these two form a double
        // tap.
        tap(space);
        assertFullscreen(p, true);
        // Kept from the screen about to be destroyed, to check it stops updating.
        SeekBar before = p.findViewById(R.id.playercontrols_seekbar);
        p = player.recreate().get();
        assertFullscreen(p, true);
        // the destroyed screen's player controls stop following the playback
        int progress = before.getProgress();
        idle(500);
        assertEquals(progress, before.getProgress());
        // Half a second later only the new screen's seek bar has moved on.
        assertTrue(((SeekBar) p.findViewById(R.id.playercontrols_seekbar)).getProgress() > progress);
        p.onBackPressed();
        assertFullscreen(p, false);
        // With fullscreen already off, back finishes the screen.
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    public void helpShowsTheThreeTipsAndEachHintShowsUntilItsFlagIsStored() throws Exception {
        launch();
        PlayerActivity p = open("Bass Hum");
        shadowOf(p).clickMenuItem(R.id.player_action_help);
        assertEquals("Help", title());
        // The help dialog joins the three tips with blank lines; this song was never precomputed,
        // so help does not depend on that.
        assertEquals(p.getString(R.string.tutorial_swipe) + "\n\n" + p.getString(R.string.tutorial_fullscreen)
                + "\n\n" + p.getString(R.string.tutorial_longclick), message());

        p = precomputed("Alpha Tone");
        assertEquals(p.getString(R.string.tutorial_swipe), hint(p));
        // Leaving and reopening shows the swipe hint again, since no swipe has stored its flag
        // yet.
        p = reopen(p, "Alpha Tone");
        assertEquals(p.getString(R.string.tutorial_swipe), hint(p));
        drag(p.findViewById(R.id.player_visualizerspace), 40, 1);
        assertNull(hint(p));
        p = reopen(p, "Alpha Tone");
        // Once the swipe flag is stored, the fullscreen hint is next.
        assertEquals(p.getString(R.string.tutorial_fullscreen), hint(p));
        tap(p.findViewById(R.id.player_visualizerspace));
        tap(p.findViewById(R.id.player_visualizerspace));
        assertNull(hint(p));
        assertTrue(App.preferences.getBoolean(KEY + "TUTORIAL_FULLSCREEN_SHOWN", false));
        p.onBackPressed();
        // Back only leaves fullscreen here; reopening then shows no hint at all.
        assertNull(hint(reopen(p, "Alpha Tone")));
    }

    @Test
    public void equalizerSwitchBandsAndPresetsAreKeptForTheNextLaunch() throws Exception {
        launch();
        EqualizerActivity eq = equalizer();
        assertEquals(Arrays.asList("60", "230", "910", "3600", "14k"),
                Ui.texts(eq.findViewById(R.id.equalizer_bars_container), new ArrayList<>()));
        assertTrue(eq.findViewById(R.id.activity_equalizer_disabled_info).isShown());
        eq.findViewById(R.id.toolbar_switch).performClick();
        assertTrue(App.preferences.getBoolean(KEY + "EQUALIZER_ENABLED", false));
        assertFalse(eq.findViewById(R.id.activity_equalizer_disabled_info).isShown());
        assertFalse(eq.findViewById(R.id.activity_equalizer_not_supported_info).isShown());
        for (int band = 0; band < 5; band++) {
            // Only ACTION_DOWN is sent; the level is set and stored on touch, without a move or
            // lift.
            SeekBar slider = slider(eq, band); // touched a quarter below its top: +7.5 dB
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, slider.getHeight() / 4f, 0));
            // Band levels are in millibels, so +7.5 dB reads as 750.
            assertEquals(750, App.playerService.equalizer.getBandLevel((short) band));
            assertEquals(750, App.preferences.getInt(KEY + "EQUALIZER_BAND_" + band, 0));
        }

        child(eq.findViewById(android.R.id.content), Button.class, "Presets").performClick();
        assertEquals("Select Preset:", title());
        shadowOf(((AlertDialog) Ui.dialog()).getListView()).performItemClick(1); // Rock
        // The asserted pairs fit level = (progress - 50) * 30 mB: 66 gives 480, 60 gives 300, 46
        // gives -120, and 75 gives the 750 above.
        assertEquals(Arrays.asList(66, 60, 46, 60, 66), progress(eq));
        // The sliders write their 1 % steps back: -100 mB shows as 46 % and is kept as -120.
        assertEquals(-120, App.preferences.getInt(KEY + "EQUALIZER_BAND_2", 0));

        device.endProcess();
        launch();
        eq = equalizer();
        assertTrue(((SwitchCompat) eq.findViewById(R.id.toolbar_switch)).isChecked());
        assertEquals(Arrays.asList(66, 60, 46, 60, 66), progress(eq));
        // After a new process the enabled equalizer gets the stored level of band 4 back into the
        // service.
        assertEquals(480, App.playerService.equalizer.getBandLevel((short) 4));
        eq.findViewById(R.id.toolbar_switch).performClick();
        assertFalse(App.preferences.getBoolean(KEY + "EQUALIZER_ENABLED", true));
        assertTrue(eq.findViewById(R.id.activity_equalizer_disabled_info).isShown());
        // Disabled, the service's level for band 4 no longer matches the stored one, while the
        // stored 480 is not overwritten.
        assertEquals(300, App.playerService.equalizer.getBandLevel((short) 4));
        assertEquals(480, App.preferences.getInt(KEY + "EQUALIZER_BAND_4", 0));
    }

    // The app's screens

    private void launch() throws Exception {
        // Only the first launch of a test creates the songs; later launches reuse them.
        if (ids == null)
            ids = Start.songs(device);
        main = Start.launch(device, ids);
        // open looks for song rows, so the Songs page must be showing.
        Ui.drawer(main, R.id.nav_songs, device);
    }

    /** Taps the song in the Songs list; the player screen comes up. */
    private PlayerActivity open(String title) {
        Ui.row(Ui.list(main.findViewById(R.id.main_content)), title).performClick();
        // The tapped row only records the intent; the player screen is built from it here and
        // taken through its lifecycle up to resumed.
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        device.idle();
        return player.get();
    }

    private PlayerActivity reopen(PlayerActivity p, String title) {
        p.onBackPressed();
        PlayerActivity next = open(title);
        // Waits until the new surface's status is 1, so callers act on a screen that has reached
        // that state.
        assertTrue(device.await(() -> surface(next).getStatus() == 1));
        return next;
    }

    /** Opens the song, sets it to repeat, precomputes it and opens it again once that is done. */
    private PlayerActivity precomputed(String title) {
        PlayerActivity p = open(title);
        // Repeat must be on before the precompute controls appear for this song.
        shadowOf(p).clickMenuItem(R.id.player_action_loop);
        assertTrue(p.findViewById(R.id.player_precomputer_controls).isShown());
        assertFalse(p.findViewById(R.id.player_precomputer_controls_warning).isShown());
        p.findViewById(R.id.player_precomputer_controls_precompute).performClick();
        NotificationManager notifications = (NotificationManager) device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the loader is no longer initialized and the notification with that id has
        // gone, so precomputing has ended before the song is reopened.
        assertTrue(device.await(() -> !VisualizationDataLoader.isInitialized()
                && shadowOf(notifications).getNotification(1924701) == null));
        device.idle();
        return reopen(p, title);
    }

    private EqualizerActivity equalizer() {
        PlayerActivity p = open("Alpha Tone");
        shadowOf(p).clickMenuItem(R.id.player_action_equalizer);
        return Ui.next(p, device);
    }

    private static SeekBar slider(EqualizerActivity eq, int band) {
        // Each band's container holds its SeekBar as first child.
        return (SeekBar) ((ViewGroup) ((ViewGroup) eq.findViewById(R.id.equalizer_bars_container)).getChildAt(band)).getChildAt(0);
    }

    private static List<Integer> progress(EqualizerActivity eq) {
        List<Integer> progress = new ArrayList<>();
        for (int band = 0; band < 5; band++)
            progress.add(slider(eq, band).getProgress());
        return progress;
    }

    private static VisualizerSurfaceView surface(PlayerActivity p) {
        return p.findViewById(R.id.player_visualizersurface);
    }

    /**
     * Lets the song play on to about the position, then pauses and resumes it: the surface shows the
     * frame 300 ms ahead of the sound at 60 frames a second. Returns that frame.
     */
    private int frameAt(PlayerActivity p, int ms) throws Exception {
        // Advances by the distance to the position within a 2000 ms loop: at 1700 ms, for 1300 ms
        // that is floorMod(-400, 2000) = 1600 ms.
        idle(Math.floorMod(ms - App.playerService.getCurrentPosition(), 2000));
        p.findViewById(R.id.playercontrols_play).performClick();
        int position = App.playerService.getCurrentPosition();
        p.findViewById(R.id.playercontrols_play).performClick();
        // Pausing and resuming fixes the frame index: at 1300 ms it is round(1000 * 60 / 1000) =
        // 60.
        assertEquals(Math.round((position - 300) * 60 / 1000f), field(surface(p), "frameIndex"));
        return (int) field(surface(p), "frameIndex");
    }

    private static String hint(PlayerActivity p) {
        TextView hint = p.findViewById(R.id.player_tutorial);
        // null means no hint is shown, so asserts can tell a hidden hint from a changed one.
        return hint.isShown() ? hint.getText().toString() : null;
    }

    private static void assertFullscreen(PlayerActivity p, boolean on) {
        for (int id : new int[]{R.id.player_icon_controls, R.id.player_playback_controls, R.id.player_visualizerspace_margin})
            assertEquals(on ? View.GONE : View.VISIBLE, p.findViewById(id).getVisibility());
        // Fullscreen must hide the controls, set the window flag and hide the navigation bar; all
        // three are checked so no one of them can be left out.
        assertEquals(on, (p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(on, (p.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    // Gestures on the visualizer area

    private static void touch(View view, int action, float x) {
        // The down time is 0 and y is always 300, so only x and the event time vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 300, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 300);
        touch(view, MotionEvent.ACTION_UP, 300);
        // Runs what the taps posted without moving the clock, so two calls in a row count as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags from the middle by dx in steps 10 ms apart, lets go and lets the visualizer settle. */
    private static void drag(View view, int dx, int steps) {
        touch(view, MotionEvent.ACTION_DOWN, 300);
        for (int i = 1; i <= steps; i++) {
            idle(10);
            // Integer steps: dx -400 over 4 steps gives x 200, 100, 0 and -100.
            touch(view, MotionEvent.ACTION_MOVE, 300 + dx * i / steps);
        }
        touch(view, MotionEvent.ACTION_UP, 300 + dx);
        // A full second lets the swipe's easing finish before the caller reads the index.
        idle(1000);
    }

    /** Opens the visualizer settings by a long-press on the visualizer or by the menu item. */
    private AlertDialog settings(PlayerActivity p, boolean longPress) {
        if (longPress) {
            View space = p.findViewById(R.id.player_visualizerspace);
            touch(space, MotionEvent.ACTION_DOWN, 300);
            // Holding for a second without moving makes it a long-press.
            idle(1000);
            touch(space, MotionEvent.ACTION_UP, 300);
        } else {
            shadowOf(p).clickMenuItem(R.id.player_action_customize);
        }
        assertEquals("Visualizer Settings", title());
        return (AlertDialog) Ui.dialog();
    }

    /** The dialog's entries: S a slider, X a check box, B a button, | a gap. */
    private static String layout(ViewGroup settings) {
        StringBuilder layout = new StringBuilder();
        for (int i = 0; i < settings.getChildCount(); i++) {
            View v = settings.getChildAt(i);
            // CheckBox is tested before Button because it is a Button subclass; plain labels add
            // nothing, and any other view counts as a gap.
            layout.append(v instanceof SeekBar ? "S" : v instanceof CheckBox ? "X" : v instanceof Button ? "B"
                    : v instanceof TextView ? "" : "|");
        }
        return layout.toString();
    }

    /** The first view of the class under the group, with the text if one is given. */
    private static View child(View group, Class<?> cls, String text) {
        // Searches depth first, the group itself before its children; with a text given, cls must
        // be a TextView type for the cast to hold.
        if (cls.isInstance(group) && (text == null || ((TextView) group).getText().toString().equals(text)))
            return group;
        for (int i = 0; group instanceof ViewGroup && i < ((ViewGroup) group).getChildCount(); i++) {
            View found = child(((ViewGroup) group).getChildAt(i), cls, text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void done(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, so the dialog's effects are stored before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the colour picker to the hue at full saturation and brightness and taps Done. */
    private static void pickColour(int hue) {
        assertEquals("Choose Color:", title());
        ((SeekBar) Ui.dialog().findViewById(R.id.dialog_hsvpicker_hue)).setProgress(hue);
        ((SeekBar) Ui.dialog().findViewById(R.id.dialog_hsvpicker_saturation)).setProgress(100);
        ((SeekBar) Ui.dialog().findViewById(R.id.dialog_hsvpicker_value)).setProgress(100);
        done((AlertDialog) Ui.dialog());
    }

    private static String title() {
        return ((TextView) Ui.dialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    // Backgrounds and images

    /** "Set Background" and one of its entries. */
    private static void background(PlayerActivity p, int entry) {
        shadowOf(p).clickMenuItem(R.id.player_action_setbackground);
        assertEquals("Set Background:", title());
        // Entry 0 is the solid colour, entry 1 the portrait image, entry 2 the landscape image.
        shadowOf(((AlertDialog) Ui.dialog()).getListView()).performItemClick(entry);
    }

    /** An app that offers images is installed. */
    private void pickerApp() {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        // Makes an image GET_CONTENT request resolve, so the app finds something to pick with.
        shadowOf(device.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
    }

    /** Writes an image of one colour and returns its URI. */
    private Uri image(String name, int colour, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(device.app().getExternalFilesDir("Pictures"), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The name's extension picks the format; PNG ignores the quality value.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /** Plays the picker app and lets the cropper crop what the ImageManagerActivity asks for. */
    private void pick(Activity from, Uri image) {
        ImageManagerActivity manager = Ui.next(from, device);
        Intent chooser = shadowOf(manager).getNextStartedActivity();
        // The manager asks a chooser, which wraps the GET_CONTENT request as its extra intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(manager).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // A picked image makes the manager start the cropper next.
        Intent crop = shadowOf(manager).getNextStartedActivity();
        // Runs the cropper for real, so its result carries the cropped image back.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(manager).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The manager finishes once the crop result is in.
        assertTrue(manager.isFinishing());
        device.idle();
    }

    private void assertSize(int width, int height, String name) {
        Bitmap bitmap = BitmapFactory.decodeFile(new File(device.app().getFilesDir(), name).getPath());
        // Compared as "WxH" strings so a failure shows both sizes at once.
        assertEquals(name, width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** The centre pixel of the background image once it is shown. */
    private int shown(PlayerActivity p) {
        ImageView background = p.findViewById(R.id.player_background);
        // The image loads asynchronously; until then the view holds no BitmapDrawable.
        assertTrue(device.await(() -> background.getDrawable() instanceof BitmapDrawable));
        Bitmap bitmap = ((BitmapDrawable) background.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    // Drawing

    /** Draws the heights 60 times, so that the visualizer's easing has settled, and returns the last frame. */
    private static Bitmap settle(Visualizer v, byte[] heights) {
        // A portrait 600x775 frame, cleared before every draw so only the last draw is left.
        Bitmap frame = Bitmap.createBitmap(600, 775, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            frame.eraseColor(Color.TRANSPARENT);
            v.drawBytes(0, 0, 600, 775, new Canvas(frame), heights);
        }
        return frame;
    }

    /** The number of pixels that differ between the frames, or that are painted when b is null. */
    private static int differ(Bitmap a, Bitmap b) {
        int differ = 0;
        for (int x = 0; x < a.getWidth(); x++)
            for (int y = 0; y < a.getHeight(); y++)
                differ += a.getPixel(x, y) != (b == null ? Color.TRANSPARENT : b.getPixel(x, y)) ? 1 : 0;
        return differ;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Only fields declared by the runtime class itself are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
