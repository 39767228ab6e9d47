/*
 * Lists the songs in App's queue one per row, filters them by title as a search query changes and
 * starts playback of a tapped song through App.playSong. A background thread waits for
 * App.getQueue() to be non-null. On the UI thread it then binds a SongAdapter over a copy of the
 * queue, sets the click action, replays any query stored earlier and adds row dividers. A primary
 * listener registered with App redraws every row whenever it fires, and the scroll offset is saved
 * under scrollKey.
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
import telvorix.visualplayer.listener.IntListener;
import telvorix.visualplayer.listener.ItemAction;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

public class AllSongsFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";

    SongAdapter adapter;
    RecyclerView recyclerView;
    /** The query typed last, applied once the loader thread has bound the adapter. */
    String query;

    /**
     * Matches on the song title as a case-insensitive substring test, so "love" keeps "Lovely
     * Day"; a null or empty query keeps every song.
     */
    private ArrayList<Song> filter(ArrayList<Song> list, String query) {
        query = (query == null ? "" : query).toLowerCase();
        final ArrayList<Song> filteredModelList = new ArrayList<>();
        for (Song model : list) {
            if (model.title.toLowerCase().contains(query) || query.isEmpty()) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    public static AllSongsFragment newInstance() {
        AllSongsFragment fragment = new AllSongsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AllSongsFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    // on query text change filter list
    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText;
        // A query arriving before the loader has bound the adapter is only remembered here and
        // replayed later.
        if (adapter == null)
            return false;
        // Filtering always starts from App's full queue, not the adapter's current items, so
        // deleting characters widens the result again.
        final ArrayList<Song> filteredModelList = filter(App.getQueue(), newText);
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

        final View view = inflater.inflate(R.layout.fragment_songs, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_songs);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final Activity activity = getActivity();

        // wait for data and then populate recyclerView
        Thread loadData = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Spins until App's queue exists, then posts the setup once and breaks out of
                    // the loop.
                    if (App.getQueue() != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new SongAdapter((ArrayList<Song>)App.getQueue().clone(), R.layout.listitem_song);
                                adapter.setClickListener(new ItemAction() {
                                    @Override
                                    public void perform(Context context, Song song) {
                                        // The adapter supplies the context and the tapped song;
                                        // unlike SongsFragment, no setQueue call follows here.
                                        App.playSong(context, song);
                                    }
                                });
                                recyclerView.setAdapter(adapter);
                                if (query != null)
                                    onQueryTextChange(query);
                                // The vertical divider draws separators between the single-column
                                // rows.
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

        // The int passed to the listener is ignored; any callback just redraws all rows.
        App.setPrimaryListener(new IntListener() {
            @Override
            public void onValueSelected(int value) {
                // The listener may fire before the loader has created the adapter, in which case
                // there is nothing to redraw.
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
