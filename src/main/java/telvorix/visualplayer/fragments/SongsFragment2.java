/*
 * Lists every song from App in a vertical list with dividers, filters the list by title, artist
 * and album, and starts playback on a tap. onCreateView sets up the list, then starts a background
 * thread that polls until App.getSongs() is non-null. The thread then posts to the UI thread to
 * build the adapter from a copy of the songs and replay any query typed so far. A tap plays the
 * song and sets the queue to a copy of the full song list, not the filtered one. The view also
 * registers a primary listener with App that redraws the rows after each selection once the
 * adapter exists.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SongsFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SongsFragment2 extends Fragment implements SearchView.OnQueryTextListener {
    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";
    SongAdapter songAdapter;
    RecyclerView recyclerView;
    /** The query typed last, applied once the loader thread has bound the adapter. */
    String query;

    /**
     * For each song, joins title, artist name and album name with spaces, lowercases the result,
     * and keeps the song if that text contains the lowercased query. A null or empty query keeps
     * every song. For example, "beat" matches a song whose artist is "The Beatles" even when the
     * title does not. Because of the joining spaces, "love the" can match across a title ending in
     * "love" and an artist starting with "The".
     */
    public static ArrayList<Song> filterSongs(ArrayList<Song> songs, String query) {
        String search = query == null ? "" : query;
        search = search.toLowerCase();
        ArrayList<Song> resultList = new ArrayList<>();
        for (Song song : songs) {
            String songText = (song.title.toLowerCase() + " " +
                    song.artist.name.toLowerCase() + " " +
                    song.album.name.toLowerCase());
            if (songText.contains(search) || search.isEmpty()) {
                resultList.add(song);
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
    public static SongsFragment2 newInstance() {
        SongsFragment2 fragment = new SongsFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SongsFragment2() {
        // Required empty public constructor
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The query is stored even before binding so the loader can apply it later.
        query = newText;
        if (songAdapter == null)
            return false;
        // Filtering from the full song list lets both narrowing and widening a query work.
        ArrayList<Song> filteredList = filterSongs(App.getSongs(), newText);
        songAdapter.setFilteredItems(filteredList);
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_songs, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final Activity activity = getActivity();

        // Wait until the songs are loaded
        new Thread(new Runnable() {
            // The loop ends only when App.getSongs() returns non-null; there is no destroy flag
            // here.
            @Override
            public void run() {
                while (App.getSongs() == null) ;
                // Bind adapter UI Thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A shallow copy, so filtering inside the adapter leaves App's list
                        // unchanged.
                        songAdapter = new SongAdapter((ArrayList<Song>) App.getSongs().clone(), R.layout.listitem_song);
                        songAdapter.setClickListener(new ItemAction() {
                            @Override
                            public void perform(Context context, Song item) {
                                App.playSong(context, item);
                                // Runs after playSong and queues all songs, whatever the current
                                // filter.
                                App.setQueue((ArrayList<Song>) App.getSongs().clone());
                            }
                        });
                        recyclerView.setAdapter(songAdapter);
                        // Applies a query typed before the adapter was bound.
                        if (query != null)
                            onQueryTextChange(query);

                        // A divider is added each time this binding runs.
                        DividerDecoration divider = new DividerDecoration(activity, DividerDecoration.VERTICAL);
                        recyclerView.addItemDecoration(divider);
                        if (savedInstanceState != null) {
                        }
                    }
                });

            }
        }).start();
        // Set on every onCreateView; the callback redraws rows only after binding, because
        // songAdapter is null until then.
        App.setPrimaryListener(new IntListener() {
            @Override
            public void onValueSelected(int value) {
                if (songAdapter != null)
                    songAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the scroll offset under scrollKey when the list view exists.
        super.onSaveInstanceState(savedInstanceState);
        // Memorize scrolling state
        if (recyclerView != null)
            savedInstanceState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
    }

}
