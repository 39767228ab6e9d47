/*
 * Runs a video export on an IntentService worker thread while keeping the device awake and showing
 * a foreground progress notification. A caller first stores a FrameExporter through setExporter
 * and then sends the create-video action. onHandleIntent takes a partial wake lock, and runExport
 * hands the exporter the shared cancel flag and a StatusListener. The listener relays each status
 * as a local broadcast and as a notification update. The static flag lets other code stop the run
 * through cancel(), and a separate action removes the foreground notification afterwards.
 */
package telvorix.visualplayer.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.export.FrameExporter;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.videomaker.R;

public class VideoExportService extends IntentService {

    /**
     * Static so cancel() can reach the running export without an instance; it is reset to false at
     * the start of each export and passed into exportFrames.
     */
    private static AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Shared across intents; a create-video request does nothing while this is null, so
     * setExporter must be called before that intent is sent.
     */
    private static FrameExporter exporter;

    /**
     * Together with lastPercent, this holds what the notification last showed, so showProgress can
     * skip rebuilding when nothing visible changed; the -1 start forces the first call through.
     */
    private String lastStatus = null;
    private byte lastPercent = -1;

    public VideoExportService() {
        super("AudioVision Video Exporter");
    }

    public static void cancel() {
        cancelRequested.set(true);
    }

    private void showProgress(int progress, int max, String status) {
        // Truncates to a whole percent, e.g. 37 of 200 gives 18.5 and then 18; the notification is
        // rebuilt only when that percent or the status text differs from the last shown, so
        // frequent frame callbacks do not repost it every time.
        byte percent = (byte) (progress / (float) max * 100);
        if (percent != lastPercent || status == null || !status.equals(lastStatus)) {
            lastStatus = status;
            lastPercent = percent;
            // A tap opens the main screen on the video-making section, replacing any task that is
            // already open.
            Intent backIntent = new Intent(this, MainActivity.class);
            backIntent.putExtra("telvorix.visualplayer.KEY_NAV_ITEM_ID", R.id.nav_videomaking);
            backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Each rebuild uses a fresh random request code for its PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), backIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String message = status + " " + percent + "%";
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "video")
                    .setSmallIcon(R.drawable.ic_notification_wait_anim_24dp)
                    .setContentIntent(pendingIntent)
                    .setContentTitle("AudioVision Video Exporter")
                    .setOngoing(true)
                    .setProgress(max, progress, false)
                    .setContentText(message)
                    ;
            // The fixed id makes every call replace the same notification, and the first call is
            // what moves the service into the foreground.
            startForeground(83256, notification.build());
        }
    }

    /**
     * Static so it works without a service instance; it uses the application context and a fixed
     * id, so a newer error replaces an older one, and the notification can be dismissed but is not
     * removed by tapping it.
     */
    public static void showError(String error) {
        Context context = App.getAppContext();
        Notification notification = new NotificationCompat.Builder(context, "error")
                .setSmallIcon(R.drawable.ic_error_white_24dp)
                .setContentTitle("AudioVision Video Exporter")
                .setAutoCancel(false)
                .setOngoing(false)
                .setContentText(error)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(74810, notification);
    }

    public static void setExporter(FrameExporter exporter) {
        VideoExportService.exporter = exporter;
    }

    private void runExport(final FrameExporter exporter) {
        Diagnostics.log("VideoExportService.createVideo(" + exporter + ") called");
        final Context context = this;
        // The callbacks come from exportFrames; each status goes both to local receivers as
        // current, max and label, and to the notification.
        StatusListener progressListener = new StatusListener() {
            @Override
            public void onStatus(int current, int max, String status) {
                Diagnostics.log("VideoExportService.onProgressUpdated(" + current + "/" + max + ", " + status + ")");
                Intent broadcastIntent = new Intent("telvorix.visualplayer.VideoExportService.ACTION_UPDATE_PROGRESS");
                // The current value is stored under the same string as the action name, so
                // receivers must read it with that key.
                broadcastIntent.putExtra("telvorix.visualplayer.VideoExportService.ACTION_UPDATE_PROGRESS", current);
                broadcastIntent.putExtra("telvorix.visualplayer.VideoExportService.EXTRA_PROGRESS_MAX", max);
                broadcastIntent.putExtra("telvorix.visualplayer.VideoExportService.EXTRA_PROGRESS_LABEL", status);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                showProgress(current, max, status);
            }

            @Override
            public void onError(String text) {
                showError(text);
            }

            @Override
            public void onFinished(boolean wasCanceled) {
                // notifyComplete runs only for an export that ran to the end; in both cases a
                // finished or a canceled broadcast follows.
                if (!wasCanceled) {
                    exporter.notifyComplete();
                }
                String finishedAction = wasCanceled ? "telvorix.visualplayer.VideoExportService.ACTION_VIDEO_EXPORT_CANCELED"
                        : "telvorix.visualplayer.VideoExportService.ACTION_VIDEO_EXPORT_FINSIHED";
                Intent broadcastIntent = new Intent(finishedAction);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                Diagnostics.log("VideoExportService.onFinished(" + wasCanceled + ")");
            }
        };

        // Runs synchronously on the worker thread, so the wake lock taken in onHandleIntent stays
        // held for as long as the export runs.
        exporter.exportFrames(cancelRequested, progressListener);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Diagnostics.log("VideoExportService received action " + action);
            // IntentService handles intents one at a time, so a stop-foreground request sent
            // during an export is handled only after the export returns.
            switch (action) {
                case "telvorix.visualplayer.services.VideoExportService.ACTION_CREATE_VIDEO": {
                    if (exporter != null) {
                        // Clears any cancel left over from an earlier run before starting.
                        cancelRequested.set(false);
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        // A partial wake lock keeps the CPU running with the screen off, so a long
                        // export is not suspended.
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AVVideoExportServiceLock");
                        wakeLock.acquire();
                        Diagnostics.log("Wake lock acquired");
                        runExport(exporter);
                        wakeLock.release();
                        Diagnostics.log("Wake lock released");
                    }
                    break;
                }
                case "telvorix.visualplayer.services.VideoExportService.ACTION_STOP_FOREGROUND": {
                    // Passing true removes the progress notification instead of leaving it posted.
                    stopForeground(true);
                    break;
                }
            }
        }
    }
}
