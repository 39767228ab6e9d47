/*
 * Runs the player screen: a visualizer surface, playback controls, a toolbar menu and a background
 * that is either a solid color or a stored image. onCreate builds the layout and handles the
 * launch intent. onResume and onPause pair setupVisualizer with releaseVisualizer, so rendering
 * and the reload callback exist only while the screen is in front. setupVisualizer picks one of
 * three states: following a loader that is already running, loading a cached visualization, or
 * offering the precompute button. The fullscreen flag is shared by the menu, the double tap, the
 * back button and the saved state, and only setFullscreen changes it.
 */
package telvorix.visualplayer.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.FitWindowsViewGroup;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.analysis.VisualizationCacheManager;
import telvorix.visualplayer.analysis.VisualizationDataLoader;
import telvorix.visualplayer.controls.PlayerControls;
import telvorix.visualplayer.dialog.HsvColorPickerDialog;
import telvorix.visualplayer.export.AudioFormats;
import telvorix.visualplayer.export.ExportManager;
import telvorix.visualplayer.library.BackgroundImages;
import telvorix.visualplayer.listener.DebouncedClickListener;
import telvorix.visualplayer.listener.IntListener;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.model.IconSet;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.services.PrecomputerService;
import telvorix.visualplayer.videomaker.R;
import telvorix.visualplayer.views.SystemFittedDummyView;
import telvorix.visualplayer.views.VisualizerSurfaceView;

public class PlayerActivity extends AppCompatActivity {

    // The visualizer:
    private VisualizerSurfaceView visualizerSurface;
    /**
     * True while the extra controls are hidden and the system bars are in immersive mode;
     * onSaveInstanceState keeps it across recreation.
     */
    private boolean fullscreen = false;

    /**
     * Icons for the repeat menu item. The index into this array is the value stored under the
     * repeat preference: 0 is the white repeat icon, 1 the repeat-one icon and 2 the grayed repeat
     * icon, so reordering entries changes how stored values are shown.
     */
    IconSet.IconEntry repeatStates[] = new IconSet.IconEntry[]{
            new IconSet.IconEntry(R.drawable.ic_repeat_white_24dp, Color.WHITE),
            new IconSet.IconEntry(R.drawable.ic_repeat_one_white_24dp, Color.WHITE),
            new IconSet.IconEntry(R.drawable.ic_repeat_white_24dp, Color.DKGRAY)
    };
    IconSet repeatToggle = new IconSet(repeatStates);

    /**
     * Shuffle icons indexed by the stored random-order value: 0 shows white, 1 shows dark gray.
     */
    IconSet.IconEntry shuffleStates[] = new IconSet.IconEntry[]{
            new IconSet.IconEntry(R.drawable.ic_shuffle_white_24dp, Color.WHITE),
            new IconSet.IconEntry(R.drawable.ic_shuffle_white_24dp, Color.DKGRAY)
    };
    IconSet shuffleToggle = new IconSet(shuffleStates);

    /**
     * Favourite icons: index 0 is the outline heart for a song not in favorites and index 1 the
     * filled heart; both menu methods map favorites membership to these indices.
     */
    IconSet.IconEntry favouriteStates[] = new IconSet.IconEntry[]{
            new IconSet.IconEntry(R.drawable.ic_favorite_border_white_24dp, Color.WHITE),
            new IconSet.IconEntry(R.drawable.ic_favorite_white_24dp, Color.WHITE)
    };
    IconSet favouriteToggle = new IconSet(favouriteStates);

    /**
     * Changes the background according to the configuration.
     */
    public static void applyBackground(Activity activity) {
        // Delegates without cache invalidation, which suits reapplying an unchanged setting; after
        // a new image is picked, the two-argument form is called with true instead.
        applyBackground(activity, false);
    }

    /**
     * Changes the background according to the configuration; explicitCacheInvalidation is passed on
     * when an image is shown.
     */
    public static void applyBackground(Activity activity, boolean explicitCacheInvalidation) {
        // The activity must have a player_background view that is an ImageView, since both
        // branches use it as one; any background type other than 0 or 1 leaves the view untouched.
        View backgroundView = activity.findViewById(R.id.player_background);
        switch (BackgroundImages.getBackgroundType()) {
            case 0:
                backgroundView.setBackgroundColor(BackgroundImages.getBackgroundColor());
                ((ImageView) backgroundView).setImageDrawable(null);
                break;
            case 1:
                // The current orientation is passed so the portrait or landscape image file can be
                // picked.
                BackgroundImages.showBackground(activity, activity.getResources().getConfiguration().orientation, (ImageView) backgroundView, explicitCacheInvalidation);
                break;
            default:
                break;
        }
    }

