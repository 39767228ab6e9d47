/*
 * Lets the user pick songs from the library that a given playlist does not yet contain and add
 * them in one step. onCreate looks up the playlist by the id passed in the intent, builds a copy
 * of the full song list minus the playlist's songs, and hands it to a SongAdapter that tracks
 * selected positions. The done action maps those positions back to songs and passes them to
 * App.addSongsToPlaylist. Nothing is stored before done, so leaving with a non-empty selection
 * asks for confirmation first.
 */
package telvorix.visualplayer.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.DividerDecoration;
import telvorix.visualplayer.adapters.SongAdapter;
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

public class PlaylistAddSongsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    SongAdapter adapter;
    Folder playlist;

    @Override
    public void onBackPressed() {
        // An empty selection means nothing would be lost, so the activity closes without asking;
        // otherwise the dialog below lets the user keep the picks.
        if (adapter.getSelectedPositions().size() == 0) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you really want to leave? All changes will be discarded.");
            builder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            // A null listener only dismisses the dialog, leaving the activity and its selection as
            // they are.
            builder.setNegativeButton("Stay", null);
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns false, onCreate stops before the layout is set, so none of the fields
        // are initialised.
        if (!App.redirectToMainActivity(this, this.getIntent())) {
            return;
        }
        setContentView(R.layout.activity_playlistedit);

        // load content
        playlist = App.getPlaylistById(getIntent().getLongExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", -1));

        // init toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        toolbar.setTitle("Add Songs");
        toolbar.setBackgroundColor(getResources().getColor(R.color.highlight_pressed));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init recycler view, offering only songs not yet in the playlist
        recyclerView = (RecyclerView)findViewById(R.id.activity_playlistedit_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Cloning keeps the removals below off App's own list, and remove(Object) drops the first
        // equal Song for each playlist entry; a library of 5 with 2 of them in the playlist leaves
        // 3 rows.
        ArrayList<Song> adapterList = (ArrayList<Song>)App.getSongs().clone();
        for (Song s: playlist.songs) {
            adapterList.remove(s);
        }
        // adapter type flag
        adapter = new SongAdapter(adapterList, R.layout.listitem_song,
                new long[] {3L});
        recyclerView.setAdapter(adapter);
        DividerDecoration itemDecoration = new DividerDecoration(this, DividerDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlistaddsongs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar arrow goes through the same confirmation as the back key.
                onBackPressed();
                break;
            case R.id.action_playlistaddsongs_done:
                ArrayList<Song> selectedSongs = new ArrayList<Song>();
                // Selected positions index the adapter's filtered list, not App's full song list,
                // so songs are read back from adapter.getItems().
                for (int i: adapter.getSelectedPositions()) {
                    selectedSongs.add(adapter.getItems().get(i));
                }
                App.addSongsToPlaylist(this, playlist, selectedSongs, true);
                finish();
                break;
        }
        return true;
    }
}
