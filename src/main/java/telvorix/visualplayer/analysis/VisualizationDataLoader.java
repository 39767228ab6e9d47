package telvorix.visualplayer.analysis;

import android.content.Context;
import android.content.Intent;

import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.receivers.PrecomputerReceiver;
import telvorix.visualplayer.services.PrecomputerService;

/**
 * Wraps one WaveformAnalyzer per song. The static activeData and activeSource mark the single run
 * that PrecomputerService was last started for.
 */
public class VisualizationDataLoader {

    private final WaveformAnalyzer data;
    private final int frameRate;
    private final Song source;
    private static WaveformAnalyzer activeData = null;
    private static Song activeSource;

    public VisualizationDataLoader(Song song, int frameRate) {
        source = song;
        this.frameRate = frameRate;
        // The analyzer is created here with the app context, even if initialize() is never called.
        data = new WaveformAnalyzer(App.getAppContext(), song, frameRate);
    }

    /**
     * Sets the listener which gets notified on progress changes and when finished
     * @param listener listens for progress
     */
    public static void setProgressListener(StatusListener listener) {
        PrecomputerReceiver.getInstance(). setListener(listener);
    }

    /**
     * Checks whether {@link #initialize(StatusListener)} was called and {@link #reset()} wasn't called since
     * @return whether {@link #initialize(StatusListener)} was called and the data didn't get cleared yet
     */
    public static boolean isInitialized() {
        return activeData != null;
    }

    public static synchronized WaveformAnalyzer getActiveData() {
        return activeData;
    }

    public static synchronized Song getActiveSource() {
        return activeSource;
    }

    /**
     * Clears the static data (the given WaveformAnalyzer) so a new WaveformAnalyzer can be set
     */
    public static void reset() {
        // Only activeData is cleared; getActiveSource() still returns the last song afterwards.
        activeData = null;
    }

    public static void stopPrecomputing() {
        PrecomputerService.cancel();
    }

    public WaveformAnalyzer getData() {
        return data;
    }

    /**
     * Starts the PrecomputerService to calculate the sound data.<br>
     * Subsequent calls of the function do nothing until {@link #reset()} was called.
     * @param listener the object which should be notified when the process has finished
     * @return whether this run started the calculation
     */
    public boolean initialize(StatusListener listener) {

        // activeData is the only guard against starting a second run. PrecomputerReceiver clears
        // it through reset() when a run finishes or is canceled.
        if(activeData == null) {
            Diagnostics.log("VisualizationDataLoader.initialize()");
            Context context = data.getContext();
            // This is set before startService, so any further call returns false even before the
            // service has begun working.
            activeData = data;
            activeSource = source;
            // A null listener keeps whatever listener the receiver already has.
            if(listener != null)
                setProgressListener(listener);
            Intent intent = new Intent(context, PrecomputerService.class);
            intent.setAction(PrecomputerReceiver.ACTION_INITIALIZE_SOUNDDATA);
            context.startService(intent);
            Diagnostics.log("Intent service sent to the PrecomputerService)");
            return true;
        }
        return false;

    }

    public Song getSource() {
        return source;
    }
}
