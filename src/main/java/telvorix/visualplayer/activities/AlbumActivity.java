/*
 * Shows one album's songs in a list under a collapsing toolbar, with the album art, artist name
 * and song count, and lets the user play the whole album or add it to favourites. onCreate picks
 * the album from the intent extras and then starts two background threads that wait on App state.
 * One builds the SongAdapter on the UI thread once the song library is loaded. The other creates
 * PlayerControls once the player service exists and the current index fits inside the song list.
 * App.setPrimaryListener makes later selections redraw the list, and the options menu reads the
 * same album field that onCreate set.
 */
package telvorix.visualplayer.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.DividerDecoration;
import telvorix.visualplayer.adapters.SongAdapter;
import telvorix.visualplayer.controls.PlayerControls;
import telvorix.visualplayer.listener.IntListener;
import telvorix.visualplayer.listener.ItemAction;
import telvorix.visualplayer.model.Album;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

/**
 * View an album.
 */
public class AlbumActivity extends AppCompatActivity {
    /**
     * Created on the UI thread only after the library has loaded, so it stays null until then; the
     * primary listener below checks for that.
     */
    SongAdapter songAdapter;
    /**
     * Null when the intent names no known album; onCreate then stops after the toolbar setup, and
     * the favourites menu item does nothing.
     */
    Album album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When App.redirectToMainActivity returns false, the activity stops here without setting a
        // layout.
        if (!App.redirectToMainActivity(this, getIntent())) return;

        setContentView(R.layout.activity_album);

        // An artist index, when given, takes precedence over the album id: the album shown is then
        // the first album of that artist in App.getArtists(). Without an index, the album id extra
        // is looked up with App.getAlbumById, which gets -1 when the extra is absent.
        final int artistIndex = getIntent().getIntExtra("telvorix.visualplayer.KEY_ALLSONGS_ALBUM_ARTIST_INDEX", -1);
        if (artistIndex == -1) {
            album = App.getAlbumById(getIntent().getLongExtra("telvorix.visualplayer.KEY_ALBUM_ID", -1));
        } else {
            album = App.getArtists().get(artistIndex).albums.get(0);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.album_toolbar);
        if (album != null) {
            ((TextView) toolbar.findViewById(R.id.album_toolbar_title)).setText(album.name);
        }
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((CollapsingToolbarLayout) findViewById(R.id.album_collapsing_toolbar)).setTitle(" ");

        // Everything below reads album fields, so a missing album leaves only the toolbar on
        // screen.
        if (album == null) return;

        final ImageView artView = (ImageView) findViewById(R.id.activity_album_art);

        TextView artistText = (TextView) findViewById(R.id.activity_album_artist);
        TextView songCountText = (TextView) findViewById(R.id.activity_album_songscount);
        artistText.setText(album.getArtist().name);
        // Concatenating with "" turns the int into text; setText with a bare int would be taken as
        // a string resource id.
        songCountText.setText(album.songCount + "");

        album.loadArt(this, artView);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_album_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final Activity activity = this;
        // Spins off the UI thread until App.getSongs() is non-null, then posts the adapter and
        // divider setup back to the UI thread, because views may only be changed there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (App.getSongs() == null) ;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter gets a shallow copy of album.songs, so changes to the
                        // adapter's own list do not alter the album's list.
                        songAdapter = new SongAdapter((ArrayList<Song>) album.songs.clone(),
                                R.layout.listitem_song);
                        songAdapter.setClickListener(new ItemAction() {
                            @Override
                            public void perform(Context context, Song song) {
                                App.playSong(context, song);
                                // Playing starts with the tapped song, and then the queue is
                                // replaced by a fresh copy of the whole album in album order.
                                App.setQueue((ArrayList<Song>) album.songs.clone());
                            }
                        });
                        recyclerView.setAdapter(songAdapter);

                        DividerDecoration decor = new DividerDecoration(activity, DividerDecoration.VERTICAL);
                        recyclerView.addItemDecoration(decor);
                    }
                });
            }
        }).start();

        // Called by App when a value is selected; it only redraws the rows, for example to move
        // the current-song highlight, and does nothing before the adapter exists.
        App.setPrimaryListener(new IntListener() {
            @Override
            public void onValueSelected(int selection) {
                // refresh the list
                if (songAdapter != null) songAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.activity_album_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty album does nothing. Otherwise the queue becomes the album and its first
                // song plays; when the stored random-order value is 0, playerService.playRandom is
                // called afterwards.
                if (album.songs.size() > 0) {
                    App.setQueue((ArrayList<Song>) album.songs.clone());
                    App.playSong(activity, album.songs.get(0));

                    if (App.preferences.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1) == 0)
                        App.playerService.playRandom();
                }
            }
        });

        // initialize the PlayerControls
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits until the player service is set, the song list is loaded and the current
                // index is below the list size, so PlayerControls never starts with an index
                // outside the list.
                while (App.playerService == null || App.getSongs() == null ||
                        (App.getSongs() != null && App.getSongs().size() <= App.getCurrentIndex())) ;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new PlayerControls(activity, App.playerService);

                    }
                });
            }
        }).start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // back button
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.album_add_to_favourites:
                if (album == null) break;
                // Counts the songs actually added by comparing the favourites size before and
                // after. Example: 10 favourites and an album of 4 where one is already a favourite
                // gives 13, so the difference is 3 and the toast reads "Added 3 songs to
                // Favourites."; a difference of 1 uses "song", and 0 shows no toast.
                int oldFavSize = App.getFavorites().size();
                for (Song song : album.songs) {
                    App.addFavorite(song);
                }
                int newFavSize = App.getFavorites().size();

                int difference = newFavSize - oldFavSize;
                String text = "song";
                if (difference != 1) text = text + "s";
                if (difference > 0)
                    Toast.makeText(this, "Added " + difference + " " + text + " to Favourites.",
                            Toast.LENGTH_SHORT).show();
                break;
        }

        // Returns true for every item, including ones not handled in the switch.
        return true;
    }
}
