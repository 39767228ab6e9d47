/*
 * Lists the Folder entries from App.getPlaylists() in a grid and filters them by a search query.
 * onCreateView sizes the grid from the screen width, then starts a background thread that polls
 * until the playlists exist or onDestroy clears active. When the playlists exist, the thread posts
 * to the UI thread, which builds the adapter from a copy of the list and replays any query typed
 * so far. onQueryTextChange stores each query and, once the adapter exists, filters again from the
 * full playlist list. The current scroll offset is written into the saved-state bundle.
 */
package telvorix.visualplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.PlaylistAdapter;
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.videomaker.R;

public class PlaylistsFragment extends Fragment implements SearchView.OnQueryTextListener {


    RecyclerView recyclerView;
    /**
     * Volatile so the loader thread sees the false written by onDestroy; while it stays true and
     * playlists are null, that thread keeps checking.
     */
    volatile boolean active = true;

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";

    /**
     * Static, so this one adapter is shared by every instance of this class; filtering is skipped
     * while it is still null.
     */
    public static PlaylistAdapter playlistAdapter;
    /** The query typed last, applied once the loader thread has bound the adapter. */
    String query;
    /**
     * Keeps, in order, each playlist whose lowercased name contains the lowercased query; a null
     * or empty query keeps all of them. For example, "Rock" keeps a playlist named "Classic rock".
     */
    private ArrayList<Folder> filterPlaylists(ArrayList<Folder> playlists, String query) {
        String search = query == null ? "" : query;
        search = search.toLowerCase();
        ArrayList<Folder> resultList = new ArrayList<>();
        for (Folder playlist : playlists) {
            if (playlist.name.toLowerCase().contains(search) || search.isEmpty()) {
                resultList.add(playlist);
            }
        }
        return resultList;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static PlaylistsFragment newInstance() {
        PlaylistsFragment fragment = new PlaylistsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PlaylistsFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;
        if (playlistAdapter == null)
            return false;
        // Filtering from the full list rather than the adapter's current items lets a shorter
        // query bring back playlists that an earlier, longer one hid.
        ArrayList<Folder> filteredList = filterPlaylists(App.getPlaylists(), newText);
        playlistAdapter.setFilteredItems(filteredList);
        // Jumps to the top so the first match is in view after the list shrinks or grows.
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final Activity activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_playlists, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_playlists);
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int itemLengthDp = 240;
        // Converts 240 dp to pixels: at density 3 this is 720 px, and at density 2 it is 480 px.
        int itemLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemLengthDp, activity.getResources().getDisplayMetrics());
        // A 1080 px wide screen at density 3 gives 1080 / 720 = 1 column, and 2560 px at density 2
        // gives 5 columns; the max keeps one column when the screen is narrower than an item.
        int span = Math.max(1, width / itemLength);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), span));


        // Wait until the playlists are loaded or the fragment is destroyed
        new Thread(new Runnable() {
            // Returns once playlists are loaded or the fragment is destroyed; the adapter is bound
            // on the UI thread because views may only be touched there.
            @Override
            public void run() {
                while (App.getPlaylists() == null && active) ;
                // Bind adapter UI Thread
                if (App.getPlaylists() != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter gets a shallow copy, so its filtering does not change
                            // the list held by App.
                            playlistAdapter = new PlaylistAdapter((ArrayList<Folder>) App.getPlaylists().clone(), R.layout.listitem_playlist);
                            recyclerView.setAdapter(playlistAdapter);
                            // Applies a query that was typed before the adapter existed.
                            if (query != null)
                                onQueryTextChange(query);
                        }
                    });
                } else {
                    // Reached only when active became false before any playlists were loaded.
                    System.out.println("Activity destroyed!");
                }
            }
        }).start();


        return view;
    }

    @Override
    public void onDestroy() {
        // Ends the loader thread's wait if the playlists never arrived.
        active = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The offset is saved under scrollKey only once onCreateView has set recyclerView.
        super.onSaveInstanceState(savedInstanceState);
        // Memorize scrolling state
        if (recyclerView != null)
            savedInstanceState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
    }

}
