/*
 * Connects the transport buttons, time labels, seek bar and song title found in the hosting
 * activity's layout to a PlayerService. Each view is optional; a missing one is skipped wherever
 * it is used. A self re-posting runnable polls the service and App state four times a second and
 * redraws the views. While the service is not prepared, the last position and duration saved in
 * preferences are shown instead. The seek bar listener shares the isSeeking flag with that
 * runnable so polling does not move the thumb while the user drags it.
 */
package telvorix.visualplayer.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import telvorix.visualplayer.App;
import telvorix.visualplayer.model.Duration;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.services.PlayerService;
import telvorix.visualplayer.videomaker.R;

public class PlayerControls {

    View container;
    ImageButton playButton, prevButton, nextButton;
    TextView startTimeText, endTimeText, songTitleText;
    SeekBar seekBar;

    Context context;
    PlayerService playerService;
    private boolean isSeeking = false;
    /**
     * Static, so the two bitmaps are decoded once and then shared by every PlayerControls
     * instance.
     */
    private static Bitmap playIcon, pauseIcon;

    public PlayerControls(Context _context, PlayerService service) {
        context = _context;
        playerService = service;

        // The context must be an Activity: the views are looked up in its layout, and a plain
        // Context fails this cast.
        final Activity activity = (Activity) _context;

        if (playIcon == null)
            playIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_play_arrow_white_36dp);
        if (pauseIcon == null)
            pauseIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_pause_white_36dp);

        container = activity.findViewById(R.id.playercontrols_container);
        playButton = (ImageButton) activity.findViewById(R.id.playercontrols_play);
        prevButton = (ImageButton) activity.findViewById(R.id.playercontrols_prev);
        nextButton = (ImageButton) activity.findViewById(R.id.playercontrols_next);
        startTimeText = (TextView) activity.findViewById(R.id.playercontrols_starttime);
        endTimeText = (TextView) activity.findViewById(R.id.playercontrols_endtime);
        songTitleText = (TextView) activity.findViewById(R.id.playercontrols_songtitle);
        seekBar = (SeekBar) activity.findViewById(R.id.playercontrols_seekbar);

        // The title only opens the player activity when the layout marks it clickable.
        if (songTitleText != null && songTitleText.isClickable()) {
            songTitleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.startPlayerActivity(activity, App.getCurrentIndex(), false);
                }
            });
        }
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playerService.isPlaying()) {
                        playerService.pause();
                    } else {
                        playerService.playCurrent();
                    }
                    // Redraws the icon at once instead of waiting up to 250 ms for the next poll.
                    updatePlayButton();
                }
            });
            updatePlayButton();
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playerService.playPrevious();
                }
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playerService.playNext();
                }
            });
        }

        // The Handler binds to the Looper of the thread running this constructor, so every re-post
        // of the runnable runs on that thread.
        final Handler handler = new Handler();
        // The first run happens here, and each run re-posts itself every 250 ms until the activity
        // is destroyed.
        activity.runOnUiThread(new Runnable() {
            // Starts at -1 so the first run writes the title, unless the current index is itself
            // -1.
            int lastSongId = -1;
            @Override
            public void run() {
                if (playerService.prepared) {
                    // Skipped while a drag is in progress, so the poll does not snap the thumb
                    // back to the playing position.
                    if (!isSeeking) {
                        if (startTimeText != null) {
                            Duration duration = new Duration(playerService.getCurrentPosition());
                            startTimeText.setText(duration.text);
                        }
                        if (seekBar != null) {
                            seekBar.setMax(playerService.getDuration());
                            seekBar.setProgress(playerService.getCurrentPosition());
                        }
                    }
                    // The end time and play icon are refreshed even during a drag, because they do
                    // not depend on the thumb.
                    if (endTimeText != null) {
                        endTimeText.setText((new Duration(playerService.getDuration())).text);
                    }
                    updatePlayButton();
                } else {
                    // Not prepared: shows the position and duration last stored in preferences,
                    // with 0 when a key is missing, which gives "0:00".
                    if (startTimeText != null) {
                        Duration duration = new Duration(App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0));
                        startTimeText.setText(duration.text);
                    }
                    if (seekBar != null) {
                        seekBar.setMax(App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_DURATION", 0));
                        seekBar.setProgress(App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0));
                    }
                    if (endTimeText != null) {
                        endTimeText.setText((new Duration(App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_DURATION", 0))).text);
                    }
                }

                // The title is written only when the current index changes, not on every 250 ms
                // poll.
                if (App.getCurrentIndex() != lastSongId && songTitleText != null) {
                    lastSongId = App.getCurrentIndex();
                    Song currentSong = App.getCurrentSong();
                    if (currentSong != null) {
                        songTitleText.setText(currentSong.title);
                    } else {
                        songTitleText.setText("No song selected");
                    }
                }
                if (!activity.isDestroyed())
                    handler.postDelayed(this, 250);
            }
        });

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && startTimeText != null) {
                        // Maps the thumb to milliseconds as progress / max × service duration. For
                        // example, progress 30000 on a max of 120000 with a 120000 ms song gives
                        // 30000 ms, shown as "0:30".
                        Duration duration = new Duration((int) ((float) progress / seekBar.getMax() * playerService.getDuration()));
                        startTimeText.setText(duration.text);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    isSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The flag is cleared first so the next poll resumes updating. When the
                    // service is not prepared no seek is made, and the next poll puts the thumb
                    // back on the saved position.
                    isSeeking = false;
                    if (playerService.prepared) {
                        playerService.seekTo(seekBar.getProgress());
                    }
                }
            });
        }
    }

    /**
     * Shows the pause icon while the service reports playing and the play icon otherwise.
     */
    private void updatePlayButton() {
        if (playButton != null) {
            if (playerService.isPlaying()) {
                playButton.setImageBitmap(pauseIcon);
            } else {
                playButton.setImageBitmap(playIcon);
            }
        }
    }
}
