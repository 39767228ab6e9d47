// Stand-in for the device's equalizer (android.media.audiofx.Equalizer), which Robolectric leaves
// out: its own AudioEffect shadow answers no band query, so the app would run without one. This
// one offers five bands with their centre frequencies, a level range of -15..+15 dB and three
// presets, keeps the band levels set on it, and starts at the "Normal" preset.
package telvorix.visualplayer.host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

@Implements(Equalizer.class)
public class EqualizerStandIn extends ShadowAudioEffect {

    private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 500}};

    private final short[] levels = PRESET_LEVELS[0].clone();

    /**
     * Priority and audio session are ignored here, so the levels shape no sound, unlike a device's
     * equalizer on that session.
     */
    @Implementation
    protected void __constructor__(int priority, int audioSession) {
    }

    @Implementation
    protected short getNumberOfBands() {
        return (short) levels.length;
    }

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[]{-1500, 1500};
    }

    @Implementation
    protected int getCenterFreq(short band) {
        return CENTER_FREQUENCIES[band];
    }

    @Implementation
    protected short getBandLevel(short band) {
        return levels[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        levels[band] = level;
    }

    @Implementation
    protected short getNumberOfPresets() {
        return (short) PRESETS.length;
    }

    @Implementation
    protected String getPresetName(short preset) {
        return PRESETS[preset];
    }

    @Implementation
    protected void usePreset(short preset) {
        System.arraycopy(PRESET_LEVELS[preset], 0, levels, 0, levels.length);
    }
}
