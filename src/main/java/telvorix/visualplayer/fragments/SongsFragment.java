/*
 * Lists App's favorite songs, filters them as a search query changes and plays a tapped song.
 * onCreate registers a change listener with App that swaps App's favorites list into the adapter.
 * onCreateView starts a thread that polls App.getSongs() until it is non-null, then, on the UI
 * thread, binds a SongAdapter over a copy of App.getFavorites(), replays any stored query and adds
 * dividers. Tapping a song calls App.playSong and then sets App's queue to a copy of the
 * favorites, and a primary listener redraws all rows.
 */
package telvorix.visualplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.adapters.DividerDecoration;
import telvorix.visualplayer.adapters.SongAdapter;
import telvorix.visualplayer.listener.Action;
import telvorix.visualplayer.listener.IntListener;
import telvorix.visualplayer.listener.ItemAction;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

public class SongsFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";

    SongAdapter adapter;
    RecyclerView recyclerView;
    /** The query typed last, applied once the loader thread has bound the adapter. */
    String query;

    /**
     * Attaches an empty argument Bundle; the class declares no constructor, so the implicit public
     * no-argument one is used.
     */
    public static SongsFragment newInstance() {
        SongsFragment fragment = new SongsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // override methods onQueryTextSubmit and onQueryTextChange

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;
        // A query typed before the adapter exists is kept for the loader to replay.
        if (adapter == null)
            return false;
        // Filtering is delegated to SongsFragment2.filterSongs and always starts from the full
        // favorites list, so a shorter query widens the result.
        final ArrayList<Song> filteredModelList = SongsFragment2.filterSongs(App.getFavorites(), newText);
        adapter.setItems(filteredModelList);
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate, before any view or adapter exists, hence the null check inside.
        // It does not reapply the current query, so a change event replaces a filtered view with
        // all favorites.
        App.setChangeListener(new Action() {
            @Override
            public void run() {
                if (adapter != null) {
                    // Hands over App's favorites list itself, not a copy as onCreateView does.
                    adapter.setItems(App.getFavorites());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_songs, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_songs);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final Activity activity = getActivity();

        // wait for data and then populate recyclerView
        Thread loadData = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // The wait is on App.getSongs(), while the adapter below is built from
                    // App.getFavorites().
                    if (App.getSongs() != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new SongAdapter((ArrayList<Song>)App.getFavorites().clone(), R.layout.listitem_song);
                                adapter.setClickListener(new ItemAction() {
                                    @Override
                                    public void perform(Context context, Song song) {
                                        // Playback starts first, then the queue is set to a
                                        // separate ArrayList copied from the favorites, so the
                                        // queue list and the favorites list are different objects.
                                        App.playSong(context, song);
                                        App.setQueue((ArrayList<Song>) App.getFavorites().clone());
                                    }
                                });
                                recyclerView.setAdapter(adapter);
                                if (query != null)
                                    onQueryTextChange(query);
                                RecyclerView.ItemDecoration itemDecoration = new DividerDecoration(activity, DividerDecoration.VERTICAL);
                                recyclerView.addItemDecoration(itemDecoration);
                                if (savedInstanceState != null) {
                                }
                            }
                        });
                        break;
                    }
                }
            }
        });
        loadData.start();

        // The int value is ignored; every callback redraws all rows once the adapter exists.
        App.setPrimaryListener(new IntListener() {
            @Override
            public void onValueSelected(int value) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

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
