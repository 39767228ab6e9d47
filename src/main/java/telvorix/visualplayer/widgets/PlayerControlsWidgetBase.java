/*
 * Builds the remote views for a home-screen playback widget and pushes them to the widget host.
 * onUpdate calls updateWidget once for each widget id. updateWidget takes the song from App's
 * current song or, if none is loaded, from a MediaStore lookup by the song id saved in
 * preferences. It then fills in the title, plus the artist and album art for the large layout,
 * makes those views open PlayerActivity, and wires the play/pause, next and previous buttons to
 * PlayerService actions. Subclasses only choose the layout, through getLayoutResId.
 */
package telvorix.visualplayer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import java.util.Random;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.services.PlayerService;
import telvorix.visualplayer.videomaker.R;

public abstract class PlayerControlsWidgetBase extends AppWidgetProvider {

    /**
     * Maps a button index to a PlayerService action: 0 is previous, 1 play/pause, 2 next and 3
     * stop. Any other index throws ArrayIndexOutOfBoundsException.
     */
    private PendingIntent createActionIntent(Context context, int button) {
        String actions[] = new String[]{"telvorix.visualplayer.playerservice.PREV", "telvorix.visualplayer.playerservice.PLAY_PAUSE",
                "telvorix.visualplayer.playerservice.NEXT", "telvorix.visualplayer.playerservice.STOP"};
        Intent i = new Intent(actions[button]);
        i.setClass(context, PlayerService.class);
        i.putExtra("telvorix.visualplayer.playerservice.FROM_WIDGET", true);
        // Every button uses request code 0, but each has a different action, so the system keeps a
        // separate PendingIntent for each one. FLAG_UPDATE_CURRENT refreshes the extras of a
        // PendingIntent that already exists.
        return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResId());
        Song song = App.getCurrentSong();
        if (song == null) {
            // No song loaded in memory: fall back to the last song id stored in preferences
            SharedPreferences preferences = context.getSharedPreferences(
                    "telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE);
            // The default of -1 means no song id was saved, and in that case the MediaStore lookup
            // is skipped.
            long currentSongId = preferences.getLong("telvorix.visualplayer.KEY_PLAYER_SONGID", -1L);
            if (currentSongId != -1) {
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Cursor c = context.getContentResolver().query(uri, new String[]{
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.TITLE
                        },
                        MediaStore.Audio.Media._ID + "=" + currentSongId, null, null);
                // If the cursor is null or has no row, song stays null and the name view shows the
                // placeholder text.
                if (c != null) {
                    if (c.moveToFirst()) {
                        // Only the id and title are read here, so artist and album stay null. The
                        // large layout then shows "No artist" and its layout's own album art.
                        song = new Song(currentSongId, c.getString(1), null, null, null);
                    }
                    c.close();
                }
            }
        }
        if (song != null) {
            views.setTextViewText(R.id.widget_controls_name, song.title);
        } else {
            views.setTextViewText(R.id.widget_controls_name, "No song selected");
        }
        {
            Intent intent = new Intent(context, PlayerActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(PlayerActivity.class);
            stackBuilder.addNextIntent(intent);
            // A random request code from 0 to 999 usually gives each update its own PendingIntent.
            // On the large layout, the artist and art views reuse this same intent.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(new Random().nextInt(1000), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_controls_name, pendingIntent);
            // getLayoutId returns the id given to the constructor, so only the large subclass
            // enters this branch.
            if (views.getLayoutId() == R.layout.player_controls_widget_large) {
                if (song != null && song.artist != null) {
                    views.setTextViewText(R.id.widget_controls_artist, song.artist.name);
                } else {
                    views.setTextViewText(R.id.widget_controls_artist, "No artist");
                }
                views.setOnClickPendingIntent(R.id.widget_controls_artist, pendingIntent);
                views.setOnClickPendingIntent(R.id.widget_controls_albumart, pendingIntent);
                // Each update sends a new view set, so the art is set on every one.
                if (song != null && song.album != null) {
                    song.album.setWidgetArt(context, views, R.id.widget_controls_albumart, new int[]{appWidgetId});
                }
            }
        }
        // The pause icon shows only when the app is ready and the service exists, is prepared and
        // is playing. In every other case, including a null service, the play icon shows.
        // Short-circuit evaluation keeps prepared and isPlaying from being read on a null service.
        int playIcon = (App.ready && App.playerService != null
                && App.playerService.prepared
                && App.playerService.isPlaying()) ?
                R.drawable.ic_pause_white_36dp :
                R.drawable.ic_play_arrow_white_36dp;

        views.setOnClickPendingIntent(R.id.widget_controls_play_pause, createActionIntent(context, 1));
        views.setOnClickPendingIntent(R.id.widget_controls_next, createActionIntent(context, 2));
        views.setOnClickPendingIntent(R.id.widget_controls_prev, createActionIntent(context, 0));

        views.setImageViewResource(R.id.widget_controls_play_pause, playIcon);

        // This sends the whole view set for this id, so any view not set above keeps the layout's
        // default.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array updates nothing.
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Package-private, so only classes in this package can supply the layout that updateWidget
     * inflates.
     */
    abstract int getLayoutResId();

}
