// Stand-in for MediaExtractor.getSampleTime, which Robolectric's extractor leaves out (it returns 0
// for every sample). The device's extractor gives the time of the sample at the read position; the
// tracks that Device adds are 16-bit PCM, so that is the position's byte count over the bytes per
// second of the track's format, or -1 once no sample is left. Registered in robolectric.properties.
package telvorix.visualplayer.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class ExtractorSampleTime extends ShadowMediaExtractor {

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        if (track < 0)
            return -1;
        int position = ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
        byte[] samples = ReflectionHelpers.getField(ReflectionHelpers.<java.util.List<?>>getField(this, "tracks").get(track), "sampleData");
        if (position >= samples.length)
            return -1;
        MediaFormat format = getTrackFormat(track);
        // Counts two bytes per sample whatever the format's PCM encoding, so only 16-bit tracks
        // get true times.
        long bytesPerSecond = 2L * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        return position * 1000000L / bytesPerSecond;
    }
}
