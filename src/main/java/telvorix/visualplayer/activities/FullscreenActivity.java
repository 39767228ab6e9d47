/*
 * Shows the visualizer full screen with no title bar, using the player's shared background, and
 * renders only between onResume and onPause. A long press opens the visualizer's settings dialog.
 * A tutorial dialog about that gesture appears on each launch until the user taps Ok, which stores
 * the preference flag as false. "Show Later" leaves the flag set.
 */
package telvorix.visualplayer.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import telvorix.visualplayer.App;
import telvorix.visualplayer.videomaker.R;
import telvorix.visualplayer.views.VisualizerSurfaceView;

public class FullscreenActivity extends AppCompatActivity {

    VisualizerSurfaceView visualizerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.redirectToMainActivity(this, getIntent())) {

            // requestWindowFeature has to come before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_fullscreen);

            PlayerActivity.applyBackground(this);

            visualizerView = (VisualizerSurfaceView) findViewById(R.id.player_visualizersurface);
            // Taps are taken by this listener and do nothing; only the long press below has an
            // action.
            visualizerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            visualizerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    visualizerView.visualizer.showSettingsDialog();
                    // Returning true marks the long press as consumed.
                    return true;
                }
            });
            // The flag defaults to true, so the tutorial shows until Ok has stored false.
            if (App.preferences.getBoolean("telvorix.visualplayer.KEY_SHOW_CUSTOMIZE_SHORTCUT_TUTORIAL", true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Tutorial");
                builder.setMessage("Press long on the visualizer to open the customization dialog.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        App.preferences.edit().putBoolean("telvorix.visualplayer.KEY_SHOW_CUSTOMIZE_SHORTCUT_TUTORIAL", false).apply();
                    }
                });
                // A null listener only dismisses the dialog, so the flag stays set and the
                // tutorial returns next time.
                builder.setNeutralButton("Show Later", null);

                builder.show();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Rendering is stopped whenever the screen leaves the foreground.
        visualizerView.stopRendering();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rendering restarts only when a player service exists.
        if (App.playerService != null)
            visualizerView.startRendering();

    }


}
