/*
 * Builds and starts one visualization export from a track, a visualizer and a size preset.
 * startExport analyzes the audio into per-frame heights, sets up one shared bitmap and canvas, and
 * wraps the drawing in a FrameSource. It picks a video encoder or an image sequence writer from
 * the format code, registers it with VideoExportService and starts that service. The static
 * currentExporter marks a running export and blocks new ones until clearExporter is called. Every
 * frame is drawn into the same bitmap, so each returned frame is overwritten by the next render.
 */
package telvorix.visualplayer.export;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import java.io.File;

import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.analysis.WaveformAnalyzer;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.receivers.VideoExportReceiver;
import telvorix.visualplayer.services.VideoExportService;
import telvorix.visualplayer.settings.Visualizer;
import telvorix.visualplayer.library.BackgroundImages;
import telvorix.visualplayer.library.MathUtils;

public class ExportManager {

    /**
     * Chooses the exporter in startExport: 0 is the video encoder, 1 is a JPEG sequence and 2 is a
     * PNG sequence.
     */
    private final int format;
    private final Song track;

    private final VideoPresets.Preset preset;
    /**
     * For image sequences this is handed to ImageSequenceExporter as the output directory rather
     * than as a single file.
     */
    private File outputFile;
    /**
     * When true, the track's data path is resolved and passed to the video encoder as its audio
     * file; otherwise the encoder receives null.
     */
    private final boolean saveToFile;
    /**
     * Read only by the PNG frame source.
     */
    private final boolean transparentBackground;
    private final int quality;

    private final Visualizer visualizer;
    /**
     * Static, so it is shared by all instances; set in startExport and reset only by
     * clearExporter.
     */
    private static FrameExporter currentExporter;
    private static String currentFileName;

    public ExportManager(int format, Song track, Visualizer visualizer, File outputFile,
                         VideoPresets.Preset preset, boolean saveToFile, boolean transparentBackground, int quality) {
        this.format = format;
        this.track = track;
        this.visualizer = visualizer;
        this.preset = preset;
        this.outputFile = outputFile;
        this.saveToFile = saveToFile;
        this.transparentBackground = transparentBackground;
        this.quality = quality;
    }

    public static void setProgressListener(StatusListener listener) {
        // Forwards the listener to the VideoExportReceiver singleton, so only the last listener
        // set receives progress.
        VideoExportReceiver.getInstance().setListener(listener);
    }

    public static boolean isExporting() {
        return currentExporter != null;
    }

    public static synchronized String getCurrentFileName() {
        return currentFileName;
    }

    public static void clearExporter() {
        currentExporter = null;
    }

    public static void stopExportService() {
        VideoExportService.cancel();
    }

    /** Starts the export service; returns false if an export is already running. */
    public boolean startExport() {
        // Only one export can run at a time: a non-null exporter left over from an earlier run
        // makes this return false until clearExporter resets it.
        if (currentExporter == null) {
            Diagnostics.log("VideoExportManager.createVideo():");
            // The analyzer uses the preset's frame rate, so one analyzer frame maps to one output
            // frame, and its frame count decides how many frames are written.
            final WaveformAnalyzer analyzer = new WaveformAnalyzer(App.getAppContext(), track, preset.frameRate);
            analyzer.initialize(null);
            Diagnostics.log("visualizationData = " + analyzer);
            // This single ARGB_8888 bitmap is returned by every renderFrame call, so an exporter
            // must finish using one frame before it asks for the next.
            final Bitmap frameBitmap = Bitmap.createBitmap(preset.width, preset.height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(frameBitmap);

            // pre-cache canvas settings
            boolean useColor = (BackgroundImages.getBackgroundType() == 0);
            final int bgColor = BackgroundImages.getBackgroundColor();
            Bitmap bgBitmap = null;
            if (!useColor) {
                // Landscape when the frame is wider than tall, otherwise portrait.
                bgBitmap = BackgroundImages.loadBackground((preset.width > preset.height ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT),
                    preset.width, preset.height, true);
                if (bgBitmap == null)
                    useColor = true;
            }
            // Final copies are needed because the anonymous FrameSource classes can only capture
            // effectively final locals, and useColor is reassigned above.
            final boolean plainBackground = useColor;
            final Bitmap background = bgBitmap;
            File audioFile = null;
            if (saveToFile)
                audioFile = new File(MathUtils.getDataPath(App.getAppContext(), track.getContentUri()));
            FrameExporter.FrameSource frameSource = new FrameExporter.FrameSource() {

                @Override
                public Bitmap renderFrame(int fps, int timeIndex) {
                    // draw background
                    if (plainBackground)
                        canvas.drawColor(bgColor);
                    else
                        canvas.drawBitmap(background, 0, 0, null);

                    // draw visualization
                    visualizer.drawBytes(0, 0,
                            preset.width, preset.height,
                            canvas, analyzer.getHeights(timeIndex));
                    Diagnostics.log("getVideoFrame called for frame " + timeIndex);
                    return frameBitmap;
                }

                @Override
                public int getFrameCount() {
                    Diagnostics.log("getFramesCount called, returned" + analyzer.getFrameCount());
                    return analyzer.getFrameCount();
                }
            };

            if (format == 0) {
                currentExporter = new EncoderSurface(preset,audioFile, -160000L, outputFile, frameSource);
            } else if (format == 1) {
                currentExporter = new ImageSequenceExporter(preset, outputFile, Bitmap.CompressFormat.JPEG, quality, frameSource);
            } else if (format == 2) {
                // PNG gets its own source so it can clear to transparency; the JPEG path shares
                // the video source, since JPEG stores no alpha.
                currentExporter = new ImageSequenceExporter(preset, outputFile, Bitmap.CompressFormat.PNG, quality, new FrameExporter.FrameSource() {

                    @Override
                    public Bitmap renderFrame(int fps, int timeIndex) {
                        // skip the background image if transparent background is checked
                        if (transparentBackground) {
                            // CLEAR mode sets every pixel to fully transparent; drawing a
                            // transparent color with the default blending would leave the previous
                            // frame visible.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        } else if (plainBackground)
                            canvas.drawColor(bgColor);
                        else
                            canvas.drawBitmap(background, 0, 0, null);
                        // draw audiovisualization over the background image
                        visualizer.drawBytes(0, 0,
                                preset.width, preset.height,
                                canvas, analyzer.getHeights(timeIndex));
                        Diagnostics.log("PNG: getVideoFrame called for frame " + timeIndex);
                        return frameBitmap;
                    }

                    @Override
                    public int getFrameCount() {
                        Diagnostics.log("PNG. getFramesCount called, returned" + analyzer.getFrameCount());
                        return analyzer.getFrameCount();
                    }
                });
            }
            currentFileName = outputFile.getName();
            Intent videoExportServiceIntent = new Intent(App.getAppContext(), VideoExportService.class);
            videoExportServiceIntent.setAction("telvorix.visualplayer.services.VideoExportService.ACTION_CREATE_VIDEO");
            // The exporter is registered with the service before startService is called.
            VideoExportService.setExporter(currentExporter);
            App.getAppContext().startService(videoExportServiceIntent);
            Diagnostics.log("Called startService for video export");
            // True means only that the service was asked to start; progress and completion are
            // reported through the receiver's listener.
            return true;
        } else {
            return false;
        }
    }

}
