/*
 * Launches the app with songs the way the tests need it. `songs` registers either WAV files from a
 * folder or three tones made by `writeTone`. `launch` grants storage, runs the started services
 * and waits for the main screen's list. `PrecomputeTest` and `StartTest` reuse these static
 * helpers. The `start` test itself prints `screenText` and draws the window to a PNG.
 */
package telvorix.visualplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.videomaker.R;

/**
 * The start: launches the app under Robolectric, its host here, with songs, and shows its first
 * screen. Run it with
 *
 *     mvn -B test -Dtest=Start [-Dsongs=/a/folder/of/wav/files]
 *
 * Without -Dsongs it writes a few short tones itself. It prints the screen's texts and saves a
 * picture of the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * A fresh device for each run; every helper here reaches the app through it.
     */
    @Rule
    public final Device device = new Device();

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(device, songs(device));
        System.out.println(screenText(activity));
        // The bitmap matches the decor view; `NATIVE` graphics mode on the class makes `draw`
        // paint real pixels.
        Bitmap picture = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(),
                activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(picture));
        // The path is relative to the working directory, the project root under Maven.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/start.png");
    }

    /** The songs of the folder named by -Dsongs, else three tones of distinct songs. */
    static List<Long> songs(Device device) throws IOException {
        List<Long> ids = new ArrayList<>();
        String folder = System.getProperty("songs");
        if (folder != null) {
            // Only names ending in .wav, in any letter case, are taken.
            File[] files = new File(folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));
            // Sorted by name, so track numbers follow file order.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
                ids.add(device.addSong(files[i], files[i].getName().replaceFirst("\\.[^.]*$", ""),
                        "<unknown>", new File(folder).getName(), "Unknown", i + 1));
            return ids;
        }
        // Alpha Tone and Chime share artist and album, tracks 1 and 2; Bass Hum stands alone, so
        // the screen shows two albums.
        File dir = device.app().getExternalFilesDir("Music");
        ids.add(device.addSong(writeTone(new File(dir, "a.wav"), 440, 2, 0.8), "Alpha Tone", "Sine Choir", "First Light", "Ambient", 1));
        ids.add(device.addSong(writeTone(new File(dir, "b.wav"), 110, 3, 0.5), "Bass Hum", "Low Band", "Deep Water", "Drone", 1));
        ids.add(device.addSong(writeTone(new File(dir, "c.wav"), 1760, 2, 0.3), "Chime", "Sine Choir", "First Light", "Ambient", 2));
        return ids;
    }

    /** Writes a mono 16-bit 22050 Hz WAV file of a sine tone; amplitude 0 gives silence. */
    public static File writeTone(File file, double frequency, double seconds, double amplitude) throws IOException {
        // The sample count is truncated: 2 seconds give 44100 samples, 88200 data bytes.
        int rate = 22050, samples = (int) (rate * seconds);
        // A 44-byte header, then 2 bytes per sample.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus 8 (44 − 8 = 36 plus data); then PCM format 1, one
        // channel, rate, byte rate rate × 2, block align 2, 16 bits, data size.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            wav.putShort((short) (amplitude * Short.MAX_VALUE * Math.sin(2 * Math.PI * frequency * i / rate)));
        // Creates the Music folder the first time a tone is written.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    /**
     * Launches the app as a user does after allowing it storage access: the services it starts
     * run, and the main screen comes up once the library has loaded.
     */
    static MainActivity launch(Device device, List<Long> songs) {
        // Storage is granted before the services run and the activity is created, as after a
        // user's consent.
        device.grantStorage();
        device.runServices();
        // `setup` takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ready when the splash is gone and the content list has an adapter.
        device.await(() -> activity.findViewById(R.id.activity_main_splash).getVisibility() == View.GONE
                && Ui.list(activity.findViewById(R.id.main_content)).getAdapter() != null);
        device.idle();
        return activity;
    }

    /** The toolbar's title and the texts of each row of the list shown. */
    static String screenText(MainActivity activity) {
        // Title first, then each row indented by two spaces, the layout `StartTest` compares
        // against.
        StringBuilder text = new StringBuilder(((Toolbar) activity.findViewById(R.id.main_toolbar)).getTitle() + "\n");
        for (String row : Ui.rows(Ui.list(activity.findViewById(R.id.main_content))))
            text.append("  ").append(row).append("\n");
        return text.toString();
    }
}
