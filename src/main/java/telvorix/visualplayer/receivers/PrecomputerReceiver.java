/*
 * Relays progress, completion and cancellation broadcasts from the precomputation service to a
 * single StatusListener. getInstance creates the singleton and registers it with
 * LocalBroadcastManager for its three actions on first use only, and VisualizationDataLoader sets
 * the listener through it. When the work ends either way, the receiver clears the loader's active
 * data so another run may start, then asks the service to leave the foreground.
 */
package telvorix.visualplayer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import telvorix.visualplayer.App;
import telvorix.visualplayer.analysis.VisualizationDataLoader;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.services.PrecomputerService;

public class PrecomputerReceiver extends BroadcastReceiver {

    private static PrecomputerReceiver instance;

    StatusListener listener;

    private PrecomputerReceiver() {}

    public static PrecomputerReceiver getInstance() {
        if(instance == null) {
            instance = new PrecomputerReceiver();
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(instance,
                    new IntentFilter(ACTION_UPDATE_PROGRESS));
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(instance,
                    new IntentFilter(ACTION_INITIALIZATION_FINSIHED));
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(instance,
                    new IntentFilter(ACTION_INITIALIZATION_CANCELED));
        }
        return instance;
    }


    /**
     * VisualizationDataLoader.initialize sends this action to start the computation; the stop
     * action below is sent from onReceive.
     */
    public static final String ACTION_INITIALIZE_SOUNDDATA = "telvorix.visualplayer" +
            ".PrecomputerService.ACTION_INITIALIZE_SOUNDDATA";
    public static final String ACTION_STOP_FOREGROUND = "telvorix.visualplayer" +
            ".PrecomputerService.ACTION_STOP_FOREGROUND";
    public static final String ACTION_UPDATE_PROGRESS = "telvorix.visualplayer" +
            ".PrecomputerService.ACTION_UPDATE_PROGRESS";
    public static final String ACTION_INITIALIZATION_FINSIHED = "telvorix.visualplayer" +
            ".PrecomputerService.ACTION_INITIALIZATION_FINSIHED";
    public static final String ACTION_INITIALIZATION_CANCELED = "telvorix.visualplayer" +
            ".PrecomputerService.ACTION_INITIALIZATION_CANCELED";

    public static final String EXTRA_PROGRESS_MAX =
            "telvorix.visualplayer.EXTRA_PROGRESS_MAX";
    public static final String EXTRA_PROGRESS_LABEL =
            "telvorix.visualplayer.EXTRA_PROGRESS_LABEL";


    @Override
    public void onReceive(Context context, Intent intent) {

        // Without a listener every broadcast is ignored, including finish and cancel, so the
        // loader is then not reset and no stop request is sent.
        if(listener == null)
            return;
        String action = intent.getAction();
        switch(action) {
            case PrecomputerReceiver.ACTION_INITIALIZATION_FINSIHED:
            case PrecomputerReceiver.ACTION_INITIALIZATION_CANCELED:
                VisualizationDataLoader.reset();
                // Notify the listener whether it has finished or has been canceled
                listener.onFinished(
                        action.equals(PrecomputerReceiver.ACTION_INITIALIZATION_CANCELED));

                // The stop request goes through startService, which hands this intent to the
                // service with ACTION_STOP_FOREGROUND as its action.
                Intent stopService = new Intent(context, PrecomputerService.class);
                stopService.setAction(PrecomputerReceiver.ACTION_STOP_FOREGROUND);
                context.startService(stopService);
                break;
            case PrecomputerReceiver.ACTION_UPDATE_PROGRESS:
                // The progress value travels in an extra keyed by the action name itself and
                // defaults to 0; max defaults to 100, and the label is null when absent.
                int progress = intent.getIntExtra(PrecomputerReceiver.ACTION_UPDATE_PROGRESS,
                        0);
                int max = intent.getIntExtra(
                    PrecomputerReceiver.EXTRA_PROGRESS_MAX, 100);
                String label = intent.getStringExtra(PrecomputerReceiver.EXTRA_PROGRESS_LABEL);
                listener.onStatus(progress, max, label);
                break;
        }
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }
}
