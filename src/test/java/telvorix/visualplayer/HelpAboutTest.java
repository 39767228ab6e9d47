/*
 * Checks the help, about, tutorial, debug-log and news-dialog screens by launching MainActivity,
 * switching sections through the drawer and following clicks into the next activity with Ui.next.
 * link reads a text view's first URL target and asserts that the view is shown and can react to
 * taps. The debug-log test follows one action through several places: enabling capture, a
 * precompute started from the song menu, the clipboard copy, the log file on external storage, the
 * viewer activity and the file being closed again. The news test restarts the process to show that
 * the once-per-id rule is kept beyond memory.
 */
package telvorix.visualplayer;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import telvorix.visualplayer.activities.DocViewActivity;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.activities.TutorialActivity;
import telvorix.visualplayer.analysis.VisualizationCacheManager;
import telvorix.visualplayer.dialog.NewsDialogs;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.videomaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvorix.visualplayer.Ui.text;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @Rule
    public final Device device = new Device();

    /**
     * Only the first URLSpan's target is returned, and the visibility check runs before indexing.
     */
    private static String link(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class);
        // A non-null movement method is what lets a span in a TextView respond to taps.
        assertTrue(view.isShown() && view.getMovementMethod() != null);
        // A text with no span makes this index throw rather than fail the assertion above.
        return spans[0].getURL();
    }

    @Test
    public void helpShowsTheFaqLinkAndTheSupportedFormats() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        Ui.drawer(main, R.id.nav_help, device);
        assertEquals(".mp3, .wav, .flac", text(main, R.id.fragment_help_supportedformats));
        assertEquals("https://faq.example/visualplayer", link(main, R.id.fragment_help_faq));
    }

    @Test
    public void tutorialOpensFromHelpThePlayerAndTheVideoMakingStub() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        Ui.drawer(main, R.id.nav_help, device);
        main.findViewById(R.id.fragment_help_tutorial).performClick();
        TutorialActivity tutorial = Ui.next(main, device);
        // Only a phrase is checked, so edits elsewhere in the tutorial text do not break the test.
        assertTrue(text(tutorial, R.id.activity_tutorial_text).contains("Save as video"));

        Ui.drawer(main, R.id.nav_videomaking, device);
        assertTrue(main.findViewById(R.id.fragment_videomaking_tutorial_stub).isShown());
        main.findViewById(R.id.fragment_videomaking_tutorial_stub_tutorial_link).performClick();
        assertTrue(Ui.next(main, device) instanceof TutorialActivity);

        // The first song is not precomputed, so the player offers precomputing and its help.
        Ui.drawer(main, R.id.nav_songs, device);
        Ui.row(Ui.list(main.findViewById(R.id.main_content)), "Alpha Tone").performClick();
        PlayerActivity player = Ui.next(main, device);
        assertTrue(player.findViewById(R.id.player_precomputer_controls).isShown());
        player.findViewById(R.id.player_precomputer_controls_help).performClick();
        assertTrue(Ui.next(player, device) instanceof TutorialActivity);
    }

    @Test
    public void theDebugLogReceivesALaterPrecomputeAndShowsInTheViewer() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        Ui.drawer(main, R.id.nav_help, device);
        ((CheckBox) main.findViewById(R.id.fragment_about_beta_capture_log)).performClick();
        Ui.drawer(main, R.id.nav_songs, device);
        Ui.row(Ui.list(main.findViewById(R.id.main_content)), "Bass Hum").performLongClick();
        shadowOf(((AlertDialog) Ui.dialog()).getListView()).performItemClick(1); // Precompute Visualizers
        // await returns whether its condition came true, so the assertion fails if the cache never
        // holds exactly one entry.
        assertTrue(device.await(() -> VisualizationCacheManager.getEntries().size() == 1));

        Ui.drawer(main, R.id.nav_help, device);
        // One click copies the log to the clipboard, writes it to a file and opens the viewer; the
        // lines below check all three.
        main.findViewById(R.id.fragment_help_troubleshooting_show_log).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String log = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(log.contains("Precomputing heights"));
        // The name is matched by pattern because the part after the prefix varies; files[0] takes
        // the first match.
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("videomaker_log-.*\\.txt"));
        // The file may hold more than the clipboard text, so only a prefix is required.
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).startsWith(log));
        DocViewActivity viewer = Ui.next(main, device);
        assertEquals("Debug Log", ((Toolbar) viewer.findViewById(R.id.main_toolbar)).getTitle());
        assertEquals(log, text(viewer, R.id.activity_docview_text));
        // Each line is written and the file closed again.
        int open = 0;
        // Each entry under /proc/self/fd links to a file the process holds open; counting the ones
        // that resolve to the log file shows whether it is still open, and 0 is expected.
        for (File descriptor : new File("/proc/self/fd").listFiles())
            open += descriptor.getCanonicalPath().equals(files[0].getCanonicalPath()) ? 1 : 0;
        assertEquals(0, open);
    }

    @Test
    public void aboutShowsYearVersionLinksAndLicencesInTheViewer() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        Ui.drawer(main, R.id.nav_about, device);
        // The year is read from the calendar when the test runs, so the assertion does not go
        // stale.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR), text(main, R.id.fragment_about_copyright));
        assertEquals("Video Maker ver. 0.1.2", text(main, R.id.fragment_about_version));
        assertEquals("https://github.com/square/picasso", link(main, R.id.fragment_about_picasso_link));
        assertEquals("https://github.com/wendykierp/JTransforms", link(main, R.id.fragment_about_jtransforms_link));
        assertTrue(link(main, R.id.fragment_about_cropimage_link).contains("Android-Image-Cropper"));
        assertTrue(link(main, R.id.fragment_about_materialicons_link).contains("material-design-icons"));
        // Hidden as the code sets them; no news dialog is registered for this version.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_about_share).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_about_applink).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_about_whatsnew).getVisibility());

        main.findViewById(R.id.fragment_about_showlicence_apache).performClick();
        DocViewActivity apache = Ui.next(main, device);
        assertEquals("Apache Licence v2", ((Toolbar) apache.findViewById(R.id.main_toolbar)).getTitle());
        // Matching the heading with its spacing shows that the viewer keeps the text's whitespace.
        assertTrue(text(apache, R.id.activity_docview_text).contains("Apache License\n                           Version 2.0"));
        main.findViewById(R.id.fragment_about_showlicence_jtransforms).performClick();
        DocViewActivity jtransforms = Ui.next(main, device);
        assertEquals("JTransforms Licence", ((Toolbar) jtransforms.findViewById(R.id.main_toolbar)).getTitle());
        assertTrue(text(jtransforms, R.id.activity_docview_text).contains("Piotr Wendykier"));
    }

    @Test
    public void aNewsDialogIsShownOncePerIdEvenAfterANewLaunch() throws Exception {
        MainActivity main = Start.launch(device, Start.songs(device));
        NewsDialogs news = NewsDialogs.getInstance(main);
        // The running version has no registered dialog, while id 11 has one, as showDialogOnce
        // returns true for it.
        assertFalse(news.hasDialog(App.versionCode));
        assertTrue(news.showDialogOnce(11));
        AlertDialog dialog = (AlertDialog) Ui.dialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // A second call for the same id returns false and shows nothing.
        assertFalse(news.showDialogOnce(11));

        device.endProcess();
        // Still false after endProcess, so the shown state outlived the process.
        assertFalse(NewsDialogs.getInstance(main).showDialogOnce(11));
        // Forced, as the About button does, it shows again.
        assertTrue(NewsDialogs.getInstance(main).showDialog(11, true));
    }
}