    /**
     * Installs a listener on the dummy view that turns system window insets into padding. The
     * toolbar gets the top inset only when topInsetCompensation is true, and the playback controls
     * get the left, right and bottom insets so they stay clear of the navigation bar. The normal
     * layout is drawn under the status bar (see setFullscreen), so the top padding is what keeps
     * the toolbar below it; fullscreen passes false because the status bar is hidden there.
     */
    private void applySystemWindowInsets(final boolean topInsetCompensation) {
        SystemFittedDummyView dummyView = (SystemFittedDummyView) findViewById(R.id.player_fitssystemwindwos_dummy);
        dummyView.setOnFitSystemWindowsListener(new FitWindowsViewGroup.OnFitSystemWindowsListener() {
            @Override
            public void onFitSystemWindows(Rect windowInsets) {
                int inset_top = windowInsets.top; // depends on status
                int inset_bottom = windowInsets.bottom; // depends on nav
                int inset_right = windowInsets.right; // depends on nav
                int inset_left = windowInsets.left; // depends on nav

                // Views are looked up on each inset change, and a missing view is skipped.
                View toolbarView = findViewById(R.id.player_toolbar);
                if (toolbarView != null) {
                    if (topInsetCompensation) {
                        toolbarView.setPadding(0, inset_top, 0, 0);
                    } else {
                        toolbarView.setPadding(0, 0, 0, 0);
                    }
                }
                View controlsView = findViewById(R.id.player_playback_controls);
                if (controlsView != null) {
                    controlsView.setPadding(inset_left, 0, inset_right, inset_bottom);
                }
            }
        });
    }

    /**
     * Applies launch requests carried by an intent: a song id selects that song, and a
     * start-playing flag plays the current song through the player service. Each extra is
     * overwritten after use, so handling the same intent again (getIntent keeps returning it) does
     * not reselect the song or restart playback.
     */
    private void handleIntent(Intent intent) {
        long specificSongID = intent.getLongExtra("telvorix.visualplayer.EXTRA_SONG_ID", -1);
        if (specificSongID != -1) {
            intent.putExtra("telvorix.visualplayer.EXTRA_SONG_ID", -1);
            App.selectSong(new Song(specificSongID));
        }
        if (intent.getBooleanExtra("telvorix.visualplayer.EXTRA_START_PLAYING", false)) {
            intent.putExtra("telvorix.visualplayer.EXTRA_START_PLAYING", false);
            App.playerService.playCurrent();
        }
        // Reapplies the current fullscreen state so window flags and control visibility match the
        // field after a new intent arrives.
        setFullscreen(fullscreen);
    }

