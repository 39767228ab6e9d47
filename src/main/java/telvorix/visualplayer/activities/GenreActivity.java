/*
 * Lists the songs of one genre, chosen by an index into App.getGenres() passed as an intent extra.
 * Tapping a row queues the whole genre and plays that song, and the floating button plays from the
 * first song. The adapter and each queue get their own shallow clone of genre.songs, so they share
 * Song objects but not the list. A primary listener redraws the list when App reports a value. A
 * background thread waits until the player is ready, then builds PlayerControls on the UI thread.
 */
package telvorix.visualplayer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import telvorix.visualplayer.model.Playlist;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

public class GenreActivity extends AppCompatActivity {

    Playlist genre;
    SongAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.redirectToMainActivity(this, getIntent())) {
            setContentView(R.layout.activity_genre);

            // -1 means no extra was passed; genre is then null and only the toolbar is set up.
            int genrePosition = getIntent().getIntExtra("telvorix.visualplayer.KEY_GENRE_INDEX", -1);
            if (genrePosition >= 0)
                genre = App.getGenres().get(genrePosition);
            else
                genre = null;

            Toolbar toolbar = (Toolbar) findViewById(R.id.genre_toolbar);

            if (genre != null) {
                ((TextView) toolbar.findViewById(R.id.genre_toolbar_title)).setText(genre.name);
            }

            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.album_collapsing_toolbar);
            // The genre name is shown through genre_toolbar_title, not through this layout's
            // title.
            collapsingToolbarLayout.setTitle(" ");

            if (genre != null) {

                ((TextView) findViewById(R.id.activity_genre_songscount)).setText("" + genre.getSongCount());
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_genre_recyclerview);

                recyclerView.setLayoutManager(new LinearLayoutManager(this));

                // ArrayList.clone is a shallow copy: a new list holding the same Song objects.
                songAdapter = new SongAdapter((ArrayList<Song>) genre.songs.clone(), R.layout.listitem_song);
                songAdapter.setClickListener(new ItemAction() {
                    @Override
                    public void perform(Context context, Song item) {
                        // The queue is replaced with the full genre before the tapped song is
                        // played.
                        App.setQueue((ArrayList<Song>) genre.songs.clone());
                        App.playSong(context, item);
                    }
                });
                recyclerView.setAdapter(songAdapter);
                recyclerView.addItemDecoration(new DividerDecoration(this, DividerDecoration.VERTICAL));

                // The int value is ignored; any notification simply redraws every row.
                App.setPrimaryListener(new IntListener() {
                    @Override
                    public void onValueSelected(int val) {
                        if (songAdapter != null)
                            songAdapter.notifyDataSetChanged();
                    }
                });

                final Context context = this;
                findViewById(R.id.activity_genre_fab).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (genre.songs.size() > 0) {
                            App.playSong(context, genre.songs.get(0));
                            App.setQueue((ArrayList<Song>) genre.songs.clone());
                            // A stored value of 0 for this key triggers playRandom after the queue
                            // is set; a missing key reads as 1.
                            if (getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", MODE_PRIVATE).getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1) == 0) {
                                App.playerService.playRandom();
                            }
                        }

                    }
                });

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Spins until a service exists, the song list exists and the current index
                        // lies inside that list.
                        while (App.playerService == null || App.getSongs() == null || (App.getSongs() != null && App.getSongs().size() <= App.getCurrentIndex()))
                            ;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Built inside runOnUiThread, since the loop above runs on a
                                // background thread.
                                new PlayerControls(context, App.playerService);
                            }
                        });
                    }
                }).start();

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back button; every item reports as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
            default:
                break;
        }
        return true;
    }

}
