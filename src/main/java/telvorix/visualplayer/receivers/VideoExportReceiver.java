/*
 * Relays video export broadcasts to one StatusListener, using the same lazily created,
 * once-registered singleton pattern as the precomputation receiver. Unlike that receiver, it
 * handles finish and cancel even when no listener is set: the exporter held by ExportManager is
 * cleared and the export service is asked to stop its foreground state in every such case.
 */
package telvorix.visualplayer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import telvorix.visualplayer.App;
import telvorix.visualplayer.export.ExportManager;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.services.VideoExportService;

public class VideoExportReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE_PROGRESS = "telvorix.visualplayer" +
            ".VideoExportService.ACTION_UPDATE_PROGRESS";
    public static final String ACTION_VIDEO_EXPORT_FINSIHED = "telvorix.visualplayer" +
            ".VideoExportService.ACTION_VIDEO_EXPORT_FINSIHED";
    public static final String ACTION_VIDEO_EXPORT_CANCELED = "telvorix.visualplayer" +
            ".VideoExportService.ACTION_VIDEO_EXPORT_CANCELED";
    public static final String EXTRA_PROGRESS_MAX = "telvorix.visualplayer" +
            ".VideoExportService.EXTRA_PROGRESS_MAX";
    public static final String EXTRA_PROGRESS_LABEL = "telvorix.visualplayer" +
            ".VideoExportService.EXTRA_PROGRESS_LABEL";


    private static VideoExportReceiver instance;

    StatusListener listener;

    private VideoExportReceiver() {
    }

    /**
     * The first call creates the instance and registers it for the three export actions; later
     * calls return the same object without registering again.
     */
    public static VideoExportReceiver getInstance() {
        if (instance == null) {
            instance = new VideoExportReceiver();
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(instance,
                    new IntentFilter(ACTION_UPDATE_PROGRESS));
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(instance,
                    new IntentFilter(ACTION_VIDEO_EXPORT_FINSIHED));
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(instance,
                    new IntentFilter(ACTION_VIDEO_EXPORT_CANCELED));
        }
        return instance;
    }


    /**
     * Only one listener is kept; setting another replaces it, and null silences notifications
     * without stopping the cleanup on finish or cancel.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        switch (action) {
            case VideoExportReceiver.ACTION_VIDEO_EXPORT_FINSIHED:
            case VideoExportReceiver.ACTION_VIDEO_EXPORT_CANCELED:
                // Runs before the listener check, so the exporter is released even if nothing is
                // listening.
                ExportManager.clearExporter();
                if(listener != null)
                // Notify the listener whether it has finished or has been canceled
                    listener.onFinished(
                            action.equals(VideoExportReceiver.ACTION_VIDEO_EXPORT_CANCELED));

                // The listener has already been told the result before the service is asked to
                // stop.
                Intent stopService = new Intent(context, VideoExportService.class);
                stopService.setAction("telvorix.visualplayer.services.VideoExportService.ACTION_STOP_FOREGROUND");
                context.startService(stopService);
                break;
            case VideoExportReceiver.ACTION_UPDATE_PROGRESS:
                if(listener != null) {
                    // Progress is read from an extra named after the action itself and defaults to
                    // 0 when missing; max falls back to 100 and the label to null.
                    int progress = intent.getIntExtra(ACTION_UPDATE_PROGRESS,
                            0);
                    int max = intent.getIntExtra(
                            EXTRA_PROGRESS_MAX, 100);
                    String label = intent.getStringExtra(EXTRA_PROGRESS_LABEL);
                    listener.onStatus(progress, max, label);
                }
                break;
        }
    }
}