    /**
     * Switches between the normal and fullscreen layouts by hiding or showing the extra control
     * views, setting window and system UI flags, and re-registering the inset listener with the
     * matching toolbar compensation.
     */
    private void setFullscreen(boolean enabled) {
        fullscreen = enabled;
        int visibility = enabled ? View.GONE : View.VISIBLE;
        View playerAdditionalControls[] = new View[]{
                findViewById(R.id.player_icon_controls),
                findViewById(R.id.player_playback_controls),
                findViewById(R.id.player_visualizerspace_margin)
        };
        for (View view : playerAdditionalControls) {
            // A missing view is skipped rather than failing the switch.
            if (view != null)
                view.setVisibility(visibility);
        }
        final int version = Build.VERSION.SDK_INT;
        Window window = getWindow();
        View decorView = window.getDecorView();
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            int newUiOptions = 0;
            // API 16 and later get the hide and layout flags so content is laid out as if the bars
            // were gone; API 19 and later add sticky immersive mode, where a swipe shows the bars
            // only briefly. Older versions can only hide the navigation bar.
            if (version >= 16) {
                newUiOptions =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (version >= 19) {
                    newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            } else {
                newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            decorView.setSystemUiVisibility(newUiOptions);
            applySystemWindowInsets(false);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // On API 16+ the layout stays drawn behind the status bar, which is why
            // applySystemWindowInsets(true) pads the toolbar by the top inset; older versions use
            // the default flags.
            decorView.setSystemUiVisibility(version >= 16 ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0);
            applySystemWindowInsets(true);
        }
        // Entering fullscreen counts as having learned the double-tap hint, so that hint is hidden
        // and marked as shown the first time.
        if (enabled && !isTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN")) {
            setTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN", false);
        }
    }

    /**
     * Handles the intent the activity was started with.
     */
    private void handleCurrentIntent() {
        handleIntent(getIntent());
    }

    /**
     * Wires the visualizer to the current song and starts rendering. It runs on every resume and
     * again from the reload callback and from loader completion, so each call re-registers its
     * listeners and chooses its state from scratch.
     */
    private void setupVisualizer() {
        // Any value from the tertiary listener rebuilds the visualizer; releaseVisualizer clears
        // this listener on pause.
        App.setTertiaryListener(new IntListener() {
            @Override
            public void onValueSelected(int value) {
                PlayerActivity.this.setupVisualizer();
            }
        });

        visualizerSurface = (VisualizerSurfaceView) findViewById(R.id.player_visualizersurface);

        View visualizerSpace = findViewById(R.id.player_visualizerspace);

        visualizerSurface.attachTouchHandling(visualizerSpace, true);
        visualizerSpace.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDoubleClick(View view) {
                // A double tap toggles fullscreen only when the swipe offset is within ±0.05, so
                // the layout does not change while the surface is swiped away from its rest
                // position.
                if (Math.abs(visualizerSurface.swipeOffset) < 0.05f) {
                    setFullscreen(!fullscreen);
                }
            }
        });
        // The loader is created for the current song in every branch because the cache check below
        // needs its source.
        final VisualizationDataLoader visualizationDataLoader = new VisualizationDataLoader(App.getCurrentSong(), 60);
        if (VisualizationDataLoader.isInitialized()) {
            // A loader is already initialized: only follow its progress.
            findViewById(R.id.player_precomputer_controls).setVisibility(View.GONE);
            // Export mode goes with the progress callbacks below, which feed setExportProgress
            // from the running loader.
            visualizerSurface.setExportMode();

            VisualizationDataLoader.setProgressListener(new StatusListener() {
                @Override
                public void onStatus(int percent, int errorCount, String status) {
                    visualizerSurface.setExportProgress(percent, errorCount, status);
                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onFinished(boolean wasCancelled) {
                    // After a completed run the whole setup is repeated, so the next pass chooses
                    // its branch from the new loader and cache state, and a notification reports
                    // the finished source.
                    if (!wasCancelled) {
                        PlayerActivity.this.setupVisualizer();
                        PrecomputerService.showFinishedNotification(VisualizationDataLoader.getActiveSource());
                    }
                }
            });
        } else if (VisualizationCacheManager.contains(visualizationDataLoader.getSource())) {
            // Visualization is already cached.
            findViewById(R.id.player_precomputer_controls).setVisibility(View.GONE);
            // Loading from the cache reports progress through the same surface method; the data is
            // handed to the surface only when the load completes.
            visualizerSurface.setIdleMode();
            visualizationDataLoader.initialize(new StatusListener() {
                @Override
                public void onStatus(int percent, int errorCount, String status) {
                    visualizerSurface.setExportProgress(percent, errorCount, status);
                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onFinished(boolean wasCancelled) {
                    if (!wasCancelled) {
                        visualizerSurface.setAudioSource(visualizationDataLoader.getData());
                        // When the surface reports status 1, at most one tutorial is shown per
                        // load: the swipe hint first, and the fullscreen hint only once the swipe
                        // hint is marked as shown.
                        if (visualizerSurface.getStatus() == 1) {
                            if (!isTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_VIZSWIPE_SHOWN")) {
                                showTutorial("telvorix.visualplayer.KEY_TUTORIAL_VIZSWIPE_SHOWN");
                            } else if (!isTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN")) {
                                showTutorial("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN");
                            }
                        }
                    }
                }
            });
        } else {
            // Visualization hasn't been precomputed yet.
            visualizerSurface.setIdleMode();
            // The precompute panel is made visible only in this branch; the other two branches and
            // the precompute click hide it.
            findViewById(R.id.player_precomputer_controls).setVisibility(View.VISIBLE);
            boolean supportedFormat = AudioFormats.isSupportedTrack(App.getCurrentSong());
            TextView warning = (TextView) findViewById(R.id.player_precomputer_controls_warning);
            // An unsupported format does not block precomputing; it only shows a warning that
            // opens format help when tapped.
            if (!supportedFormat) {
                warning.setVisibility(View.VISIBLE);
                warning.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioFormats.openHelp(PlayerActivity.this);
                    }
                });
            } else {
                warning.setVisibility(View.GONE);
            }
            findViewById(R.id.player_precomputer_controls_precompute).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Diagnostics.log("Precompute button was clicked");
                    // Hiding the panel before loading starts keeps the button from starting a
                    // second load on the same loader.
                    findViewById(R.id.player_precomputer_controls).setVisibility(View.GONE);
                    visualizationDataLoader.initialize(new StatusListener() {
                        @Override
                        public void onStatus(int percent, int errorCount, String status) {
                            Diagnostics.log("visualizationDataLoader.onProgressUpdated: " + percent + "/" + errorCount + ", " + status);
                            visualizerSurface.setExportProgress(percent, errorCount, status);
                        }

                        @Override
                        public void onError(String message) {

                        }

                        @Override
                        public void onFinished(boolean wasCancelled) {
                            Diagnostics.log("visualizationDataLoader.onFinished: " + wasCancelled);
                            if (!wasCancelled) {
                                // Unlike the cached branch, a fresh load shows no tutorial but
                                // posts the finished notification.
                                visualizerSurface.setAudioSource(visualizationDataLoader.getData());
                                PrecomputerService.showFinishedNotification(VisualizationDataLoader.getActiveSource());
                            }
                        }
                    });
                }
            });
            findViewById(R.id.player_precomputer_controls_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PlayerActivity.this, TutorialActivity.class));
                }
            });
        }
        // Rendering starts only once the player service exists; otherwise the surface stays
        // configured but idle until a later resume or reload runs this again.
        if (App.playerService != null) {
            visualizerSurface.reloadVisualizers();
            visualizerSurface.startRendering();
        }
    }

    /**
     * Counterpart of setupVisualizer, run from onPause: the reload listener is removed first so no
     * callback rebuilds the visualizer for a paused screen, then rendering stops.
     */
    private void releaseVisualizer() {
        App.setTertiaryListener(null);
        visualizerSurface.stopRendering();
    }

    /**
     * Shows the hint text for one of the two tutorial keys; any other key leaves the view as it
     * is. Storing that a hint was seen is left to setTutorialShown.
     */
    public void showTutorial(String key) {
        TextView tutorialView = (TextView) findViewById(R.id.player_tutorial);
        if (key.equals("telvorix.visualplayer.KEY_TUTORIAL_VIZSWIPE_SHOWN")) {
            tutorialView.setText(getResources().getString(R.string.tutorial_swipe));
            tutorialView.setVisibility(View.VISIBLE);
        } else if (key.equals("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN")) {
            tutorialView.setText(getResources().getString(R.string.tutorial_fullscreen));
            tutorialView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always stores true, never false; "force" repeats the hide-and-store when the flag is
     * already set. Passing false hides the hint only the first time.
     */
    public void setTutorialShown(String key, boolean force) {
        if (!isTutorialShown(key) || force) {
            ((TextView) findViewById(R.id.player_tutorial)).setVisibility(View.GONE);
            App.preferences.edit().putBoolean(key, true).apply();
        }
    }

    public boolean isTutorialShown(String key) {
        // Unset keys count as not shown, so each hint keeps appearing until setTutorialShown
        // stores true.
        return App.preferences.getBoolean(key, false);
    }

    // //////////////////////
    // ANDROID METHODS
    //

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen and finishes the activity only from the normal layout; the
        // toolbar home button is routed here too.
        if (fullscreen) {
            setFullscreen(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before any findViewById in this class, and the layout is only
        // built when redirectToMainActivity returns true.
        if (App.redirectToMainActivity(this, getIntent())) {
            setContentView(R.layout.activity_player);

            setSupportActionBar(((Toolbar) findViewById(R.id.player_toolbar)));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            applyBackground(this);
            // The first inset pass uses top compensation because the activity starts in the normal
            // layout; setFullscreen replaces it when the mode changes.
            applySystemWindowInsets(true);

            new PlayerControls(this, App.playerService);

            // A secondary listener value rebuilds the options menu, so the repeat, shuffle and
            // favourite icons follow changes made elsewhere.
            App.setSecondaryListener(new IntListener() {
                @Override
                public void onValueSelected(int value) {
                    PlayerActivity.this.supportInvalidateOptionsMenu();
                }
            });

            // Handling the intent applies fullscreen from the field, still false here; the saved
            // state below then restores the previous mode, so this order decides which one wins.
            handleCurrentIntent();

            if (savedInstanceState != null) {
                setFullscreen(savedInstanceState.getBoolean("telvorix.visualplayer.KEY_IS_FULLSCREEN", false));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each icon is chosen from its stored preference or from favorites membership, so
        // rebuilding the menu resynchronizes the icons with that state.
        getMenuInflater().inflate(R.menu.player, menu);
        repeatToggle.applyIcon(menu.findItem(R.id.player_action_loop),
                App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", 0));
        shuffleToggle.applyIcon(menu.findItem(R.id.player_action_randomorder),
                App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0));
        boolean mainSongInFavorites = App.getFavorites().contains(App.getCurrentSong());
        favouriteToggle.applyIcon(menu.findItem(R.id.player_action_favourite), mainSongInFavorites ? 1 : 0);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The editor is applied once after the switch, whichever item was chosen, so the repeat
        // and shuffle cases only stage their values.
        final SharedPreferences sharedPreferences = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (item.getItemId()) {
            case R.id.player_action_loop:
                // The icon set chooses the next repeat mode from the stored one; that value is
                // both stored and shown, keeping the icon index equal to the preference.
                int nextRepeatMode = repeatToggle.nextIndex(sharedPreferences.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", 0));
                editor.putInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", nextRepeatMode);
                repeatToggle.applyIcon(item, nextRepeatMode);
                break;
            case R.id.player_action_randomorder:
                int currentShuffleMode = sharedPreferences.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0);
                int nextShuffleMode = shuffleToggle.nextIndex(currentShuffleMode);
                editor.putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", nextShuffleMode);
                shuffleToggle.applyIcon(item, nextShuffleMode);
                break;
            // Favourite state lives in the favorites list, not in preferences: membership gives
            // index 1, and the next index decides whether the song is removed (0) or added.
            case R.id.player_action_favourite:
                boolean mainSongInFavorites = App.getFavorites().contains(App.getCurrentSong());
                int currentFavMode = mainSongInFavorites ? 1 : 0;
                int nextFavMode = shuffleToggle.nextIndex(currentFavMode);
                if (nextFavMode == 0) {
                    App.removeFavorite(App.getCurrentSong());
                } else {
                    App.addFavorite(App.getCurrentSong());
                }
                favouriteToggle.applyIcon(item, nextFavMode);
                break;
            case R.id.player_action_fullscreen:
                setFullscreen(true);
                break;
            case R.id.player_action_customize:
                visualizerSurface.visualizer.showSettingsDialog();
                break;
            // Item 0 opens a color picker; items 1 and 2 pick an image for portrait or landscape.
            case R.id.player_action_setbackground:
                final Activity activity = this;
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("Set Background:");
                alertBuilder.setNegativeButton("Cancel", null);
                alertBuilder.setItems(new String[]{"Solid color", "Image (Portrait)", "Image (Landscape)"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        new HsvColorPickerDialog(activity, BackgroundImages.getBackgroundColor())
                                                .setListener(new HsvColorPickerDialog.OnColorSelectedListener() {
                                                    @Override
                                                    public void onColorSelected(int color) {
                                                        // The color is stored before the type so
                                                        // applyBackground reads both new values.
                                                        BackgroundImages.setBackgroundColor(color);
                                                        BackgroundImages.setBackgroundType(0);
                                                        applyBackground(activity);
                                                    }
                                                }).show();
                                        break;
                                    case 1:
                                    case 2:
                                        try {
                                            // ImageManagerActivity opens the picker only later, so
                                            // a missing picker app is found out here.
                                            if (new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").resolveActivity(getPackageManager()) == null)
                                                throw new ActivityNotFoundException();
                                            // Image size from the display size and the current orientation
                                            WindowManager wm = getWindowManager();
                                            Display display = wm.getDefaultDisplay();
                                            Point size = new Point();
                                            display.getSize(size);
                                            // The target is portrait for item 1 and landscape for
                                            // item 2, however the device is held. On a 1080x1920
                                            // screen held upright, item 2 swaps to 1920x1080. Held
                                            // sideways, the display reports 1920x1080; the
                                            // orientation swap turns item 1 into 1080x1920, and
                                            // turns item 2 (already swapped to 1080x1920) back
                                            // into 1920x1080.
                                            int width = size.x;
                                            int height = size.y;
                                            if (which == 2) {
                                                // Landscape
                                                width = size.y;
                                                height = size.x;
                                            }
                                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                int swap = width;
                                                width = height;
                                                height = swap;
                                            }
                                            // Each orientation writes its own pair of files, so
                                            // portrait and landscape backgrounds exist side by
                                            // side, and applyBackground passes the current
                                            // orientation when showing one.
                                            String fileName = "vizbg.jpg";
                                            String nativeResolutionFileName = "nativeres_vizbg.jpg";
                                            if (which == 2) {
                                                // Landscape
                                                fileName = "vizbg_land.jpg";
                                                nativeResolutionFileName = "nativeres_vizbg_land.jpg";
                                            }
                                            ImageManagerActivity.startWithDestination(activity, fileName, nativeResolutionFileName, Bitmap.CompressFormat.JPEG, width, height, false, new ImageManagerActivity.ImagePickListener() {
                                                @Override
                                                public void onPathSelected(String image_path) {
                                                    // A null path leaves the background type unchanged
                                                    // and shows a toast. On success invalidation is
                                                    // requested because the same file name is reused for
                                                    // each new image.
                                                    if (image_path != null) {
                                                        BackgroundImages.setBackgroundType(1);
                                                        applyBackground(activity, true);
                                                    } else {
                                                        Toast.makeText(activity, "Couldn't load new background.", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        } catch (ActivityNotFoundException anfe) {
                                            // The exception thrown by the resolve check above also
                                            // lands here, so a missing image picker gets the same
                                            // message.
                                            anfe.printStackTrace();
                                            Toast.makeText(activity, "You don't have an app for choosing images installed.", Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                alertBuilder.show();
                break;
            case R.id.player_action_equalizer:
                startActivity(new Intent(this, EqualizerActivity.class));
                break;
            case R.id.player_action_savevideo:
                // Video export needs a selected song, a cached visualization and no export already
                // running, and each missing condition gets its own toast. The visualizer index is
                // passed so the save screen knows which visualizer is on screen.
                Song current = App.getCurrentSong();
                if (current != null) {
                    if (VisualizationCacheManager.contains(current)) {
                        if (!ExportManager.isExporting()) {
                            Intent intent = new Intent(this, VideoSaveActivity.class);
                            intent.putExtra("telvorix.visualplayer.EXTRA_SONG_ID", App.getCurrentSong().id);
                            intent.putExtra("telvorix.visualplayer.EXTRA_VISUALIZER_INDEX", visualizerSurface.getVisualizerIndex());
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, "Please, wait until current video export is finished.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Please, precompute the song first.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "No song selected!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.player_action_help:
                AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(this);
                messageBoxBuilder.setTitle("Help");
                // Help shows the swipe, fullscreen and long-click hints together, whether or not
                // they were already marked as shown.
                messageBoxBuilder.setMessage(
                        getResources().getString(R.string.tutorial_swipe)
                                + "\n\n" + getResources().getString(R.string.tutorial_fullscreen)
                                + "\n\n" + getResources().getString(R.string.tutorial_longclick));
                messageBoxBuilder.setPositiveButton("Close", null);
                messageBoxBuilder.show();
                break;
            case android.R.id.home:
                // Home takes the back path, so in fullscreen it first restores the normal layout.
                this.onBackPressed();
                break;
            default:
                break;
        }
        editor.apply();
        // Returning true for every id, unknown ones included, marks each menu event as handled
        // here.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseVisualizer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from scratch on every resume, so a song that was changed or precomputed while
        // the screen was hidden is picked up.
        setupVisualizer();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate to restore fullscreen after recreation, such as a rotation.
        savedInstanceState.putBoolean("telvorix.visualplayer.KEY_IS_FULLSCREEN", fullscreen);
    }

}
