package telvorix.visualplayer.services;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.MediaController;

import java.util.Random;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.listener.Refreshable;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.receivers.MusicIntentReceiver;
import telvorix.visualplayer.views.PlayerNotifications;
import telvorix.visualplayer.widgets.PlayerControlsWidget;
import telvorix.visualplayer.widgets.PlayerControlsWidgetLarge;

/**
 * This is an Android bound service used as the music player.
 *
 * Used as a singleton from App.playerService.
 */
public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    /**
     * Listeners receive the wall-clock time at which the current song would have started if it had
     * played from 0 without pause, so they can derive the position as now minus that value.
     */
    public interface PositionListener {
        void onPositionChanged(long playbackStartTime);
    }


    /**
     * Example: at System.currentTimeMillis() 100000 with the player at 30000 ms, this holds 70000.
     */
    private long playbackStartTime; // Updated by start and seekTo
    private PositionListener positionListener;

    MediaPlayer mediaPlayer;
    MediaSessionCompat mediaSession;
    MediaControllerCompat.TransportControls transportControls;
    AudioManager audioManager;

    // public access, should probably be setting and getting via a function.
    public Equalizer equalizer;
    private short[] bandLevels; // Level for each equalizer band

    /**
     * Only transient and permanent loss are handled. Other focus changes, including regaining
     * focus, are ignored, so playback never resumes by itself.
     */
    final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(audioFocusListener);
                    pause();
                    break;
            }
        }
    };

    /**
     * Set false by playUri before the player is reset, and true in onPrepared.
     */
    public boolean prepared = false;
    /**
     * -1 means no seek is pending. Any other value also makes playCurrent reload the song, so
     * onPrepared can apply it.
     */
    public int pendingSeekPosition = -1;
    /**
     * Index into App.getSongs() of the song last handed to the player, or the last index
     * remembered when there was no song; -1 before anything was played.
     */
    private int playingIndex = -1;
    /**
     * Time of the last playPrevious call, used to tell a quick second press from a fresh one.
     */
    long lastPreviousTime = -1;

    /**
     * Time of the last media button click
     */
    private long lastButtonTime = 0;
    /**
     * Maximum time between button clicks that it's still a double/triple click
     */
    private final int clickWindowMs = 300;
    /**
     * How often has the button been clicked in quick succession
     */
    private int clickCount = 0;





    // region Binder and Service implementation

    public class LocalBinder extends Binder {
        // Currently empty, because there aren't any public methods.
        // If there are ever methods that we want the other components to call,
        // implement via methods in this class that call the service.
    }

    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The repeat mode is read on every completion. Values other than 0, 1 and 2 do nothing and
        // leave the player at the end of the track.
        int repeatType = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE).getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", 0);
        switch (repeatType) {
            case 0: // No repeat
                playNext();
                break;
            case 1: // Repeat this song
                seekTo(0);
                start();
                break;
            case 2: // Stop after playing this song
                // pause runs first, so the position saved to preferences is the one at the end of
                // the track, not 0.
                pause();
                seekTo(0);
                break;
        }
    }


    /**
     * Set up the objects the first time the service started.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The singleton is published before the player and equalizer exist, and even if equalizer
        // setup fails.
        App.playerService = this;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // Initialize equalizer with default
        try {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(true);

            // The device's own band levels are captured before any saved levels are loaded, so
            // setEqualizerEnabled(false) can restore them.
            bandLevels = new short[equalizer.getNumberOfBands()];

            /** Initialize band levels */
            for (short i = 0; i < bandLevels.length; i++) {
                bandLevels[i] = equalizer.getBandLevel(i);
            }
            // Load settings from file if it should be enabled
            if (isEqualizerEnabled()) {
                loadEqualizerSettings();
            }
        } catch (Exception ex) {
            // On any failure both fields become null. The equalizer methods check equalizer or
            // bandLevels for null and then do nothing.
            ex.printStackTrace();
            equalizer = null;
            bandLevels = null;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // App is initialised here only when storage permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            App.init(this, false);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown reads isPlaying and the position from the player, so it has to run before the
        // player is released.
        shutdown();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (mediaSession != null) {
            mediaSession.release();
        }

        if (equalizer != null) {
            equalizer.setEnabled(false);
            equalizer.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        System.out.println("Media player error! What:" + what + " Extra: " + extra);
        // Returning false makes MediaPlayer call onCompletion next, so an error runs the repeat
        // logic like a normal end of track.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (App.playbackStarted) {
            // The song restored at launch resumes at the persisted position while it stays
            // selected. A pending seek below overrides it.
            seekTo(getPrefs().getInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0));
        } else {
            // A newly selected song starts at its beginning, so a new launch that restores it
            // does not resume it at the position saved for the previous song.
            getPrefs().edit().putInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0).commit();
        }
        if (pendingSeekPosition != -1) {
            seekTo(pendingSeekPosition);
            pendingSeekPosition = -1;
        }
        // Preparation always ends in playback. Loading a song means playing it.
        start();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if (!TextUtils.isEmpty(intentAction)) {
                // A widget intent that arrives before App is ready is replayed with the same
                // arguments from the ready callback. Other intents are handled at once.
                if (!App.ready && intent.getBooleanExtra("telvorix.visualplayer.playerservice.FROM_WIDGET", false)) {
                    App.setReadyCallback(new Refreshable() {
                        @Override
                        public void refresh() {
                            onStartCommand(intent, flags, startId);
                        }
                    });
                } else {
                    if (intentAction.equals("telvorix.visualplayer.playerservice.PLAY_PAUSE")) {
                        if (isPlaying()) {
                            pause();
                        } else {
                            playCurrent();
                        }
                    }
                    else if (intentAction.equals("telvorix.visualplayer.playerservice.PREV")) {
                        playPrevious();
                    }
                    else if (intentAction.equals("telvorix.visualplayer.playerservice.NEXT")) {
                        playNext();
                    }
                    else if (intentAction.equals("telvorix.visualplayer.playerservice.STOP")) {
                        shutdown();
                    }
                }
            }
        }

        // The system will not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Helper method to create a pending intent
     * to send something to this service
     * with the given action
     * @param index The index for the action in the actions String array
     * @return the pending intent
     */
    private PendingIntent createActionIntent(int index) {
        // Index order is 0 PREV, 1 PLAY_PAUSE, 2 NEXT, 3 STOP. Request code 0 is shared, and the
        // differing actions keep the four PendingIntents distinct.
        String[] actions = {
                "telvorix.visualplayer.playerservice.PREV",
                "telvorix.visualplayer.playerservice.PLAY_PAUSE",
                "telvorix.visualplayer.playerservice.NEXT",
                "telvorix.visualplayer.playerservice.STOP"
        };
        Intent intent = new Intent(actions[index]);
        intent.setClass(this, PlayerService.class);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    // endregion


    // region High-Level playback control. Use these for user interaction!

    /**
     * Play the song indicated by App.getCurrentIndex()
     */
    public void playCurrent() {
        Song currentSong = App.getCurrentSong();
        // With no current song only the index is stored. playingIndex can then be negative, so the
        // next call with a valid song reloads it.
        if (App.getCurrentIndex() < 0 || currentSong == null) {
            // No current song, so only remember the current index
            playingIndex = App.getCurrentIndex();
            return;
        }

        // check to see if we need to reset, or just come out
        if(playingIndex >= 0 && App.getSongs().get(playingIndex).id == currentSong.id && pendingSeekPosition == -1) {
            // Just continue playing the current song.
            if(!mediaPlayer.isPlaying()) {
                // And only do that if the current song is paused
                start();
            }
            return;
        }

        playingIndex = App.getCurrentIndex(); // Remember which index we play, so we can check if the song changes and whether we should restart playback in playCurrent.
        playSongById(App.getSongs().get(App.getCurrentIndex()).id);
    }

    /**
     * Play the Song with the given ID
     * @param songId The id of a song in the MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
     */
    public void playSongById(long songId) {
        playUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
    }

    /**
     * Play the Song indicated by the given Uri.
     * @param uri indicates a Song
     */
    public void playUri(Uri uri) {
        // Playback continues asynchronously in onPrepared. If setDataSource fails, the error is
        // only logged and prepared stays false.
        prepared = false; // Whether the MediaPlayer is ready to be played.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            System.out.println("MUSIC SERVICE: Error setting data source:");
            ex.printStackTrace();
        }
    }



    public void setPositionListener(PositionListener listener) {
        positionListener = listener;
    }

    public void setEqualizerEnabled(boolean enabled) {
        // Enabling applies the saved levels. Disabling writes back the levels captured in
        // onCreate. The Equalizer object stays enabled either way, and the preference is written
        // even when no equalizer exists.
        if (enabled) {
            loadEqualizerSettings();
        } else if (bandLevels != null) {
            // Restore the initial band levels
            for (short i = 0; i < bandLevels.length; i++) {
                equalizer.setBandLevel(i, bandLevels[i]);
            }
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("telvorix.visualplayer.KEY_EQUALIZER_ENABLED", enabled).commit();
    }

    public void pauseAndSave(boolean rebuildSession) {
        mediaPlayer.pause();

        // Save position
        getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE)
                .edit()
                .putInt("telvorix.visualplayer.KEY_PLAYER_POSITION", getCurrentPosition())
                .putInt("telvorix.visualplayer.KEY_PLAYER_DURATION", getDuration())
                .commit();

        if (isPlaying()) {
            pendingSeekPosition = getCurrentPosition();
            mediaPlayer.stop();
        }

        // pause() passes true, so the session and notification are rebuilt to show the paused
        // state. shutdown() passes false and skips this.
        if (rebuildSession) {
            setupMediaSession();
        }
    }

    /**
     * Each band is stored under KEY_EQUALIZER_BAND_ plus its index. Returns false when there is no
     * equalizer or the commit fails.
     */
    public boolean saveEqualizerSettings() {
        boolean success = false;
        if (equalizer != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                short level = equalizer.getBandLevel(i);
                editor.putInt("telvorix.visualplayer.KEY_EQUALIZER_BAND_" + i, level);
            }
            success = editor.commit();
        }
        return success;
    }

    public boolean loadEqualizerSettings() {
        boolean success = false;
        if (equalizer != null) {
            SharedPreferences prefs = getPrefs();
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                // A band with no saved value falls back to its current level and stays unchanged.
                // The cast is lossless because saved values come from getBandLevel shorts.
                int level = prefs.getInt("telvorix.visualplayer.KEY_EQUALIZER_BAND_" + i, equalizer.getBandLevel(i));
                equalizer.setBandLevel(i, (short) level);
            }
            success = true;
        }
        return success;
    }




    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    public boolean isEqualizerEnabled() {
        return getPrefs().getBoolean("telvorix.visualplayer.KEY_EQUALIZER_ENABLED", false);
    }

    public void playNext() {
        int shuffleType = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE).getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0);
        // 0 picks a random song from the shuffle queue. 1 steps through the queue with
        // wrap-around. Other values do nothing.
        switch (shuffleType) {
            case 0: // Shuffle
                playRandom();
                break;
            case 1: // Repeat Queue, play next song in queue
                int newQueueIndex = App.getCurrentQueueIndex() + 1;
                if (newQueueIndex >= App.getQueue().size()) {
                    // Wraps to the start, e.g. with a queue of 5 songs, index 4 goes to 0.
                    newQueueIndex = 0;
                }
                App.selectSong(App.getQueue().get(newQueueIndex));
                playCurrent();
                break;
        }
    }

    public void playPrevious() {
        long thisPreviousTime = System.currentTimeMillis();
        // Small timeout in case the button is pressed twice extremely fast
        if (App.preferences.getBoolean("telvorix.visualplayer.KEY_REWIND_FIRST", true)
                && getCurrentPosition() >= 5000
                && (thisPreviousTime - lastPreviousTime) >= 1000) {
            seekTo(0);
        }
        else {
            int shuffleType = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE).getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0);
            switch (shuffleType) {
                case 0: // Shuffle
                    // Previous track from playing history
                    if (App.getHistory().size() > 1) {
                        // The last history entry is dropped and the entry before it becomes
                        // current. With one entry or none, the history is cleared and a random
                        // song plays.
                        App.getHistory().remove(App.getHistory().size() - 1);
                        App.setCurrentSong(App.getHistory().get(App.getHistory().size() - 1), false);
                        playCurrent();
                    } else {
                        App.getHistory().clear();
                        playRandom();
                    }
                    break;
                case 1: // Repeat Queue, play previous song in queue
                    int newQueueIndex = App.getCurrentQueueIndex() - 1;
                    if (newQueueIndex < 0) {
                        // Wraps to the end, e.g. index 0 in a queue of 5 goes to 4.
                        newQueueIndex = App.getQueue().size() - 1;
                    }
                    App.selectSong(App.getQueue().get(newQueueIndex));
                    playCurrent();
                    break;
            }
        }
        // Recorded on every call, including calls that only rewound.
        lastPreviousTime = thisPreviousTime;
    }



    /**
     * Choose a random song from the shuffle queue and play it.
     */
    public void playRandom() {
        if (App.getShuffleQueue().size() == 0) {
            // When the shuffle queue is empty, removeFromShuffle(null) is called before checking
            // again. If it is still empty, nothing plays.
            App.removeFromShuffle(null);
        }
        if (App.getShuffleQueue().size() > 0) {
            Random random = new Random();
            Song song = App.getShuffleQueue().get(random.nextInt(App.getShuffleQueue().size()));
            App.selectSong(song);
            // The chosen song leaves the shuffle queue, so it is not picked again until the queue
            // runs empty.
            App.removeFromShuffle(song);
            playCurrent();
        }
    }





    @Override
    public int getAudioSessionId() {
        // -1 signals that there is no player.
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : -1;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // The reported position never exceeds the duration.
        return Math.min(
                mediaPlayer.getCurrentPosition(),
                mediaPlayer.getDuration()
        );
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Toggle play and pause
     * @return Now playing or not
     */
    public boolean togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            playCurrent();
        }
        // A newly selected song prepares asynchronously, so this returns false until onPrepared
        // starts it.
        return isPlaying();
    }

    /**
     * React to a click of a media button.
     */
    public void handleMediaButtonClick() {
        long thisButtonTime = System.currentTimeMillis();
        // A click within 300 ms of the previous one increments the count. Any slower click resets
        // it to 0, a single click.
        if (thisButtonTime - lastButtonTime <= clickWindowMs) {
            clickCount += 1;
        } else {
            clickCount = 0;
        }

        switch (clickCount) {
            // The first click of a double or triple click also toggles here, before the delayed
            // decision runs.
            case 0:
                // Single click, play and pause can be applied right away
                togglePlayPause();
                break;
            case 1:
                // Double click, either next, or prev<prev
                // Decide after clickWindowMs, when a possible third click has arrived.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: clicks at 0, 200 and 400 ms give count 2 when this runs at 500
                        // ms, so it plays the previous song. A fourth quick click makes the count
                        // 3, and then nothing happens.
                        switch (clickCount) {
                            case 1:
                                playNext();
                                break;
                            case 2:
                                playCurrent();
                                playPrevious();
                                break;
                        }
                    }
                }, clickWindowMs);
                break;
        }

        lastButtonTime = thisButtonTime;
    }



    /**
     * Saves the position only if playing. The player itself is not released here.
     */
    public void shutdown() {
        if (isPlaying()) {
            pauseAndSave(false);
        }
        updateWidgets();
        stopForeground(true);
        audioManager.abandonAudioFocus(audioFocusListener);
    }


    /**
     * Get the starting time of the current song's playback
     * taking into account how far we're in the song
     * @return Same as System.currentTimeMillis()
     */
    public long getPlaybackStartTime() {
        return playbackStartTime;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
    // endregion

    // region UI related helpers

    /**
     * Set up the MediaSession for the app.
     *
     * That makes sure, controls can be displayed on other devices.
     */
    private void setupMediaSession() {
        // Create a MediaSessionCompat, releasing the one the previous call created
        final PlayerService service = this;
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(this, "telvorix.visualplayer.MEDIASESSION_TAG", null, null);
        // Get the MediaControllerCompat.TransportControls object for the MediaSession
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                playCurrent();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                playNext();
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious();
            }

            @Override
            public void onSeekTo(long position) {
                seekTo((int) position);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Hand media button events to MusicIntentReceiver
                MusicIntentReceiver.handleIntent(service, mediaButtonEvent);
                return true;
            }
        });
        mediaSession.setMediaButtonReceiver(null);
        // Indicate you're ready to receive media commands
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set the supported actions and the current playback state
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(
                        isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        getCurrentPosition(),
                        1.0f // Speed
                ).build();

        mediaSession.setPlaybackState(state);
        mediaSession.setActive(true);

        updateMetadata();

        (new Thread(new Runnable() {
            @Override
            public void run() {

                Song song = App.getCurrentSong();

                // Intent for when the user taps the notification
                Intent intent = new Intent(service, PlayerActivity.class);
                Random rand = new Random();
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
                stackBuilder.addParentStack(PlayerActivity.class);
                stackBuilder.addNextIntent(intent);
                // Request code is a random value from 0 to 999.
                PendingIntent playerPendingIntent = stackBuilder.getPendingIntent(rand.nextInt(1000), PendingIntent.FLAG_UPDATE_CURRENT);

                PlayerNotifications.ControlsBuilder builder = new PlayerNotifications.ControlsBuilder(service)
                        .setContentIntent(playerPendingIntent) // Intent for when the user taps the notification
                        .setTitle(song.title)
                        .setArtist(song.artist.name)
                        .setCloseIntent(createActionIntent(3))
                        .setPrevIntent(createActionIntent(0))
                        .setToggleIntent(createActionIntent(1))
                        .setNextIntent(createActionIntent(2))
                        .setPlaying(prepared && isPlaying());
                // Show an ongoing notification
                startForeground(4, builder.build());
            }
        })).start();

        updateWidgets();
    }

    private SharedPreferences getPrefs() {
        return getApplicationContext().getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE);
    }

    private void updateWidgets() {
        updateWidgetsOfClass(PlayerControlsWidgetLarge.class);
        updateWidgetsOfClass(PlayerControlsWidget.class);
    }

    /**
     * Only the two known widget classes are updated. Other classes are ignored.
     */
    private void updateWidgetsOfClass(Class widgetClass) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getApplication(), widgetClass));

        if (widgetClass == PlayerControlsWidget.class){
            for (int widgetId:widgetIds) {
                PlayerControlsWidget.getInstance().updateWidget(this, widgetManager, widgetId);
            }
        } else if (widgetClass == PlayerControlsWidgetLarge.class){
            for (int widgetId:widgetIds) {
                PlayerControlsWidgetLarge.getInstance().updateWidget(this, widgetManager, widgetId);
            }
        }
    }

    private void updateMetadata() {
        // Requires a current song with both artist and album set.
        Song song = App.getCurrentSong();

        // Update the current metadata
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist.name);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.album.name);
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title);
        mediaSession.setMetadata(builder.build());
    }
    // endregion

    // region MediaPlayer callbacks mostly reused as high-level actions, or simpler
    /**
     * To be used by MediaController to start the current (or newly selected) song.
     */
    @Override
    public void start() {
        mediaPlayer.start();
        // Must follow start() so the start time is computed from the position playback resumes at.
        notifyPosition();
        // Remember the id of the song being played.
        SharedPreferences.Editor editor = getPrefs().edit();
        // App.getCurrentSong() must be non-null here.
        editor.putLong("telvorix.visualplayer.KEY_PLAYER_SONGID", App.getCurrentSong().id).commit();

        // Request audio focus and pause again if it isn't granted.
        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // When focus is refused, pause() rebuilds the session, and the call below rebuilds it
            // again.
            pause();
        }
        setupMediaSession();
    }

    /**
     * Pause the current song.
     */
    @Override
    public void pause() {
        pauseAndSave(true);
    }


    @Override
    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
        notifyPosition();
    }
    // endregion



    private void notifyPosition() {
        // Example: at position 12000 ms and time 500000, this gives 488000.
        playbackStartTime = System.currentTimeMillis() - mediaPlayer.getCurrentPosition();
        if (positionListener != null) {
            positionListener.onPositionChanged(playbackStartTime);
        }
    }

}
