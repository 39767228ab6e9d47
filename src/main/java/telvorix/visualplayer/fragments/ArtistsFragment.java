/*
 * Lists artists one per row once App's artist list is available and narrows the list by a
 * case-insensitive name search. onCreateView starts a thread that polls App.getArtists() until it
 * is non-null. On the UI thread it then binds an ArtistAdapter over a copy of that list, replays
 * any query stored by onQueryTextChange while the adapter was still null, and adds a vertical
 * divider. onSaveInstanceState stores the scroll offset under scrollKey.
 */
package telvorix.visualplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.ArtistAdapter;
import telvorix.visualplayer.adapters.DividerDecoration;
import telvorix.visualplayer.model.Artist;
import telvorix.visualplayer.videomaker.R;

public class ArtistsFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";

    ArtistAdapter adapter;
    RecyclerView recyclerView;
    /** The query typed last, applied once the loader thread has bound the adapter. */
    String query;

    /**
     * A null query becomes empty, and an empty query keeps every artist. Otherwise an artist stays
     * when its lower-cased name contains the lower-cased query, so "bea" keeps "The Beatles".
     */
    private ArrayList<Artist> filter(ArrayList<Artist> list, String query) {
        query = (query == null ? "" : query).toLowerCase();
        final ArrayList<Artist> filteredModelList = new ArrayList<>();
        for (Artist model : list) {
            if (model.name.toLowerCase().contains(query) || query.isEmpty()) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    public static ArtistsFragment newInstance() {
        ArtistsFragment fragment = new ArtistsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ArtistsFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;
        // Until the loader has bound the adapter, the query is only kept in the field for later
        // replay.
        if (adapter == null)
            return false;
        // Each change filters App's full artist list afresh, so a shorter query brings removed
        // artists back.
        final ArrayList<Artist> filteredModelList = filter(App.getArtists(), newText);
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

        final View view = inflater.inflate(R.layout.fragment_artists, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_artists);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final Activity activity = getActivity();

        // wait for data and then populate recyclerView
        Thread loadData = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    // Checks without pausing until the list exists, then posts the setup once and
                    // breaks.
                    if (App.getArtists() != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread because it touches the RecyclerView; the
                                // adapter gets a shallow copy of App's list.
                                adapter = new ArtistAdapter((ArrayList<Artist>) App.getArtists().clone(), R.layout.listitem_artist);
                                recyclerView.setAdapter(adapter);
                                if (query != null)
                                    onQueryTextChange(query);
                                RecyclerView.ItemDecoration itemDecoration = new DividerDecoration(activity, DividerDecoration.VERTICAL);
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
            outState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
        }
    }

}
