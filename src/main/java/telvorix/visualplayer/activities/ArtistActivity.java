/*
 * Shows one artist's albums in a grid whose column count follows the screen width, and attaches
 * the player controls once playback state is ready. The artist is built from the name extra in the
 * intent and then replaced by the result of MathUtils.findExisting over App.getArtists(). That
 * artist's albums feed an AlbumAdapter. A background thread waits for the player service and the
 * song list, then creates PlayerControls on the UI thread.
 */
package telvorix.visualplayer.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.AlbumAdapter;
import telvorix.visualplayer.controls.PlayerControls;
import telvorix.visualplayer.model.Album;
import telvorix.visualplayer.model.Artist;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.videomaker.R;

/**
 * Artist activity.
 */
public class ArtistActivity extends AppCompatActivity {

    Artist artist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops without a layout when App.redirectToMainActivity returns false.
        if (!App.redirectToMainActivity(this, getIntent())) return;

        setContentView(R.layout.activity_artist);

        artist = new Artist(getIntent().getStringExtra("telvorix.visualplayer.KEY_ARTIST_NAME"));
        // The toolbar title and the album list are both read from this result, so it must not be
        // null.
        artist = MathUtils.findExisting(artist, App.getArtists());

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle(artist.name);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final RecyclerView recyclerView = (RecyclerView)
                findViewById(R.id.activity_artist_recyclerview);

        // set the GridLayoutManager when you certainly now how many grid items you can display
        // horizontally
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Each column gets at least 240dp; the count is the screen width in pixels divided by that
        // width in pixels, and never less than 1. Example: 1920 px at density 2 gives px 480 and 4
        // columns; 1080 px at density 3 gives px 720 and 1 column, since 1080/720 rounds down.
        float dp = 240f;
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics());

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,
                Math.max(1, screenWidth / px));
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter gets a shallow copy of the artist's album list rather than the list itself.
        recyclerView.setAdapter(new AlbumAdapter((ArrayList<Album>) artist.albums.clone(),
                R.layout.listitem_album));

        // initialize the PlayerControls
        final Activity activity = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Spins until playerService is set, the songs are loaded and the current index is
                // below the list size, then builds PlayerControls on the UI thread because it
                // touches views.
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
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // back button
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every item, whether handled or not.
        return true;
    }
}
