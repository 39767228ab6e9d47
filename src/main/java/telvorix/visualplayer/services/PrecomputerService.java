/*
 * Runs visualization precomputation on the worker thread of the base IntentService. An initialize
 * intent resets the shared cancel flag, holds a partial wake lock and hands the active analyzer to
 * precompute. The analyzer's status callback relays each step both as a local broadcast and as a
 * foreground progress notification, and its finish callback broadcasts a canceled or finished
 * action. A separate intent drops the foreground state, and static helpers post error and finished
 * notifications through the application context, so they need no service instance.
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
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.analysis.VisualizationDataLoader;
import telvorix.visualplayer.analysis.WaveformAnalyzer;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

/**
 * Precomputes visualization data as a foreground service. Shows a progress
 * notification and sends progress and results via local broadcasts.
 */
public class PrecomputerService extends IntentService {

    /**
     * Static so that cancel() can reach a running job without a service instance; the same object
     * is passed to the analyzer, and only a new initialize intent sets it back to false.
     */
    private static AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Only raises the flag; it does not stop the foreground state or remove any notification by
     * itself.
     */
    public static void cancel() {
        cancelRequested.set(true);
    }

    public PrecomputerService() {
        // The string names the worker thread that the base class creates for onHandleIntent.
        super("AudioVision Precomputer");
    }

    /**
     * Each call passes the same notification id to startForeground, so every status update
     * replaces one ongoing notification instead of adding another.
     */
    private void showProgressNotification(int value, int maxValue, String label) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("telvorix.visualplayer.KEY_NAV_ITEM_ID", R.id.nav_videomaking);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fresh random request code with FLAG_UPDATE_CURRENT keeps this intent's extras from
        // being merged into a pending intent created earlier with another code.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(
                this,
                new Random().nextInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The percent is value divided by maxValue, times 100, cast to byte, which truncates; for
        // example, 37 of 120 gives 30.83, shown as "30%".
        startForeground(
                1924701,
                new NotificationCompat.Builder(this, "video")
                        .setSmallIcon(R.drawable.ic_notification_wait_anim_24dp)
                        .setContentIntent(mainPendingIntent)
                        .setContentTitle("AudioVision Precomputer")
                        .setOngoing(true)
                        .setProgress(maxValue, value, false)
                        .setContentText(label + " " + (byte) (((float) value / maxValue) * 100) + "%")
                        .build()
        );
    }

    /**
     * Static and built from the application context, so the analyzer's error callback can post it
     * while no activity is showing.
     */
    public static void showErrorNotification(String message) {
        Context context = App.getAppContext();
        Notification notification = new NotificationCompat.Builder(context, "error")
                .setSmallIcon(R.drawable.ic_error_white_24dp)
                .setContentTitle("AudioVision Precomputer")
                .setAutoCancel(false)
                .setOngoing(false)
                .setContentText(message)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Error and finished notifications share this id, so whichever is posted later replaces
        // the other.
        notificationManager.notify(624701, notification);
    }

    public static void showFinishedNotification(Song song) {
        Context context = App.getAppContext();
        Intent intent = new Intent(context, PlayerActivity.class);
        // PlayerActivity receives the song id together with a request to start playing it when the
        // notification is tapped.
        intent.putExtra("telvorix.visualplayer.EXTRA_START_PLAYING", true);
        intent.putExtra("telvorix.visualplayer.EXTRA_SONG_ID", song.id);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The parent stack is added so that back navigation from the player leads to its declared
        // parent activity instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(PlayerActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent playerPendingIntent = stackBuilder.getPendingIntent(
                new Random().nextInt(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, "video")
                .setSmallIcon(R.drawable.ic_check_circle_white_24dp)
                .setContentIntent(playerPendingIntent)
                .setContentTitle("AudioVision Precomputer")
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText("Finished precomputing: " + song.title)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(624701, notification);
    }

    /**
     * The callbacks send their broadcasts through this service instance, captured before the
     * anonymous class.
     */
    private void precompute(WaveformAnalyzer visualizationData) {
        final PrecomputerService service = this;
        Diagnostics.log("initializeSoundData(" + visualizationData + ")");
        visualizationData.initialize(cancelRequested, new StatusListener() {
            @Override
            public void onError(String message) {
                showErrorNotification(message);
            }

            @Override
            public void onFinished(boolean canceled) {
                // The canceled argument chooses which of the two actions receivers get; neither
                // broadcast carries extras.
                String status = canceled
                        ? "telvorix.visualplayer.PrecomputerService.ACTION_INITIALIZATION_CANCELED"
                        : "telvorix.visualplayer.PrecomputerService.ACTION_INITIALIZATION_FINSIHED";
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(service);
                lbm.sendBroadcast(new Intent(status));
                Diagnostics.log("visualizationData.onFinished: " + canceled);
            }

            @Override
            public void onStatus(int value, int maxValue, String label) {
                Intent intent = new Intent("telvorix.visualplayer.PrecomputerService.ACTION_UPDATE_PROGRESS");
                // The progress value is stored under the action string itself as the extra key, so
                // receivers must read it with that key.
                intent.putExtra("telvorix.visualplayer.PrecomputerService.ACTION_UPDATE_PROGRESS", value);
                intent.putExtra("telvorix.visualplayer.EXTRA_PROGRESS_MAX", maxValue);
                intent.putExtra("telvorix.visualplayer.EXTRA_PROGRESS_LABEL", label);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(service);
                lbm.sendBroadcast(intent);
                showProgressNotification(value, maxValue, label);
                Diagnostics.log("visualizationData.onProgressUpdated: " + value + "/" + maxValue + ", " + label);
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action = workIntent.getAction();
        Diagnostics.log("PrecomputerService received intent " + action);
        // Actions other than the two listed fall through and do nothing.
        switch (action) {
            case "telvorix.visualplayer.PrecomputerService.ACTION_STOP_FOREGROUND":
                stopForeground(true);
                break;
            case "telvorix.visualplayer.PrecomputerService.ACTION_INITIALIZE_SOUNDDATA":
                // Cleared before the run starts, so a cancel left over from an earlier run or sent
                // while idle does not abort this one.
                cancelRequested.set(false);
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "AVPrecomputerServiceLock");
                // A partial wake lock keeps the CPU running while the screen is off; it is
                // released only once precompute returns.
                wakeLock.acquire();
                Diagnostics.log("WakeLock acquired");

                WaveformAnalyzer visualizationData = VisualizationDataLoader.getActiveData();
                // No data to analyze is treated as a caller error and thrown rather than skipped.
                if (visualizationData == null) {
                    throw new IllegalStateException("PrecomputerService received intent to precompute null VisualizationData");
                }
                precompute(visualizationData);

                wakeLock.release();
                Diagnostics.log("WakeLock released");
                break;
        }
    }
}
