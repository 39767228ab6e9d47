/*
 * Lists the entries held by VisualizationCacheManager, keeps that list in step with cache changes,
 * and shows progress panels for precomputing and exporting. onCreateView starts a background
 * thread that waits for App.getSongs() to be non-null. The thread then posts to the UI thread to
 * build the adapter from a copy of the cache entries and register a cache listener that reloads
 * them on each add or remove; onDestroyView clears that listener. onResume updates the tutorial
 * panel and, for a running precompute or export, shows its panel, wires its cancel button and sets
 * a listener that updates the percent text and bar. Queries filter the cache entries by title.
 */
package telvorix.visualplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.TutorialActivity;
import telvorix.visualplayer.adapters.DividerDecoration;
import telvorix.visualplayer.adapters.SongAdapter;
import telvorix.visualplayer.analysis.VisualizationCacheManager;
import telvorix.visualplayer.analysis.VisualizationDataLoader;
import telvorix.visualplayer.analysis.WaveformAnalyzer;
import telvorix.visualplayer.export.ExportManager;
import telvorix.visualplayer.listener.IntListener;
import telvorix.visualplayer.listener.ItemAction;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.model.HeightsMemoryCache;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.services.PrecomputerService;
import telvorix.visualplayer.videomaker.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VideoMakingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoMakingFragment extends Fragment implements SearchView.OnQueryTextListener {
    SongAdapter songAdapter;
    RecyclerView recyclerView;
    /** The query typed last, applied once the loader thread has bound the adapter. */
    String query;
    /**
     * Kept so that updateTutorialStub, the cache callbacks and onResume can reach views after
     * onCreateView returns.
     */
    View rootView;

    /**
     * Matches on title only, case-insensitively. query must be non-null because it is lowercased
     * directly. An empty query keeps every song.
     */
    private ArrayList<Song> filterSongs(ArrayList<Song> songs, String query) {
        String search = query.toLowerCase();
        ArrayList<Song> resultList = new ArrayList<>();
        for (Song song : songs) {
            // For example, the query "night" keeps a song titled "Midnight City".
            if (song.title.toLowerCase().contains(search) || search.isEmpty()) {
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
    public static VideoMakingFragment newInstance() {
        VideoMakingFragment fragment = new VideoMakingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public VideoMakingFragment() {
        // Required empty public constructor
    }

    /**
     * Shows the tutorial panel, with a link that opens TutorialActivity, only while the cache has
     * no entries, and hides it otherwise. It needs rootView, so it may run only after
     * onCreateView. The link's listener is set again on each call that finds the cache empty.
     */
    private void updateTutorialStub() {
        if (!VisualizationCacheManager.getEntries().isEmpty()) {
            rootView.findViewById(R.id.fragment_videomaking_tutorial_stub).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.fragment_videomaking_tutorial_stub).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fragment_videomaking_tutorial_stub_tutorial_link).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(VideoMakingFragment.this.getActivity(), TutorialActivity.class));
                }
            });
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Stored before the null check so the loader can replay it after binding.
        query = newText;
        if (songAdapter == null)
            return false;
        // Filtering always starts from all cache entries, so both narrowing and widening the
        // query work.
        ArrayList<Song> filteredList = filterSongs((ArrayList) VisualizationCacheManager.getEntries(), newText);
        songAdapter.setFilteredItems(filteredList);
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_videomaking, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final Activity activity = getActivity();

        // Wait until the songs are loaded
        new Thread(new Runnable() {
            // Waits for App.getSongs() even though the rows shown come from the cache manager.
            @Override
            public void run() {
                while (App.getSongs() == null) ;
                // Bind adapter UI Thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<HeightsMemoryCache> entries = VisualizationCacheManager.getEntries();
                        // The adapter gets a copy of the entries, so later updates hand it a fresh
                        // copy instead of the manager's own list.
                        songAdapter = new SongAdapter((ArrayList) entries.clone(), R.layout.listitem_song, new long[]{4});
                        songAdapter.setClickListener(new ItemAction() {
                            @Override
                            public void perform(Context context, Song item) {
                                // A tap only starts playback; the queue is left as it is.
                                App.playSong(context, item);
                            }
                        });
                        // Both callbacks post to the UI thread before touching the adapter or
                        // views. Each ignores item, reloads a copy of all entries, and rechecks
                        // whether the tutorial panel should show.
                        VisualizationCacheManager.setListener(new VisualizationCacheManager.CacheListener() {
                            @Override
                            public void onAdded(final WaveformAnalyzer item) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        songAdapter.setItems((ArrayList) VisualizationCacheManager.getEntries().clone());
                                        updateTutorialStub();
                                    }
                                });
                            }

                            @Override
                            public void onRemoved(final WaveformAnalyzer item) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        songAdapter.setItems((ArrayList) VisualizationCacheManager.getEntries().clone());
                                        updateTutorialStub();
                                    }
                                });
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
        // Set on every onCreateView; the callback redraws rows only once songAdapter has been
        // assigned by the loader.
        App.setPrimaryListener(new IntListener() {
            @Override
            public void onValueSelected(int value) {
                if (songAdapter != null)
                    songAdapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The cache listener holds this fragment and its views; onCreateView sets it again.
        VisualizationCacheManager.setListener(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume follows onCreateView, so rootView is already set here.
        updateTutorialStub();

        // The precompute panel is made visible only here and is hidden again by onFinished.
        if (VisualizationDataLoader.isInitialized()) {
            rootView.findViewById(R.id.fragment_videomaking_precomputing_stub).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.fragment_videomaking_precomputing_title)).setText(VisualizationDataLoader.getActiveSource().title);

            final TextView percentView = ((TextView) rootView.findViewById(R.id.fragment_videomaking_precomputing_percent));
            final ProgressBar progressBar = ((ProgressBar) rootView.findViewById(R.id.fragment_videomaking_precomputing_progress));

            ((ImageButton) rootView.findViewById(R.id.fragment_videomaking_precomputing_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel stays visible until the loader reports onFinished.
                    VisualizationDataLoader.stopPrecomputing();
                }
            });

            VisualizationDataLoader.setProgressListener(new StatusListener() {
                @Override
                public void onStatus(int done, int todo, String status) {
                    int v = (done * 100) / todo;
                    percentView.setText(v + "%");
                    // The bar takes raw counts, so it is exact even where the text is rounded
                    // down.
                    progressBar.setMax(todo);
                    progressBar.setProgress(done);
                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onFinished(boolean stopped) {
                    rootView.findViewById(R.id.fragment_videomaking_precomputing_stub).setVisibility(View.GONE);
                    // The finished notification is shown only when the run completed, not when it
                    // was cancelled.
                    if (!stopped) {
                        PrecomputerService.showFinishedNotification(VisualizationDataLoader.getActiveSource());
                    }
                }
            });
        }

        // The export panel follows the same pattern as the precompute panel above.
        if (ExportManager.isExporting()) {
            rootView.findViewById(R.id.fragment_videomaking_exporting_stub).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.fragment_videomaking_exporting_title)).setText(ExportManager.getCurrentFileName());

            final TextView percentView = ((TextView) rootView.findViewById(R.id.fragment_videomaking_exporting_percent));
            final ProgressBar progressBar = ((ProgressBar) rootView.findViewById(R.id.fragment_videomaking_exporting_progress));

            ((ImageButton) rootView.findViewById(R.id.fragment_videomaking_exporting_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel hides once the export reports an error or finishes.
                    ExportManager.stopExportService();
                }
            });

            ExportManager.setProgressListener(new StatusListener() {
                @Override
                public void onStatus(int done, int todo, String status) {
                    int v = (done * 100) / todo;
                    percentView.setText(v + "%");
                    progressBar.setMax(todo);
                    progressBar.setProgress(done);
                }

                @Override
                public void onError(String message) {
                    // On error the panel is hidden and the message is not shown.
                    rootView.findViewById(R.id.fragment_videomaking_exporting_stub).setVisibility(View.GONE);
                }

                @Override
                public void onFinished(boolean stopped) {
                    // Hidden whether the export completed or was stopped.
                    rootView.findViewById(R.id.fragment_videomaking_exporting_stub).setVisibility(View.GONE);
                }
            });
        }

    }

}
