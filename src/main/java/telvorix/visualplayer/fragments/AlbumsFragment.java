/*
 * Shows the album library as a grid and filters it as a search query changes. onCreateView picks a
 * column count from the display width and starts a thread that waits for App.getAlbums() to become
 * non-null. On the UI thread it then binds an AlbumAdapter over a copy of that list, replays any
 * query saved before the adapter existed and adds grid spacing. onQueryTextChange rebuilds the
 * adapter's items from App's full album list each time, and onSaveInstanceState writes the current
 * vertical scroll offset under scrollKey.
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
import android.view.WindowManager;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.AlbumAdapter;
import telvorix.visualplayer.adapters.GridSpacingDecoration;
import telvorix.visualplayer.model.Album;
import telvorix.visualplayer.videomaker.R;

public class AlbumsFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";

    AlbumAdapter adapter;
    RecyclerView recyclerView;
    /** The query typed last, applied once the loader thread has bound the adapter. */
    String query;

    /**
     * Keeps albums whose name contains the query, with both sides lower-cased, so "ROCK" matches
     * "Hard Rock Hits"; a null or empty query keeps every album. Returns a new list and leaves the
     * input unchanged.
     */
    private ArrayList<Album> filter(ArrayList<Album> list, String query) {
        query = (query == null ? "" : query).toLowerCase();
        final ArrayList<Album> filteredModelList = new ArrayList<>();
        for (Album model : list) {
            if (model.name.toLowerCase().contains(query) || query.isEmpty()) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    public static AlbumsFragment newInstance() {
        AlbumsFragment fragment = new AlbumsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumsFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;
        // The query is stored before this null check, so text typed while data is still loading is
        // not lost; the loader replays it once the adapter exists.
        if (adapter == null)
            return false;
        // The filter always runs over App's full album list, so deleting characters widens the
        // result again.
        final ArrayList<Album> filteredModelList = filter(App.getAlbums(), newText);
        adapter.setItems(filteredModelList);
        // Jumps to the first row so the top matches are visible after the list shrinks or grows.
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getActivity();

        final View view = inflater.inflate(R.layout.fragment_albums, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_albums);

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
        final int width = display.getWidth();
        // The column width is 240 dp in pixels. At a density of 3.0 that is 720 px, so a 1440 px
        // wide display gets 2 columns and a 1080 px one gets 1. Math.max keeps at least one column
        // on displays narrower than a column.
        final int numCols = Math.max(1, width / columnWidth);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numCols));

        // wait for data and then populate recyclerView
        Thread loadData = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls without pausing until App's album list exists, posts the adapter setup to
                // the UI thread once and then leaves the loop with break.
                while (true) {
                        if (App.getAlbums() != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Views and adapters are touched only on the UI thread, hence
                                    // runOnUiThread. Cloning hands the adapter its own ArrayList
                                    // instance rather than App's, while the Album objects
                                    // themselves are shared.
                                    adapter = new AlbumAdapter((ArrayList<Album>) App.getAlbums().clone(), R.layout.listitem_album);
                                    recyclerView.setAdapter(adapter);
                                    if (query != null)
                                        onQueryTextChange(query);
                                    // The spacing comes from a dimension resource, so it scales
                                    // with the device like the rest of the layout.
                                    RecyclerView.ItemDecoration itemDecoration = new GridSpacingDecoration(activity.getResources().getDimensionPixelSize(R.dimen.listitem_album_spacing));
                                    recyclerView.addItemDecoration(itemDecoration);
                                }
                            });
                            break;
                        }

                }
            }
        });
        loadData.start();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null) {
            // recyclerView is null until onCreateView has run, so nothing is saved for a fragment
            // that never built its view.
            outState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
        }
    }

}
