/*
 * Runs the app's main screen: a navigation drawer swaps fragments into the content area, and the
 * toolbar menu is rebuilt to match the selected drawer item. On creation it asks for storage
 * permission. It keeps a splash and loading indicator up until both a one-second delay has passed
 * and App reports its data ready, then either plays a file opened from another app or shows the
 * news dialog. An opened file is resolved through the media store, from a content uri directly or
 * from a file uri after a media scan, merged into App's song list and played. Granting the
 * permission schedules a relaunch and ends the process.
 */
package telvorix.visualplayer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.App;
import telvorix.visualplayer.controls.PlayerControls;
import telvorix.visualplayer.dialog.NewsDialogs;
import telvorix.visualplayer.fragments.AboutFragment;
import telvorix.visualplayer.fragments.AllSongsFragment;
import telvorix.visualplayer.fragments.AlbumsFragment;
import telvorix.visualplayer.fragments.ArtistsFragment;
import telvorix.visualplayer.fragments.GenresFragment;
import telvorix.visualplayer.fragments.HelpFragment;
import telvorix.visualplayer.fragments.PlaylistsFragment;
import telvorix.visualplayer.fragments.SongsFragment;
import telvorix.visualplayer.fragments.SongsFragment2;
import telvorix.visualplayer.fragments.ToolsFragment;
import telvorix.visualplayer.fragments.VideoMakingFragment;
import telvorix.visualplayer.model.Album;
import telvorix.visualplayer.model.Artist;
import telvorix.visualplayer.model.Duration;
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.listener.Refreshable;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.videomaker.R;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Used both when asking for the storage permission and to recognise the answer in
     * onRequestPermissionsResult, so the two places must keep the same value.
     */
    private final int permissionRequestCode = 22;
    /**
     * Set by onCreateOptionsMenu and null before that, so any earlier updateMenu call, such as the
     * one from the first drawer selection in onCreate, leaves the menu untouched.
     */
    private Menu menu;
    NavigationView navigationView;
    /**
     * Built by onNavigationItemSelected; updateMenu casts it to the fragment type that matches
     * selectedItemId, so the two fields must always be changed together.
     */
    Fragment currentFragment;
    final int contentViewId = R.id.main_content;
    /**
     * Id of the drawer item last selected. It is saved in onSaveInstanceState, read back in
     * onCreate, and it picks which menu updateMenu inflates.
     */
    int selectedItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The storage permission is requested here, and the answer arrives in
        // onRequestPermissionsResult under permissionRequestCode.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // When a rationale should be shown, the request is made only from the dialog's Ok
            // button; otherwise the permission is asked for directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage("The app needs access to your songs files in order to visualize them.");
                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    }
                });
                alertBuilder.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }

        final View splashView = findViewById(R.id.activity_main_splash);
        final View loadingView = findViewById(R.id.activity_main_loadingProgress);

        // A VIEW intent that arrives before App is ready is deferred. The ready callback below
        // plays it once, instead of showing the news dialog.
        final AtomicBoolean viewIntentPending = new AtomicBoolean(false);
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            // Stores 0 under the player position key before the opened file is handled.
            App.preferences.edit().putInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0).apply();
            if (App.ready) {
                handleViewIntent(this, getIntent());
            } else {
                viewIntentPending.set(true);
            }
        }

        // The splash hides only once both flags are true. If data is ready after 400 ms, refresh
        // hides the loading view but keeps the splash; at 1000 ms the delayed task sees dataLoaded
        // and calls refresh again, which hides the splash. If data is ready at 1500 ms, the delay
        // has already passed and a single refresh hides both views.
        final AtomicBoolean delayElapsed = new AtomicBoolean(false);
        final AtomicBoolean dataLoaded = new AtomicBoolean(false);
        final Refreshable refreshable = new Refreshable() {
            @Override
            public void refresh() {
                dataLoaded.set(true);

                if (delayElapsed.get()) {
                    splashView.setVisibility(View.GONE);
                }

                loadingView.setVisibility(View.GONE);
                // getAndSet clears the flag in the same step, so when refresh runs twice as traced
                // above, a pending file is played only on the first run.
                if (viewIntentPending.getAndSet(false)) {
                    handleViewIntent(MainActivity.this, getIntent());
                } else {
                    NewsDialogs.getInstance(MainActivity.this).showDialogOnce(App.versionCode);
                }
            }
        };
        // Created on the thread running onCreate, so the delayed task runs on the UI thread and
        // may touch views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayElapsed.set(true);

                if (dataLoaded.get()) {
                    refreshable.refresh();
                }
            }
        }, 1000);
        App.setReadyCallback(refreshable);
        // App.inited is set at the end of onCreate, so a later creation of this activity skips the
        // splash at once.
        if (App.inited) {
            splashView.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard when the drawer opens, for example while a search field
                // still has focus.
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focusedView = getWindow().getCurrentFocus();
                if (focusedView != null) {
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
        };
        // The toggle as listener keeps the toolbar's drawer icon in step with the drawer;
        // syncState aligns it with the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_drawer);
        navigationView.setNavigationItemSelectedListener(this);

        TextView versionView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_drawer_header_version);
        versionView.setText("Video Maker ver. " + App.versionName);

        // Start screen: only after an earlier creation and with a non-empty queue does it reopen
        // the saved item, then an item id passed in the intent (-1 meaning none), and otherwise
        // "playing now"; every other case opens albums.
        if (App.inited && !App.getQueue().isEmpty()) {
            if (savedInstanceState != null) {
                onNavigationItemSelected(navigationView.getMenu().findItem(savedInstanceState.getInt("telvorix.visualplayer.KEY_NAV_ITEM_ID")));
            } else if (getIntent().getIntExtra("telvorix.visualplayer.KEY_NAV_ITEM_ID", -1) != -1) {
                onNavigationItemSelected(navigationView.getMenu().findItem(getIntent().getIntExtra("telvorix.visualplayer.KEY_NAV_ITEM_ID", -1)));
            } else {
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_playingnow));
            }
        } else {
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_albums));
        }

        // create player controls once the player service is available
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until App.playerService is set, then builds the controls on the UI thread,
                // since PlayerControls is given this activity.
                while (App.playerService == null) {}
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new PlayerControls(MainActivity.this, App.playerService);
                    }
                });
            }
        }).start();

        App.startPendingActivity(this);

        // Set last, so the checks above still see whether an earlier creation of this activity
        // finished.
        App.inited = true;
    }

    /**
     * Uses the framework fragment manager. A null fragment commits an empty transaction, which
     * leaves whatever fragment is already shown.
     */
    void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (fragment != null) {
            transaction.replace(contentViewId, fragment);
        }
        transaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // selectedItemId must be set before updateMenu runs below, since it picks the menu and the
        // cast of currentFragment.
        selectedItemId = item.getItemId();
        navigationView.setCheckedItem(selectedItemId);
        getSupportActionBar().setTitle(item.getTitle());

        // Reset first, so an id with no case below yields null and showFragment keeps the previous
        // fragment.
        currentFragment = null;
        switch (selectedItemId) {
            case R.id.nav_videomaking:
                currentFragment = VideoMakingFragment.newInstance();
                break;
            case R.id.nav_playingnow:
                currentFragment = AllSongsFragment.newInstance();
                break;
            case R.id.nav_albums:
                currentFragment = AlbumsFragment.newInstance();
                break;
            case R.id.nav_playlists:
                currentFragment = PlaylistsFragment.newInstance();
                break;
            case R.id.nav_songs:
                currentFragment = SongsFragment2.newInstance();
                break;
            case R.id.nav_artists:
                currentFragment = ArtistsFragment.newInstance();
                break;
            case R.id.nav_genres:
                currentFragment = GenresFragment.newInstance();
                break;
            case R.id.nav_favourites:
                currentFragment = SongsFragment.newInstance();
                break;
            case R.id.nav_tools:
                currentFragment = ToolsFragment.newInstance();
                break;
            case R.id.nav_help:
                currentFragment = HelpFragment.newInstance();
                break;
            case R.id.nav_about:
                currentFragment = AboutFragment.newInstance();
                break;
        }

        showFragment(currentFragment);

        navigationView.invalidate();
        // Rebuilt after the fragment changes, because the search listeners wired in updateMenu are
        // the new fragment.
        updateMenu();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Clears the menu and inflates the one for selectedItemId. In cases with a filter, the search
     * view gets currentFragment as its query listener, which needs the fragment to be of the cast
     * type. Genres reuses the albums menu; about has no search; video making, tools and help are
     * left with an empty menu.
     */
    public void updateMenu() {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null && menu != null) {
            menu.clear();
            switch (selectedItemId) {
                case R.id.nav_playingnow:
                    menuInflater.inflate(R.menu.main_playingnow, menu);
                    SearchView searchView_allsongs = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.main_action_filter));
                    configureSearchView(searchView_allsongs);
                    searchView_allsongs.setOnQueryTextListener((AllSongsFragment) currentFragment);
                    break;
                case R.id.nav_albums:
                    menuInflater.inflate(R.menu.main_albums, menu);
                    SearchView searchView_albums = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.main_action_filter));
                    searchView_albums.setOnQueryTextListener((AlbumsFragment) currentFragment);
                    configureSearchView(searchView_albums);
                    break;
                case R.id.nav_genres:
                    menuInflater.inflate(R.menu.main_albums, menu);
                    SearchView searchView_genres = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.main_action_filter));
                    searchView_genres.setOnQueryTextListener((GenresFragment) currentFragment);
                    configureSearchView(searchView_genres);
                    break;
                case R.id.nav_playlists:
                    menuInflater.inflate(R.menu.main_playlists, menu);
                    SearchView searchView_playlists = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.main_action_filter));
                    searchView_playlists.setOnQueryTextListener((PlaylistsFragment) currentFragment);
                    configureSearchView(searchView_playlists);
                    break;
                case R.id.nav_songs:
                    menuInflater.inflate(R.menu.main_songs, menu);
                    SearchView searchView_songs2 = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.main_action_filter));
                    configureSearchView(searchView_songs2);
                    searchView_songs2.setOnQueryTextListener((SongsFragment2) currentFragment);
                    break;
                case R.id.nav_artists:
                    menuInflater.inflate(R.menu.main_artists, menu);
                    SearchView searchView_artists = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.main_action_filter));
                    configureSearchView(searchView_artists);
                    searchView_artists.setOnQueryTextListener((ArtistsFragment) currentFragment);
                    break;
                case R.id.nav_favourites:
                    menuInflater.inflate(R.menu.main_favourites, menu);
                    SearchView searchView_favorites = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.main_action_filter));
                    configureSearchView(searchView_favorites);
                    searchView_favorites.setOnQueryTextListener((SongsFragment) currentFragment);
                    break;
                case R.id.nav_about:
                    menuInflater.inflate(R.menu.main_about, menu);

                    break;
            }
        }
    }

    private void configureSearchView(final SearchView searchView) {
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its full-screen edit box, for
        // example in landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the search view back to its icon only when the query is
                // empty, so an active filter stays visible.
                if (!hasFocus) {
                    if (searchView.getQuery().toString().isEmpty()) {
                        searchView.onActionViewCollapsed();
                    }
                }
                // The flag is set again on every focus change, gained or lost.
                searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate only when App was already initialised and the queue is not empty.
        outState.putInt("telvorix.visualplayer.KEY_NAV_ITEM_ID", selectedItemId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so updateMenu can rebuild this menu each time the drawer selection changes.
        this.menu = menu;
        updateMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_action_play:
                // Replaces the queue with the favourites. With the random order setting at 0, a
                // random start is picked: for 5 songs, nextInt(5) gives an index from 0 to 4; any
                // other value starts at index 0. An empty list plays nothing.
                App.setQueue(App.getFavorites());
                if (!App.getQueue().isEmpty()) {
                    if (App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0) == 0) {
                        App.playSong(MainActivity.this, App.getQueue().get(new Random().nextInt(App.getQueue().size())));
                    } else {
                        App.playSong(MainActivity.this, App.getQueue().get(0));
                    }
                }
                break;
            case R.id.main_action_playingnow_saveasplaylist:
                if (!App.getQueue().isEmpty()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertBuilder.setTitle("Save as Playlist");
                    final EditText nameField = new EditText(MainActivity.this);
                    nameField.setHint("Playlist Name");
                    // The last four values set the spacing around the name field inside the
                    // dialog.
                    alertBuilder.setView(nameField,
                            30, 30, 30, 0);
                    alertBuilder.setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // clone copies the queue list, so later queue changes do not
                                    // alter the playlist, while the Song objects inside stay
                                    // shared. A false result from createPlaylist is reported as a
                                    // duplicate name.
                                    Folder folder = new Folder(-1, nameField.getText().toString(),
                                            (ArrayList<Song>) App.getQueue().clone());
                                    if (App.createPlaylist(MainActivity.this, folder, null)) {
                                        Toast.makeText(MainActivity.this, "Playlist \"" + folder.name + "\" was created.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(MainActivity.this, "Playlist with same name already exists.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    alertBuilder.setNegativeButton("Cancel", null);
                    MathUtils.showKeyboardOnFocus(alertBuilder.show(), nameField);
                } else {
                    Toast.makeText(MainActivity.this, "Currently no songs are playing!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.main_action_createnewplaylist:
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                alertBuilder.setTitle("New Playlist");
                final EditText nameField = new EditText(MainActivity.this);
                nameField.setHint("Playlist Name");
                alertBuilder.setView(nameField,
                        30, 30, 30, 0);
                alertBuilder.setPositiveButton("Create",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On success the new playlist's id is read from the folder only
                                // after createPlaylist returns, and is passed to the screen for
                                // adding songs.
                                Folder folder = new Folder(-1, nameField.getText().toString());
                                if (App.createPlaylist(MainActivity.this, folder, PlaylistsFragment.playlistAdapter)) {
                                    Toast.makeText(MainActivity.this, "Playlist \"" + folder.name + "\" was created.", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(MainActivity.this, PlaylistAddSongsActivity.class);
                                    intent.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", folder.id);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(MainActivity.this, "Playlist with same name already exists.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                alertBuilder.setNegativeButton("Cancel", null);
                MathUtils.showKeyboardOnFocus(alertBuilder.show(), nameField);
                break;
        }

        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private static void handleViewIntent(Context context, Intent intent) {
        // The intent's data string is parsed back into a Uri and resolved by handleViewUri.
        handleViewUri(context, Uri.parse(intent.getDataString()));
    }

    private static void handleViewUri(final Context context, Uri data) {
        System.out.println("Print: data = " + data.toString());
        // Content uris are queried for id, title, album id and artist. If that query throws, it is
        // retried without the artist column; projection then has 3 entries, so the song keeps an
        // Artist built from null.
        if (data.toString().startsWith("content")) {
            Cursor cursor;
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST
            };
            try {
                cursor = context.getContentResolver().query(data, projection,
                        null, null, null);
            } catch (Exception exc) {
                projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM_ID,
                };
                cursor = context.getContentResolver().query(data, projection,
                        null, null, null);
                exc.printStackTrace();
            }
            if (cursor != null && cursor.moveToFirst()) {
                Artist artist = new Artist(null);
                if (projection.length > 3) {
                    artist = MathUtils.findExisting(new Artist(cursor.getString(3)), App.getArtists());
                }

                // Columns follow the projection order: 0 id, 1 title, 2 album id, 3 artist. The
                // duration is set to 0, and the uri string is stored with the song.
                Song song = new Song(cursor.getLong(0), cursor.getString(1), artist, new Duration(0), data.toString());
                song.album = MathUtils.findExisting(new Album(cursor.getLong(2)), App.getAlbums());

                Song foundSong;
                // If findExisting returns the new song object itself, it is added to App's song
                // list; if it returns another song with a different id, that song takes the media
                // store id. In every case the newly built song is the one played.
                if ((foundSong = MathUtils.findExisting(song, App.getSongs())) == song) {
                    App.getSongs().add(song);
                    System.out.println("Print: Added song " + song);
                } else if (foundSong.id != song.id) {
                    foundSong.id = song.id;
                    System.out.println("Print: checnging id of " + foundSong);
                }

                App.playSong(context, song);
            } else {
                // Reached when the query returns no cursor or no row.
                Toast.makeText(context, "This player can't currently play the selected file. Please try later!", Toast.LENGTH_SHORT).show();
            }
            // Closed on both branches, since a cursor may exist even when it has no row.
            if (cursor != null)
                cursor.close();
        } else if (data.toString().startsWith("file")) {
            // scan the file
            String path = new File(data.getPath()).getAbsolutePath();
            // A file uri is first indexed by the media scanner; its callback re-enters this method
            // with the resulting uri, so the content branch above does the lookup. Uris of any
            // other scheme are ignored.
            String[] paths = new String[1];
            paths[0] = path;
            MediaScannerConnection.scanFile(App.getAppContext(), paths,
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // A file the scanner could not index reports no uri.
                            if (uri != null)
                                handleViewUri(context, uri);
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // On a grant, a relaunch of this activity is scheduled with an RTC alarm 100 ms
                // ahead and the process ends, so the app starts again with storage access.
                // FLAG_CANCEL_CURRENT replaces any earlier pending relaunch under the same request
                // code.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    // restart app
                    int restartDelay = 100;
                    int restartCode = 123436;
                    PendingIntent intent = PendingIntent.getActivity(MainActivity.this, restartCode, new Intent(MainActivity.this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) MainActivity.this.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + restartDelay, intent);
                    System.exit(0);
                } else {
                    // permission denied, ask the user to enable it in the settings
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    // A denial leaves only an Exit button, which finishes this activity.
                    alertBuilder.setMessage("Please enable permissions for this app in settings. Until disabled the app cannot work properly.");
                    alertBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alertBuilder.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only calls the superclass; nothing set up in onCreate, such as App's ready callback, is
     * released when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
