/*
 * Writes optional log text to a timestamped file and to an in-memory buffer, and builds a text
 * report that exercises the media stack. The report runs its stages in a fixed order, each in its
 * own try block, so a failure is written into the report and the later stages still run; later
 * stages reuse what earlier ones produced, such as the track format and the two encoders.
 * Releasing the codecs, surface and muxer is attempted at the end before the report string is
 * returned.
 */
package telvorix.visualplayer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.jtransforms.fft.DoubleFFT_1D;
import telvorix.visualplayer.export.EncoderSurface;
import telvorix.visualplayer.export.VideoPresets;
import telvorix.visualplayer.model.Song;

/*
    | Hilfsklasse zum Protokollieren und zum Testen der Medien-Codecs, um auf Fehlerquellen aufmerksam zu machen.
 */
public class Diagnostics {

    /**
     * Logging is off until setLoggingEnabled(true); while off, appendLog drops all text.
     */
    private static boolean loggingEnabled;
    private static File logFile;
    /**
     * Everything logged since start, kept in memory as well as in the file; it only grows.
     */
    private static String logBuffer;

    static {
        Diagnostics.loggingEnabled = false;
        Diagnostics.logBuffer = "";
    }

    public Diagnostics() {
    }

    /**
     * Renders the exception's full stack trace into a string for the report.
     */
    public static String stackTraceOf(final Exception ex) {
        final StringWriter out = new StringWriter();
        final PrintWriter pw = new PrintWriter(out);
        ex.printStackTrace(pw);
        return out.toString();
    }

    public static void log(final String line) {
        appendLog(line, "\n");
    }

