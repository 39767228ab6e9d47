/*
 * Routes audio-related system broadcasts to the app's player service: headphones being unplugged
 * pause playback, and media button presses skip, resume, pause or toggle it.
 */
package telvorix.visualplayer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import telvorix.visualplayer.App;

public class MusicIntentReceiver extends BroadcastReceiver {

    public static void handleIntent(Context context, Intent intent) {

        String action = intent.getAction();
        // Without an action or a running player service there is nothing to control, so the intent
        // is dropped.
        if(action == null || App.playerService == null)
            return;
        if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            if(App.playerService.isPlaying()) {
                App.playerService.pause();
            }
        } else if(action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-down half of each press is acted on, so one press triggers one command
            // rather than two.
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        App.playerService.playNext();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        App.playerService.playPrevious();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        App.playerService.playCurrent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        App.playerService.pause();
                        break;
                    // Any other key code, such as a headset button or a combined play/pause key,
                    // toggles playback.
                    default:
                        App.playerService.togglePlayPause();
                        break;
                }

            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }
}
