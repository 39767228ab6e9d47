/*
 * Robolectric tests that drive the app through its UI to save a precomputed song as an MP4 or as
 * JPEG or PNG frames, and to run the codec test from Help. A test calls player, which launches
 * MainActivity and opens a song in PlayerActivity and keeps both in fields, then precompute, then
 * saveScreen, in that order. Exports run in the background, so awaitExport waits until
 * ExportManager is idle and the progress notification is gone. Only then are files, notifications
 * by id, toasts and screen texts checked.
 */
package telvorix.visualplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import telvorix.visualplayer.activities.DocViewActivity;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.activities.VideoSaveActivity;
import telvorix.visualplayer.analysis.VisualizationDataLoader;
import telvorix.visualplayer.export.ExportManager;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.videomaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvorix.visualplayer.Ui.text;

/** Saving a precomputed song as an MP4 video or an image sequence, its progress, and the codec test (J46-J48, J57). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /**
     * Notification ids the export code posts under; VIDEO_DONE is the id used by
     * EncoderSurface.notifyComplete.
     */
    private static final int PROGRESS = 83256, VIDEO_DONE = 886910, IMAGES_DONE = 886909, ERROR = 74810;

    /**
     * Shared by every helper for the app context, waiting and idling.
     */
    @Rule
    public final Device device = new Device();

    /**
     * Set by player(), which must run before the other helpers use them.
     */
    private MainActivity main;
    private PlayerActivity player;

    @Test
    public void saveScreenProposesNamePresetsFormatsAndAsksBeforeOverwriting() throws Exception {
        player(Start.songs(device), "Alpha Tone");
        shadowOf(player).clickMenuItem(R.id.player_action_savevideo);
        // Without precomputed data, the save item only shows a toast and starts nothing.
        assertEquals("Please, precompute the song first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getNextStartedActivity());
        precompute();
        VideoSaveActivity save = saveScreen();
        assertEquals(Arrays.asList("MP4", "JPEG", "PNG"), items(save, R.id.activity_videosave_outputformat_spinner));
        // The encoder takes every preset; 1080p is larger than this screen (1000x600), so MP4 offers
        // up to 720p and proposes 480p, the first that fits.
        assertEquals(Arrays.asList("720p", "480p", "360p", "240p"), items(save, R.id.activity_videosave_video_preset_spinner));
        assertEquals("Save as Video|File name|AlphaTone|Output format|MP4|Resolution|480p|Portrait|Include audio|Quality|"
                + "Saved to|<movies>/AlphaTone.mp4|Resolution: 848x480\nFramerate: 60\nFilesize: cca 0.7 MB\n"
                + "Video Bitrate: 3000.0 Kbps\n|Save", screen(save));
        // Audio is included unless the box is unchecked.
        assertTrue(((CheckBox) save.findViewById(R.id.activity_videosave_includeaudio_checkbox)).isChecked());
        pick(save, R.id.activity_videosave_video_preset_spinner, "720p");
        // Portrait turns 720p into 720x1280, which brings up the warning at the top.
        save.findViewById(R.id.activity_videosave_portrait_checkbox).performClick();
        assertTrue(screen(save).startsWith("Save as Video|Warning: The chosen video resolution is larger than your device's screen"));
        assertTrue(screen(save).contains("Resolution: 720x1280\n"));

        pick(save, R.id.activity_videosave_outputformat_spinner, "JPEG");
        // Image sequences also list 1080p and start at it.
        assertEquals(Arrays.asList("1080p", "720p", "480p", "360p", "240p"), items(save, R.id.activity_videosave_video_preset_spinner));
        assertTrue(screen(save).startsWith("Save as Video|Info: The video will be exported as sequence of image files."));
        assertTrue(screen(save).endsWith("|File name|AlphaTone|Output format|JPEG|Resolution|1080p|Portrait|Custom resolution|"
                + "Quality|Saved to|<files>/AlphaTone|Resolution: 1080x1920\nFramerate: 60\nFilesize: cca 0.24 GB\n|Save"));
        save.findViewById(R.id.activity_videosave_customresolution_checkbox).performClick();
        // Width 0 is refused with a toast when Save is pressed.
        type(save, R.id.activity_videosave_customresolution_width, "0");
        type(save, R.id.activity_videosave_customresolution_height, "36");
        // Checking custom resolution disables the preset spinner.
        assertFalse(save.findViewById(R.id.activity_videosave_video_preset_spinner).isEnabled());
        assertTrue(screen(save).contains("|Custom resolution|0|x|36|Quality|"));
        save.findViewById(R.id.activity_videosave_save_button).performClick();
        assertEquals("Invalid width or height set!", ShadowToast.getTextOfLatestToast());

        pick(save, R.id.activity_videosave_outputformat_spinner, "PNG");
        type(save, R.id.activity_videosave_filename_edittext, "Ça va? (Live)");
        // Only the characters shown are kept, giving the folder name "a va Live".
        assertTrue(screen(save).contains("|Custom resolution|0|x|36|Transparent background|Saved to|<files>/a va Live|"));
        type(save, R.id.activity_videosave_filename_edittext, "?!");
        // When no character is kept, the name falls back to AudioVisionExport.
        assertTrue(screen(save).contains("|Saved to|<files>/AudioVisionExport|"));

        pick(save, R.id.activity_videosave_outputformat_spinner, "MP4");
        // A directory at the video's path makes the name taken, so Save asks before overwriting.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "AudioVisionExport.mp4").mkdir());
        save.findViewById(R.id.activity_videosave_save_button).performClick();
        AlertDialog dialog = (AlertDialog) Ui.dialog();
        assertEquals("File with same name already exists, do you want to overwrite it?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining starts no export and keeps the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.idle();
        assertFalse(ExportManager.isExporting());
        assertFalse(save.isFinishing());
    }

    @Test
    public void mp4WithAudioThenWithoutOverTheSameFile() throws Exception {
        player(Start.songs(device), "Alpha Tone");
        precompute();
        VideoSaveActivity save = saveScreen();
        pick(save, R.id.activity_videosave_video_preset_spinner, "240p");
        save.findViewById(R.id.activity_videosave_save_button).performClick();
        // Save finishes the screen at once while the export goes on in the background.
        assertEquals("Video export started.", ShadowToast.getTextOfLatestToast());
        assertTrue(save.isFinishing());
        awaitExport();
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "AlphaTone.mp4");
        byte[] bytes = Files.readAllBytes(movie.toPath());
        // The stand-in encoder turns each presented frame into its time (8 bytes): all 120 frames
        // (2 s at 60 fps) reach the muxer in order. The audio track holds the song's PCM (mono, 16
        // bit) less its first 160 ms, which the offset drops.
        assertFramesInOrder(bytes, 120);
        // 120 frames of 8 bytes are 960 bytes. 2 s at 22050 Hz mono is 44100 samples; less 3528
        // samples (160 ms), at 2 bytes each, that is 81144. 82104 bytes in all.
        assertEquals(120 * 8 + (44100 - 3528) * 2, bytes.length);
        assertEquals("Video exported to AlphaTone.mp4", text(notification(VIDEO_DONE)));
        // The finished file is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(movie.getAbsolutePath()));

        save = saveScreen();
        pick(save, R.id.activity_videosave_video_preset_spinner, "240p");
        // Unchecks audio. The file now exists, so the overwrite dialog comes up and is accepted.
        save.findViewById(R.id.activity_videosave_includeaudio_checkbox).performClick();
        save.findViewById(R.id.activity_videosave_save_button).performClick();
        ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitExport();
        bytes = Files.readAllBytes(movie.toPath());
        // Only video bytes remain, so nothing of the first export's audio is left.
        assertEquals(120 * 8, bytes.length);
        assertFramesInOrder(bytes, 120);
    }

    @Test
    public void imageSequencesOfJpegAndOfTransparentPng() throws Exception {
        player(Start.songs(device), "Alpha Tone");
        precompute();
        File folder = new File(device.app().getExternalFilesDir(null), "AlphaTone");
        exportImages("JPEG", false);
        // One file per frame, frame_0 to frame_119.
        assertEquals(frameNames(".jpg"), sorted(folder.list()));
        Bitmap frame = image(new File(folder, "frame_30.jpg"));
        // The custom 64x36 size set by exportImages.
        assertEquals(64, frame.getWidth());
        assertEquals(36, frame.getHeight());
        int background = device.app().getResources().getColor(R.color.visualizerBackground);
        // JPEG shifts colors slightly, so near compares with a tolerance.
        assertTrue(near(background, frame.getPixel(0, 0)));
        // More than 100 of the 2304 pixels differ from the background, so the visualizer was
        // drawn.
        assertTrue(drawn(frame, color -> near(background, color)) > 100);
        Notification done = notification(IMAGES_DONE);
        assertEquals("Image Sequence exported for AlphaTone", text(done));
        // Tapping the done notification opens a chooser for the folder through the app's
        // FileProvider URI.
        done.contentIntent.send();
        Intent chooser = shadowOf(device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("content://telvorix.visualplayer.videomaker.fileprovider/exports/AlphaTone",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());

        // The folder from the JPEG run already exists, so the overwrite is confirmed.
        exportImages("PNG", true);
        assertEquals(frameNames(".png"), sorted(folder.list()));
        frame = image(new File(folder, "frame_30.png"));
        // With a transparent background, the corner pixel has alpha 0.
        assertEquals(0, Color.alpha(frame.getPixel(0, 0)));
        // The visualizer follows the tone: at 0.5 s it covers more than at the start.
        int first = drawn(image(new File(folder, "frame_0.png")), color -> Color.alpha(color) == 0);
        assertTrue(first > 100 && drawn(frame, color -> Color.alpha(color) == 0) > first);
    }

    @Test
    public void progressInTheVideoMakingPanelCancelAndErrors() throws Exception {
        List<Long> ids = Start.songs(device);
        File tone = Start.writeTone(new File(device.app().getExternalFilesDir("Music"), "l.wav"), 880, 30, 0.5);
        ids.add(device.addSong(tone, "Long Tone", "Sine Choir", "Late", "Ambient", 1));
        player(ids, "Long Tone");
        precompute();
        VideoSaveActivity save = saveScreen();
        pick(save, R.id.activity_videosave_outputformat_spinner, "PNG");
        save.findViewById(R.id.activity_videosave_save_button).performClick();
        // A second export request while one is running is refused with a toast.
        shadowOf(player).clickMenuItem(R.id.player_action_savevideo);
        assertEquals("Please, wait until current video export is finished.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getNextStartedActivity());

        // 1800 frames of 1920x1080 PNG take long; the panel shows the first percent at once.
        Ui.drawer(main, R.id.nav_videomaking, device);
        View panel = main.findViewById(R.id.fragment_videomaking_exporting_stub);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("LongTone", ((TextView) main.findViewById(R.id.fragment_videomaking_exporting_title)).getText().toString());
        TextView percent = main.findViewById(R.id.fragment_videomaking_exporting_percent);
        // Waits until the panel shows a number followed by %, for example "12%".
        assertTrue(device.await(() -> percent.getText().toString().matches("\\d+%")));
        main.findViewById(R.id.fragment_videomaking_exporting_cancel).performClick();
        // Cancel ends the export and removes its progress notification.
        assertTrue(device.await(() -> !ExportManager.isExporting() && notification(PROGRESS) == null));
        assertEquals(View.GONE, panel.getVisibility());
        int written = new File(device.app().getExternalFilesDir(null), "LongTone").list().length;
        // Some frames, but not all 1800, were written before the cancel, and no done notification
        // follows.
        assertTrue(written > 0 && written < 1800);
        assertNull(notification(IMAGES_DONE));

        // A folder where the video would go: the export fails and says so.
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LongTone.mp4");
        // A directory where the MP4 should go makes the export fail, giving an error notification
        // and no done one.
        assertTrue(movie.mkdirs());
        save = saveScreen();
        save.findViewById(R.id.activity_videosave_save_button).performClick();
        ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitExport();
        assertEquals("Error: Video export failed.", text(notification(ERROR)));
        assertNull(notification(VIDEO_DONE));

        // The frames' folder goes while they are written, and a file takes its name: the export
        // stops and says so. The next one cannot make the folder and says so too.
        File folder = new File(device.app().getExternalFilesDir(null), "LongTone");
        save = saveScreen();
        pick(save, R.id.activity_videosave_outputformat_spinner, "PNG");
        save.findViewById(R.id.activity_videosave_save_button).performClick();
        ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the export is running before moving its folder away.
        assertTrue(device.await(() -> notification(PROGRESS) != null));
        // A plain file now takes the folder's name, so further frame writes fail.
        assertTrue(folder.renameTo(new File(folder.getParent(), "Moved")) && folder.createNewFile());
        awaitExport();
        assertEquals("Error: Image sequence export failed.", text(notification(ERROR)));
        assertNull(notification(IMAGES_DONE));
        ((NotificationManager) device.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ERROR);
        // The path is still a file, so this export cannot make its folder.
        exportImages("JPEG", true);
        assertEquals("Error: Image sequence export failed.", text(notification(ERROR)));
    }

    @Test
    public void codecTestFromHelpWithoutAndWithSongs() throws Exception {
        main = Start.launch(device, new ArrayList<>());
        assertEquals("Please, download some songs to your device.", compatReport());
        List<Long> ids = Start.songs(device);
        device.endProcess();
        main = Start.launch(device, ids);
        String report = compatReport();
        // The report is passed as the assertion message, so a failure shows the whole text.
        assertTrue(report, report.startsWith("JTransforms test: successful\n\nMediaExtractor test: \nTitle: Alpha Tone\n"
                + "Tracks num: 1\nSample rate: 22050\nChannel count: 1\nMime type: audio/raw\n"));
        assertTrue(report, report.contains("successful\n\nAudioDecoder test: \nsuccessful\n\nAudioEncoder test: \nsuccessful\n\n"
                + "VideoEncoder 360p test: \nsuccessful\n\nMediaMuxer test: \naudioTrack = 1\nvideoTrack = 0\nsuccessful\n\n"
                + "-- Codec Capabilities --\nName:  device.pcm.decoder\nisEncoder:  false\nSupported Types:  [audio/raw]\n\n"
                + "Name:  device.avc.encoder\nisEncoder:  true\nSupported Types:  [video/avc]\n\n"));
        assertTrue(report, report.endsWith("Release resources:\nsuccessful\n"));
    }

    /** Help → "Codec compatibility test": the report shown in the document viewer, also on the clipboard. */
    private String compatReport() {
        Ui.drawer(main, R.id.nav_help, device);
        main.findViewById(R.id.fragment_help_troubleshooting_compattest).performClick();
        // The report is both copied to the clipboard and shown in DocViewActivity, and the two
        // must match.
        assertEquals("Log copied to clipboard.", ShadowToast.getTextOfLatestToast());
        DocViewActivity doc = Ui.next(main, device);
        assertEquals("Compat Test Results", ((Toolbar) doc.findViewById(R.id.main_toolbar)).getTitle().toString());
        String report = ((TextView) doc.findViewById(R.id.activity_docview_text)).getText().toString();
        ClipboardManager clipboard = (ClipboardManager) device.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        return report;
    }

    /** Launches the app with the songs and plays the one with the title in the player. */
    private void player(List<Long> ids, String title) {
        main = Start.launch(device, ids);
        Ui.drawer(main, R.id.nav_songs, device);
        Ui.row(Ui.list(main.findViewById(R.id.main_content)), title).performClick();
        // Ui.next gives the activity that the click started.
        player = Ui.next(main, device);
    }

    private void precompute() {
        player.findViewById(R.id.player_precomputer_controls_precompute).performClick();
        // Waits until VisualizationDataLoader.isInitialized() turns false, then lets pending work
        // run.
        assertTrue(device.await(() -> !VisualizationDataLoader.isInitialized()));
        device.idle();
    }

    /** The player's menu, "Save as video". */
    private VideoSaveActivity saveScreen() {
        shadowOf(player).clickMenuItem(R.id.player_action_savevideo);
        return Ui.next(player, device);
    }

    /** Saves 64x36 frames in the format, PNG with a transparent background; overwrites when asked. */
    private void exportImages(String format, boolean overwrite) {
        VideoSaveActivity save = saveScreen();
        pick(save, R.id.activity_videosave_outputformat_spinner, format);
        save.findViewById(R.id.activity_videosave_customresolution_checkbox).performClick();
        type(save, R.id.activity_videosave_customresolution_width, "64");
        type(save, R.id.activity_videosave_customresolution_height, "36");
        // The transparent background applies only to PNG; one click turns it on.
        if (format.equals("PNG"))
            save.findViewById(R.id.activity_videosave_transpbackground_checkbox).performClick();
        save.findViewById(R.id.activity_videosave_save_button).performClick();
        // Needed whenever the target folder exists from an earlier export.
        if (overwrite)
            ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitExport();
    }

    private void awaitExport() {
        // Both conditions must hold: the manager is idle and the progress notification is gone.
        // The idle after it runs posted UI work.
        assertTrue(device.await(() -> !ExportManager.isExporting() && notification(PROGRESS) == null));
        device.idle();
    }

    private void pick(VideoSaveActivity save, int spinnerId, String item) {
        Spinner spinner = save.findViewById(spinnerId);
        // Selects by shown text; an item not in the spinner gives index -1.
        spinner.setSelection(items(save, spinnerId).indexOf(item));
        // Lets the selection listener update the screen before the next check.
        device.idle();
    }

    private void type(VideoSaveActivity save, int editTextId, String text) {
        ((TextView) save.findViewById(editTextId)).setText(text);
        device.idle();
    }

    private static List<String> items(VideoSaveActivity save, int spinnerId) {
        Spinner spinner = save.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    /** The texts shown on the save screen, joined by "|", with the output folders named. */
    private String screen(VideoSaveActivity save) {
        // Replaces the device's folder paths with <movies> and <files>, so the expected strings do
        // not depend on them.
        return String.join("|", Ui.texts(save.getWindow().getDecorView(), new ArrayList<>()))
                .replace(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath(), "<movies>")
                .replace(device.app().getExternalFilesDir(null).getPath(), "<files>");
    }

    /** Each frame's time in microseconds, 8 bytes, in the file in frame order. */
    private static void assertFramesInOrder(byte[] file, int frames) {
        int position = 0;
        for (int i = 0; i < frames; i++) {
            // ByteBuffer writes big-endian; frame 1 is 16666 µs. The search moves one byte at a
            // time, so bytes between frames, such as audio, are skipped, but each frame must come
            // after the previous one.
            byte[] time = ByteBuffer.allocate(8).putLong(i * 1000000L / 60).array();
            while (!Arrays.equals(time, Arrays.copyOfRange(file, position, position + 8)))
                assertTrue("frame " + i, ++position + 8 <= file.length);
            position += 8;
        }
    }

    private static Bitmap image(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The pixels of the frame that are not background. */
    private static int drawn(Bitmap frame, IntPredicate background) {
        int drawn = 0;
        for (int x = 0; x < frame.getWidth(); x++)
            for (int y = 0; y < frame.getHeight(); y++)
                drawn += background.test(frame.getPixel(x, y)) ? 0 : 1;
        return drawn;
    }

    private static List<String> frameNames(String extension) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 120; i++)
            names.add("frame_" + i + extension);
        // Sorted as strings, so frame_10 comes before frame_2, matching the folder listing after
        // sorted.
        return sorted(names.toArray(new String[0]));
    }

    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static boolean near(int color, int other) {
        // The sum of the red, green and blue differences must be under 24; alpha is ignored.
        return Math.abs(Color.red(color) - Color.red(other)) + Math.abs(Color.green(color) - Color.green(other))
                + Math.abs(Color.blue(color) - Color.blue(other)) < 24;
    }

    private Notification notification(int id) {
        // null when no notification with that id is showing.
        return shadowOf((NotificationManager) device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
