/*
 * Defines fixed H.264 size presets and works out which of them this device can encode.
 * getSupportedPresets runs detection once on first use and caches the result. Detection skips
 * presets larger than the screen, with a floor of 1280x720, and then keeps those that a fresh AVC
 * encoder accepts through configureEncoder. exceedsScreen offers a separate check of a preset
 * against the screen plus padding.
 */
package telvorix.visualplayer.export;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;

import telvorix.visualplayer.App;

public class VideoPresets {
    /**
     * The constructor order is name, width, height, frameRate, bitrate, iFrameInterval, so 1080p
     * means 60 fps at 10,000,000 bits per second. The list runs from largest to smallest, and the
     * supported list keeps that order.
     */
    public static final Preset[] PRESETS = new Preset[] {
            new Preset("1080p", 1920, 1080, 60, 10000000, 120),
            new Preset("720p", 1280, 720, 60, 5000000, 120),
            new Preset("480p", 848, 480, 60, 3000000, 120),
            new Preset("360p", 640, 360, 60, 1000000, 120),
            new Preset("240p", 352, 240, 60, 600000, 120)
    };

    /**
     * If a video preset exceeds the maximum supported resolution, it's unsupported. If a preset's
     * bitrate and frame rate can't be initialized in the hardware encoder, it's unsupported.
     */
    private static Preset[] supportedPresets = null;
    public static void detectSupportedPresets() {
        ArrayList<Preset> supportedList = new ArrayList<>();
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)App.getAppContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // use landscape orientation: width is the longer side
        if (width < height) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        // The limit never drops below 1280x720: on an 800x480 screen the maximum becomes 1280x720,
        // so 1080p is skipped and 720p and below are tested; on a 1920x1080 screen all presets
        // pass this step.
        int maxHeight = Math.max(height, 720);
        int maxWidth = Math.max(width, 1280);
        for (Preset preset : PRESETS)
            try {
                if (preset.width > maxWidth || preset.height > maxHeight)
                    continue;
                // A new encoder is made for each preset and released in finally even when
                // configure throws; any exception, from creation or from configure, drops the
                // preset.
                MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
                try {
                    VideoPresets.configureEncoder(encoder, preset);
                } finally {
                    encoder.release();
                }
                supportedList.add(preset);
            } catch (Exception e) {
                // encoder rejected this preset
            }
        // The array can be empty if every preset is rejected, and it is never null once detection
        // has run.
        supportedPresets = new Preset[supportedList.size()];
        supportedList.toArray(supportedPresets);
    }

    public static void configureEncoder(MediaCodec encoder, Preset preset) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, preset.width, preset.height);
        format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        format.setInteger(MediaFormat.KEY_BIT_RATE, preset.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, preset.frameRate);

        // Uses a fixed 120 rather than preset.iFrameInterval; for all presets defined above the
        // two are equal.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 120);
        // No surface or crypto is given here; configure throws when the encoder rejects the
        // format, and detectSupportedPresets relies on that.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Returns true if the preset's resolution exceeds the screen resolution plus the given padding.
     */
    public static boolean exceedsScreen(Preset preset, int paddingPx) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)App.getAppContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // use landscape orientation: width is the longer side
        if (width < height) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        // Example: on a 1280x720 screen with padding 100, 1080p exceeds it (1920 > 1380) while
        // 720p does not.
        return ((preset.width > (width + paddingPx)) || preset.height > (height + paddingPx));
    }

    public static Preset[] getSupportedPresets() {
        // Runs only on the first call; later calls return the cached array even if the display
        // changes.
        if (supportedPresets == null)
            detectSupportedPresets();
        return supportedPresets;
    }

    public static class Preset {
        public final String name;
        /** Video width. */
        public final int width;
        /** Video height. */
        public final int height;
        /** Bitrate, for example use 10Mbit for 1080p video. */
        public final int bitrate;
        /** Frames per second. */
        public final int frameRate;
        /** Interval between I-frames. */
        public final int iFrameInterval;

        public Preset(String name, int width, int height, int frameRate, int bitrate, int iFrameInterval) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.bitrate = bitrate;
            this.iFrameInterval = iFrameInterval;
        }

        @Override
        public String toString()
        {
            // Example for 720p: "720p{1280x720, 60 Hz, 5000.0Kbps, 120 iframe interval}", since
            // 5000000 / 1000.0f is 5000.0.
            return name + "{" + width + "x" + height + ", " + frameRate + " Hz, " +
                    bitrate / 1000.0f + "Kbps, " + iFrameInterval + " iframe interval}";
        }
    }
}
