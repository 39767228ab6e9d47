/*
 * Shows one playlist, chosen by the id in the launch intent, as a list of songs with a play button
 * and menu entries for editing it or adding songs. The adapter works on a copy of the playlist's
 * song list, refreshed in onResume, and a tap copies the list into the play queue and starts the
 * chosen song. A keyed playlist listener keeps the song count current and is removed by the same
 * tag in onDestroy. Player controls are attached from a background thread once the player service
 * and a valid current song index exist.
 */
package telvorix.visualplayer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.DividerDecoration;
import telvorix.visualplayer.adapters.SongAdapter;
import telvorix.visualplayer.controls.PlayerControls;
import telvorix.visualplayer.listener.IntListener;
import telvorix.visualplayer.listener.ItemAction;
import telvorix.visualplayer.listener.KeyedItem;
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

public class PlaylistActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent id; when it is null the activity finishes.
     */
    Folder playlist;
    RecyclerView recyclerView;
    SongAdapter adapter;

    /**
     * Binds the RecyclerView to a copy of the playlist's songs. A tap replaces the queue with a
     * fresh copy of the playlist and plays the tapped song, so later edits to the playlist do not
     * change the queue already set.
     */
    private void setupList() {
        recyclerView = (RecyclerView) findViewById(R.id.activity_playlist_recyclerview);
        recyclerView.removeAllViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SongAdapter((ArrayList<Song>) playlist.songs.clone(), R.layout.listitem_song,
                new long[]{1, playlist.id});
        adapter.setClickListener(new ItemAction() {
            @Override
            public void perform(Context callerContext, Song associatedSong) {
                App.setQueue((ArrayList<Song>) playlist.songs.clone());
                App.playSong(callerContext, associatedSong);
            }
        });
        recyclerView.setAdapter(adapter);
        DividerDecoration itemDecoration = new DividerDecoration(this, DividerDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // Any value from the primary listener simply redraws all rows.
        App.setPrimaryListener(new IntListener() {
            @Override
            public void onValueSelected(int value) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    // //////////////////////
    // ANDROID METHODS
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.redirectToMainActivity(this, getIntent())) {


            setContentView(R.layout.activity_playlist);
            playlist = App.getPlaylistById(getIntent().getLongExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", -1));
            Toolbar theToolbar = (Toolbar) findViewById(R.id.playlist_toolbar);
            if (playlist != null) {
                ((TextView) theToolbar.findViewById(R.id.playlist_toolbar_title)).setText(playlist.name);
            }
            setSupportActionBar(theToolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.album_collapsing_toolbar);
            // A blank title stops the collapsing layout from drawing a title of its own; the
            // playlist name goes in the toolbar's title view instead.
            collapsingToolbarLayout.setTitle(" ");

            // Without the playlist (no id, or a deleted one) there is nothing to show.
            if (playlist == null) {
                finish();
                return;
            }

            final TextView songsCount = (TextView) findViewById(R.id.activity_playlist_songscount);
            songsCount.setText("" + playlist.getSongCount());
            // The tag is the key later passed to removePlaylistListener. The callback reads the
            // count from the playlist it receives, not from the field.
            App.addPlaylistListener(new KeyedItem("telvorix.visualplayer.PlaylistActivity.PLAYLIST_CHANGE_LISTENER_TAG") {
                @Override
                public void bind(Folder playlist, Song track, int type) {
                    songsCount.setText("" + playlist.getSongCount());
                }
            });


            setupList();

            final Activity activity = this;
            findViewById(R.id.activity_playlist_fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty playlist does nothing. Otherwise the first song plays, the queue
                    // becomes a copy of the playlist, and a stored random-order value of 0 then
                    // jumps to a random song; the default of 1 leaves the first song playing.
                    if (playlist.songs.size() > 0) {
                        App.playSong(activity, playlist.songs.get(0));
                        App.setQueue((ArrayList) playlist.songs.clone());
                        SharedPreferences prefs = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", MODE_PRIVATE);
                        int mode = prefs.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1);
                        if (mode == 0) {
                            App.playerService.playRandom();
                        }
                    }
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loops off the UI thread until the player service exists, the song list is
                    // loaded and the current index lies inside it. It then posts building the
                    // controls to the UI thread, where views may be touched.
                    while (App.playerService == null || App.getSongs() == null || (App.getSongs() != null && App.getSongs().size() <= App.getCurrentIndex())) {
                        // Waiting for App.playerService to be initialized and a Song to be selected
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new PlayerControls(activity, App.playerService);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The same tag as in onCreate, so this screen's count listener stops receiving changes
        // once the screen is gone.
        App.removePlaylistListener("telvorix.visualplayer.PlaylistActivity.PLAYLIST_CHANGE_LISTENER_TAG");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Both the edit and add-songs screens receive the playlist id to work on.
            case R.id.action_playlist_edit:
                intent = new Intent(this, PlaylistEditActivity.class);
                intent.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", playlist.id);
                startActivity(intent);
                break;
            case R.id.action_playlist_addsongs:
                intent = new Intent(this, PlaylistAddSongsActivity.class);
                intent.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", playlist.id);
                startActivity(intent);
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        // The adapter gets a new copy of the list on every resume so changes made in the edit or
        // add-songs screens appear. A copy, because a removal takes the song out of both lists.
        adapter.setItems((ArrayList<Song>) playlist.songs.clone());
        adapter.notifyDataSetChanged();
        super.onResume();
    }

}
