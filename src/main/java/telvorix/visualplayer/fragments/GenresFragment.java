/*
 * Shows genres as a grid of playlists sized by display width and filters them by name as a search
 * query changes. Unlike the other list fragments, the loader thread also stops waiting when
 * onDestroy clears the active flag, so it can end without ever binding an adapter. When
 * App.getGenres() becomes non-null first, the UI thread binds a GenreAdapter over a copy of that
 * list and replays any stored query. No item decoration is added here.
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
import telvorix.visualplayer.adapters.GenreAdapter;
import telvorix.visualplayer.model.Playlist;
import telvorix.visualplayer.videomaker.R;

public class GenresFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";

    /**
     * Volatile so the loader thread sees the false written by onDestroy on the UI thread; without
     * it the Java memory model would not guarantee that the waiting loop ever observes the change.
     */
    volatile boolean active = true;

    GenreAdapter adapter;
    RecyclerView recyclerView;
    /** The query typed last, applied once the loader thread has bound the adapter. */
    String query;

    /**
     * Genres are Playlist objects matched case-insensitively on name; a null or empty query keeps
     * all of them.
     */
    private ArrayList<Playlist> filter(ArrayList<Playlist> list, String query) {
        query = (query == null ? "" : query).toLowerCase();
        final ArrayList<Playlist> filteredModelList = new ArrayList<>();
        for (Playlist model : list) {
            if (model.name.toLowerCase().contains(query) || query.isEmpty()) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    public static GenresFragment newInstance() {
        GenresFragment fragment = new GenresFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public GenresFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;
        // The query is saved first so the loader can replay it if the adapter does not exist yet.
        if (adapter == null)
            return false;
        final ArrayList<Playlist> filteredModelList = filter(App.getGenres(), newText);
        adapter.setItems(filteredModelList);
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

        final View view = inflater.inflate(R.layout.fragment_genres, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_genres);

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
        final int width = display.getWidth();
        // Same sizing as the album grid: 240 dp per column and at least one column.
        final int numCols = Math.max(1, width / columnWidth);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numCols));

        // wait for data (or until destroyed) and then populate recyclerView
        Thread loadData = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop has an empty body and exits as soon as genres exist or the fragment has
                // been destroyed.
                while (App.getGenres() == null && active) {}
                // Re-checks the list to tell which condition ended the wait: if genres are present
                // the adapter is bound, otherwise destruction came first and the view is left
                // empty.
                if (App.getGenres() != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new GenreAdapter((ArrayList<Playlist>) App.getGenres().clone(), R.layout.listitem_genre);
                            recyclerView.setAdapter(adapter);
                            if (query != null)
                                onQueryTextChange(query);
                        }
                    });
                } else {
                    System.out.println("Activity destroyed!");
                }
            }
        });
        loadData.start();

        return view;
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so a loader thread that is still waiting ends on its next
        // check.
        active = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null) {
            outState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
        }
    }

}
