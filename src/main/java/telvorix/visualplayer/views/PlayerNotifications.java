/*
 * Builds the custom media-control notification used during playback. ControlsBuilder holds two
 * RemoteViews, a compact layout and an expanded one. Each setter writes its text, icon or click
 * intent into them and returns the builder for chaining. build() wraps both views in a
 * notification on the "playback" channel. Because the views keep every action applied so far,
 * calling build() again after more setters yields a notification with the combined state.
 */
package telvorix.visualplayer.views;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import telvorix.visualplayer.videomaker.R;

public class PlayerNotifications {
    public static class ControlsBuilder {

        private final Context context;
        /**
         * The compact layout gets the title, the toggle icon and the button intents, but not the
         * artist.
         */
        private final RemoteViews collapsedViews;
        /**
         * The expanded layout is the only one that shows the artist line.
         */
        private final RemoteViews expandedViews;
        /**
         * This is kept apart from the views because it belongs to the notification itself; it
         * stays null if setContentIntent is never called.
         */
        private PendingIntent contentIntent;

        public ControlsBuilder(Context context) {
            this.context = context;
            this.collapsedViews = new RemoteViews(context.getPackageName(), R.layout.notification_music_controls);
            this.expandedViews = new RemoteViews(context.getPackageName(), R.layout.notification_big_music_controls);
        }

        public ControlsBuilder setArtist(String artist) {
            expandedViews.setTextViewText(R.id.controls_notification_artist, artist);
            return this;
        }

        /**
         * Public visibility shows the controls on the lock screen, and max priority ranks them
         * high among notifications.
         */
        public Notification build() {
            return new NotificationCompat.Builder(context, "playback")
                    .setContentIntent(contentIntent)
                    .setCustomBigContentView(expandedViews)
                    .setContent(collapsedViews)
                    .setSmallIcon(R.drawable.ic_app_notification_24dp)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
        }

        public ControlsBuilder setContentIntent(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public ControlsBuilder setTitle(String title) {
            expandedViews.setTextViewText(R.id.controls_notification_title, title);
            collapsedViews.setTextViewText(R.id.controls_notification_title, title);
            return this;
        }

        /**
         * The button shows pause while playing and play while paused, so it always offers the
         * action a tap would take.
         */
        public ControlsBuilder setPlaying(boolean isPlaying) {
            int toggleIcon = R.drawable.ic_play_arrow_white_36dp;
            if (isPlaying)
                toggleIcon = R.drawable.ic_pause_white_36dp;
            expandedViews.setImageViewResource(R.id.controls_notification_toggle, toggleIcon);
            collapsedViews.setImageViewResource(R.id.controls_notification_toggle, toggleIcon);
            return this;
        }

        /**
         * Each button intent is bound to the same view id in both layouts, so the control works
         * whether the notification is collapsed or expanded.
         */
        public ControlsBuilder setCloseIntent(PendingIntent closeIntent) {
            expandedViews.setOnClickPendingIntent(R.id.controls_notification_close, closeIntent);
            collapsedViews.setOnClickPendingIntent(R.id.controls_notification_close, closeIntent);
            return this;
        }

        public ControlsBuilder setToggleIntent(PendingIntent toggleIntent) {
            expandedViews.setOnClickPendingIntent(R.id.controls_notification_toggle, toggleIntent);
            collapsedViews.setOnClickPendingIntent(R.id.controls_notification_toggle, toggleIntent);
            return this;
        }

        public ControlsBuilder setNextIntent(PendingIntent nextIntent) {
            expandedViews.setOnClickPendingIntent(R.id.controls_notification_next, nextIntent);
            collapsedViews.setOnClickPendingIntent(R.id.controls_notification_next, nextIntent);
            return this;
        }

        public ControlsBuilder setPrevIntent(PendingIntent prevIntent) {
            expandedViews.setOnClickPendingIntent(R.id.controls_notification_prev, prevIntent);
            collapsedViews.setOnClickPendingIntent(R.id.controls_notification_prev, prevIntent);
            return this;
        }
    }
}