    /**
     * Adds the optional suffix, appends the text to the buffer, then appends it to the log file,
     * opening and closing the file on each call. A write error is printed and the buffer still
     * keeps the text.
     */
    public static void appendLog(String text, final String appendStr) {
        if (!Diagnostics.loggingEnabled) {
            return;
        }
        if (appendStr != null) {
            text += appendStr;
        }
        Diagnostics.logBuffer += text;
        try {
            final FileWriter fstream = new FileWriter(Diagnostics.logFile, true);
            final BufferedWriter out = new BufferedWriter(fstream);
            final PrintWriter pw = new PrintWriter(out);
            pw.print(text);
            pw.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a change. Turning logging on picks a new file name from the current time, so
     * each enable writes to a fresh file; turning it off keeps the old file reference.
     */
    public static void setLoggingEnabled(final boolean loggingEnabled) {
        if (Diagnostics.loggingEnabled == loggingEnabled) {
            return;
        }
        Diagnostics.loggingEnabled = loggingEnabled;
        if (loggingEnabled) {
            final File sdcard = Environment.getExternalStorageDirectory();
            Diagnostics.logFile = new File(sdcard, "videomaker_log-" + currentTimestamp() + ".txt");
        }
    }

    public static boolean isLoggingEnabled() {
        return Diagnostics.loggingEnabled;
    }

    public static String getLogBuffer() {
        return Diagnostics.logBuffer;
    }

    public static String runCodecDiagnostics() {
        // An empty library ends the report at once, since the extractor and codec stages need a
        // song.
        if (App.getSongs().size() == 0) {
            return "Please, download some songs to your device.";
        }
        String report = "";
        final Random r = new Random();
        report = report + "JTransforms test: ";
        try {
            // Transforms 8192 random integers in place to check that the FFT library runs.
            final DoubleFFT_1D fft = new DoubleFFT_1D(8192);
            final double[] buffer = new double[8192];
            for (int i = 0; i < 8192; ++i) {
                buffer[i] = r.nextInt();
            }
            fft.realForward(buffer);
            report += "successful\n";
        }
        catch (Exception e) {
            report = report + "failed: " + stackTraceOf(e) + "\n";
        }
        report += "\n";
        report += "MediaExtractor test: \n";
        int sampleRate = -1;
        int channelCount = -1;
        String mime = null;
        MediaFormat format = null;
        MediaExtractor extractor = null;
        try {
            // Opens the first library song; the audio format found here feeds the decoder and
            // encoder stages.
            extractor = new MediaExtractor();
            final Song song = App.getSongs().get(0);
            extractor.setDataSource(App.getAppContext(), song.getContentUri(), null);
            final int n = extractor.getTrackCount();
            for (int j = 0; j < n; ++j) {
                format = extractor.getTrackFormat(j);
                mime = format.getString("mime");
                // The loop stops at the first audio track. With none, mime and format come from
                // the last track, and the sample rate and channel count stay -1.
                if (mime.startsWith("audio/")) {
                    sampleRate = format.getInteger("sample-rate");
                    extractor.selectTrack(j);
                    channelCount = extractor.getTrackFormat(j).getInteger("channel-count");
                    break;
                }
            }
            report = report + "Title: " + song.title + "\n";
            report = report + "Tracks num: " + n + "\n";
            report = report + "Sample rate: " + sampleRate + "\n";
            report = report + "Channel count: " + channelCount + "\n";
            report = report + "Mime type: " + mime + "\n";
            report = report + "Format: " + format + "\n";
            report += "successful\n";
        }
        catch (Exception e) {
            report = report + "failed: " + stackTraceOf(e) + "\n";
        }
        report += "\n";
        report += "AudioDecoder test: \n";
        MediaCodec decoder = null;
        try {
            // Uses the mime type and format found by the extractor stage.
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(format, null, null, 0);
            decoder.start();
            // Fetching the buffers checks that the started codec hands out input and output
            // buffers.
            decoder.getInputBuffers();
            decoder.getOutputBuffers();
            report += "successful\n";
        }
        catch (Exception e) {
            report = report + "failed: " + stackTraceOf(e) + "\n";
        }
        report += "\n";
        report += "AudioEncoder test: \n";
        MediaCodec encoder = null;
        try {
            // Mono uses 128000 bit/s; any other channel count, including -1, uses 384000.
            final int bitRate = (channelCount == 1) ? 128000 : 384000;
            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            final MediaFormat aacFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
            aacFormat.setInteger("bitrate", bitRate);
            aacFormat.setInteger("max-input-size", 0);
            encoder.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            encoder.getInputBuffers();
            encoder.getOutputBuffers();
            report += "successful\n";
        }
        catch (Exception e) {
            report = report + "failed: " + stackTraceOf(e) + "\n";
        }
        report += "\n";
        report += "VideoEncoder 360p test: \n";
        MediaCodec videoEncoder = null;
        EncoderSurface.InputSurface inputSurface = null;
        try {
            videoEncoder = MediaCodec.createEncoderByType("video/avc");
            // A 640 by 360 preset; this encoder takes its input from a surface instead of buffers.
            final VideoPresets.Preset preset = new VideoPresets.Preset("360p HQ", 640, 360, 60, 1500000, 120);
            VideoPresets.configureEncoder(videoEncoder, preset);
            inputSurface = new EncoderSurface.InputSurface(videoEncoder.createInputSurface());
            videoEncoder.start();
            // The surface is made current so the swapBuffers calls below send frames to the
            // encoder.
            inputSurface.makeCurrent();
            videoEncoder.getOutputBuffers();
            report += "successful\n";
        }
        catch (Exception e) {
            report = report + "failed: " + stackTraceOf(e) + "\n";
        }
        report += "\n";
        report += "MediaMuxer test: \n";
        MediaMuxer muxer = null;
        File muxerFile = null;
        try {
            muxerFile = new File(App.getAppContext().getCacheDir(), "testFile.mp4");
            muxer = new MediaMuxer(muxerFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int videoTrack = -1;
            int audioTrack = -1;
            // Feed both encoders until each reports its output format or 100 rounds have passed
            for (int k = 0; videoTrack == -1 || audioTrack == -1; ++k) {
                if (k >= 100) {
                    break;
                }
                if (videoTrack == -1) {
                    // Each dequeue waits up to 10000 microseconds; a format-changed result is when
                    // the encoder's track can be added to the muxer.
                    final int id = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000L);
                    if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        videoTrack = muxer.addTrack(videoEncoder.getOutputFormat());
                    }
                    // Submitting a frame each round gives the video encoder input to produce
                    // output from.
                    inputSurface.swapBuffers();
                }
                if (audioTrack == -1) {
                    final int id = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
                    if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        audioTrack = muxer.addTrack(encoder.getOutputFormat());
                    }
                    final int encIn = encoder.dequeueInputBuffer(10000L);
                    if (encIn >= 0) {
                        // Queues an empty buffer with presentation time k, so the audio encoder
                        // gets input without real samples.
                        encoder.queueInputBuffer(encIn, 0, 0, k, 0);
                    }
                }
            }
            // Started after the loop whether or not both tracks were added; a track still -1 after
            // 100 rounds shows up in the report lines below.
            muxer.start();
            report = report + "audioTrack = " + audioTrack + "\n";
            report = report + "videoTrack = " + videoTrack + "\n";
            report += "successful\n";
        }
        catch (Exception e) {
            report = report + "failed: " + stackTraceOf(e) + "\n";
        }
        report += "\n";
        report += "-- Codec Capabilities --\n";
        try {
            // Lists every codec on the device with whether it encodes and the types it supports.
            for (int l = 0; l < MediaCodecList.getCodecCount(); ++l) {
                final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(l);
                report = report + "Name:  " + codecInfo.getName() + "\n";
                report = report + "isEncoder:  " + codecInfo.isEncoder() + "\n";
                report = report + "Supported Types:  " + Arrays.toString(codecInfo.getSupportedTypes()) + "\n";
                report += "\n";
            }
        }
        catch (Exception e) {
            report = report + "Failed:" + stackTraceOf(e);
        }
        report += "Release resources:\n";
        try {
            // Releases in creation order: extractor, decoder, audio encoder, video encoder,
            // surface and muxer, then deletes the test file.
            extractor.release();
            decoder.stop();
            decoder.release();
            encoder.stop();
            encoder.release();
            videoEncoder.stop();
            videoEncoder.release();
            inputSurface.release();
            // Muxer stop errors are ignored, so the muxer is still released and the test file
            // deleted.
            try {
                muxer.stop();
            }
            catch (Exception x) {}
            muxer.release();
            muxerFile.delete();
            report += "successful\n";
        }
        catch (Exception e) {
            report = report + "Failed:" + stackTraceOf(e);
        }
        return report;
    }

    /**
     * Timestamp text is a date, a space and a time with fractional seconds; dropping the space
     * gives a single token for the file name.
     */
    private static String currentTimestamp() {
        final Timestamp stamp = new Timestamp(new Date().getTime());
        return stamp.toString().replace(" ", "");
    }
}
