/*
 * Lets the user reorder a playlist by dragging and remove songs by swiping, writing each change
 * through App as it happens. onCreate resolves the playlist from the intent id and shows a clone
 * of its songs in a SongAdapter. The adapter's list and playlist.songs are therefore separate
 * lists, and they are kept in step by applying every edit to both. An ItemTouchHelper handles the
 * gestures, with drags started from the adapter's touch listener. The help menu explains the
 * gestures, and there is no separate save step.
 */
package telvorix.visualplayer.activities;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.DividerDecoration;
import telvorix.visualplayer.adapters.SongAdapter;
import telvorix.visualplayer.listener.ViewHolderListener;
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

public class PlaylistEditActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    SongAdapter adapter;
    Folder playlist;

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
        toolbar.setTitle("Edit");
        toolbar.setBackgroundColor(getResources().getColor(R.color.highlight_pressed));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init recycler view
        recyclerView = (RecyclerView)findViewById(R.id.activity_playlistedit_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // adapter type flag and playlist id
        adapter = new SongAdapter((ArrayList<Song>)playlist.songs.clone(), R.layout.listitem_song,
                new long[] {2L, playlist.id});
        recyclerView.setAdapter(adapter);
        DividerDecoration itemDecoration = new DividerDecoration(this, DividerDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // swipe to remove, drag to reorder; changes are saved right away
        final PlaylistEditActivity activity = this;
        // Each callback reads positions from getAdapterPosition() at the moment it runs, so they
        // reflect earlier moves and removals.
        final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Vertical flags allow dragging up or down to reorder; START and END allow a swipe
                // toward either side to remove, following the layout direction.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The same swap is applied to the stored playlist through App, to the adapter's
                // backing list, and to the adapter itself; dragging row 2 over row 1 swaps indices
                // 2 and 1 in each. Returning true tells ItemTouchHelper the move was accepted so
                // the drag continues.
                App.swapPlaylistSongs(activity, playlist, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                Collections.swap(adapter.getItems(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                adapter.swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The song is taken from playlist.songs at the adapter position before the adapter
                // list changes, which relies on both lists being kept in the same order.
                App.removeSongFromPlaylist(activity, playlist, playlist.songs.get(viewHolder.getAdapterPosition()));
                // The item leaves the backing list before notifyItemRemoved, so the adapter's
                // count already matches when the row is animated away.
                adapter.getItems().remove(viewHolder.getAdapterPosition());
                adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
        // A view holder event from the adapter starts a drag straight away instead of waiting for
        // the helper's own gesture detection.
        adapter.setTouchListener(new ViewHolderListener() {
            @Override
            public void onViewHolderClick(RecyclerView.ViewHolder viewHolder) {
                touchHelper.startDrag(viewHolder);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlistedit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back only closes the screen, because every swipe and drag has already been
                // written through App.
                onBackPressed();
                break;
            case R.id.action_playlistedit_help:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_help_outline_white_24dp);
                builder.setTitle("Help");
                builder.setMessage("To remove items swipe them to side. For reordering use dragging and dropping. " +
                        "All changes are automatically saved.");
                builder.setPositiveButton("Close", null);
                builder.show();
                break;
        }
        return true;
    }
}
