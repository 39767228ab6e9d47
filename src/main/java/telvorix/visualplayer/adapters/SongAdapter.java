/*
 * Binds Song objects to list rows, with behaviour chosen by a mode held in modeArgs[0]: default,
 * playlist with a removal option, reorder, multi-select, and a mode that shows cache size instead
 * of duration. createSongViewHolder removes or reveals row views for the reorder and select modes.
 * bindViewHolder fills in the text, highlights the playing song or the selected rows, and wires
 * taps, long presses and the reorder handle. Taps go to the ItemAction set by setClickListener,
 * while long presses open a dialog to play, cache or delete visualization data, edit favourites
 * and playlists, or show details. Selection is a set of adapter positions that toggleSelection
 * updates and isSelected reads during binding.
 */
package telvorix.visualplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import telvorix.visualplayer.App;
import telvorix.visualplayer.analysis.VisualizationCacheManager;
import telvorix.visualplayer.analysis.VisualizationDataLoader;
import telvorix.visualplayer.analysis.WaveformAnalyzer;
import telvorix.visualplayer.export.AudioFormats;
import telvorix.visualplayer.listener.ItemAction;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.listener.ViewHolderListener;
import telvorix.visualplayer.model.HeightsMemoryCache;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.services.PrecomputerService;
import telvorix.visualplayer.videomaker.R;

/**
 * Adapter for a RecyclerView of Songs.
 */
public class SongAdapter extends BaseListAdapter<Song> {

    /**
     * Receives the holder whose reorder handle is pressed; the handle listener that calls it is
     * attached only in modes 2 and 3.
     */
    private ViewHolderListener touchListener;
    /**
     * Called for taps outside mode 3 and for the dialog's Play entry; while null, those actions do
     * nothing.
     */
    ItemAction clickListener;
    /**
     * modeArgs[0] is the mode; modeArgs[1] is read only in mode 1, as the id of the playlist to
     * remove songs from.
     */
    long[] modeArgs;
    /**
     * Stores positions rather than songs, so a selection belongs to a row slot, not to a
     * particular song.
     */
    private Set<Integer> selectedPositions = new HashSet<>();

    @SuppressWarnings("WeakerAccess")
    public SongAdapter(ArrayList<Song> items, int layoutResId) {
        this(items, layoutResId, null);
    }

    /**
     * @param modeArgs - [mode, playlist_id]. possible modes:
     *                 <p/>
     *                 - 0 - default
     *                 - 1 - dynamic (modeArgs[1] - contains playlist id - for removing)
     *                 - 2 - swap
     *                 - 3 - selectable
     *                 - 4 - for browser
     */
    public SongAdapter(ArrayList<Song> items, int layoutResId, long[] modeArgs) {
        // The list is kept rather than copied, so removals made in mode 1 also show in the
        // caller's list.
        this.items = items;
        this.layoutResId = layoutResId;
        this.modeArgs = modeArgs;
        // A null or empty array becomes {0}, so every later read of modeArgs[0] has an element to
        // read.
        if (modeArgs == null || modeArgs.length == 0) this.modeArgs = new long[]{0L};
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(context).inflate(layoutResId, parent, false);

        // adapt the layout for the swap and selectable modes
        switch ((int) modeArgs[0]) {
            // Mode 2 drops the duration view and shows the reorder handle, and mode 3 drops it and
            // shows the checkbox; other modes keep the layout as inflated. Because the duration
            // view is removed, the holder's durationText is null in these two modes.
            case 2:
                itemView.removeView(itemView.findViewById(R.id.listitem_song_duration));
                itemView.findViewById(R.id.listitem_song_reorder).setVisibility(View.VISIBLE);
                break;

            case 3:
                itemView.removeView(itemView.findViewById(R.id.listitem_song_duration));
                itemView.findViewById(R.id.listitem_song_chceked).setVisibility(View.VISIBLE);
                break;
        }

        return new SongViewHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SongViewHolder) holder, position);
    }

    public void bindViewHolder(final SongViewHolder holder, final int position) {
        final Context context = holder.context;
        // position is the position at bind time and is captured by the listeners below; handlers
        // that can run after rows have moved use holder.getAdapterPosition() instead.
        final Song song = items.get(position);

        // Read once per bind, and the long-press dialog uses this value. A row therefore shows a
        // new cache state only after it is rebound, which each cache change below triggers through
        // notifyItemChanged.
        final boolean cached = VisualizationCacheManager.contains(song);

        // In mode 4 the duration slot shows the cache size instead, and is blank for songs not
        // cached as HeightsMemoryCache. A NullPointerException here, for example from a null artist or
        // duration, or the missing duration view in modes 2 and 3, skips the remaining text
        // updates without failing the bind.
        try {
            holder.nameText.setText(song.title);
            holder.artistText.setText(song.artist.name);
            if (modeArgs[0] != 4) {
                holder.durationText.setText(song.duration.text);
            } else {
                holder.durationText.setText(cached && song instanceof HeightsMemoryCache
                        ? ((HeightsMemoryCache) song).getSizeText() : "");
            }

        } catch (NullPointerException errorWhileScrolling) {
            // ignored
        }

        final Drawable backgroundNormal = context.getResources().getDrawable(R.drawable.highlight);
        final Drawable backgroundSpecial = context.getResources().getDrawable(R.drawable.highlight_color);
        int colorPrimary = context.getResources().getColor(R.color.colorPrimary);

        // Mode 3 colours rows by selection and sets the checkbox. Modes other than 2 highlight the
        // row whose song id matches the song at App.getCurrentIndex() in App.getSongs(), and a
        // negative current index highlights no row. Mode 2 sets no background at all.
        if (modeArgs[0] == 3) {
            if (isSelected(position)) {
                holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.highlight_color));
                holder.checkBox.setChecked(true);
            } else {
                holder.rootView.setBackgroundDrawable(backgroundNormal);
                holder.checkBox.setChecked(false);
            }
        } else if (modeArgs[0] != 2) {
            if (App.getCurrentIndex() >= 0 && song.id == App.getSongs().get(App.getCurrentIndex()).id) {
                holder.rootView.setBackgroundDrawable(backgroundSpecial);
                holder.nameText.setTextColor(colorPrimary);
            } else {
                holder.rootView.setBackgroundDrawable(backgroundNormal);
                holder.nameText.setTextColor(Color.WHITE);
            }
        }

        // click listeners
        if (modeArgs[0] == 3) {
            // In mode 3 a tap toggles the selection and rebinds the row, so its colour and
            // checkbox follow the change.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(position);
                    notifyItemChanged(position);
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.perform(context, song);
                }
            });
        }


        // Only modes other than 2 and 3 get the cache icon and the options dialog; modes 2 and 3
        // get the reorder-handle listener instead.
        if (modeArgs[0] != 2 && modeArgs[0] != 3) {
            // toggle precomputed ckeck
            holder.precomputedIcon.setVisibility(cached ? View.VISIBLE : View.GONE);


            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // Computed when the dialog opens, so the favourites entry matches the
                    // favourites list at that moment.
                    final boolean addToFavourites = !App.getFavorites().contains(song);
                    final boolean supported = AudioFormats.isSupportedTrack(song);

                    // show the options dialog
                    final String[] elems = new String[]{"Play",
                            cached ? "Delete Cached Visualizers" : supported ? "Precompute Visualizers" :
                                    "Unsupported Song Format",
                            addToFavourites ? "Add to Favourites" : "Remove from Favourites",
                            modeArgs[0] != 1 ? "Add to Playlist"
                                    : "Remove from this Playlist",
                            "Details"};
                    // The switch maps which to the entries of elems by index, so the order Play,
                    // cache, favourites, playlist, details must stay in step with cases 0 to 4.
                    builder.setItems(elems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case 0:
                                    if (clickListener != null) clickListener.perform(context, song);
                                    break;

                                case 1:
                                    // Deletion asks for confirmation first, then removes the cache
                                    // through a WaveformAnalyzer built for this song and rebinds
                                    // the row at its current adapter position. For an uncached
                                    // song in an unsupported format, the format help opens and no
                                    // load starts.
                                    if (cached) {
                                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                                        alertBuilder.setMessage("Do you really want to delete the precomputed" +
                                                " visualizations for " + song.title + "?");
                                        alertBuilder.setNegativeButton("Cancel", null);
                                        alertBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d, int p) {
                                                WaveformAnalyzer analyzer = new WaveformAnalyzer(context, song, 60);
                                                analyzer.deleteCache();
                                                notifyItemChanged(holder.getAdapterPosition());
                                            }
                                        });
                                        alertBuilder.show();
                                    } else {
                                        if (!supported) {
                                            AudioFormats.openHelp(context);
                                            return;
                                        }
                                        VisualizationDataLoader loader =
                                                new VisualizationDataLoader(song, 60);
                                        // Status and errors are ignored. Unless canceled, a run
                                        // shows the finished notification and refreshes the
                                        // row. The refresh is posted with runOnUiThread so it runs
                                        // on the UI thread wherever onFinished is called from. If
                                        // context is not an Activity, the notification still shows
                                        // but the row is not refreshed.
                                        loader.initialize(new StatusListener() {
                                            @Override
                                            public void onStatus(int progress, int max, String message) {
                                            }

                                            @Override
                                            public void onError(String error) {
                                            }

                                            @Override
                                            public void onFinished(boolean canceled) {
                                                if (!canceled) {
                                                    PrecomputerService.showFinishedNotification(VisualizationDataLoader.getActiveSource());
                                                    if (context instanceof Activity) {
                                                        ((Activity) context).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                notifyItemChanged(holder.getAdapterPosition());
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    break;

                                case 2:
                                    // Adds or removes according to the state read when the dialog
                                    // opened, then rebinds using the bind-time position.
                                    if (addToFavourites)
                                        App.addFavorite(song);
                                    else
                                        App.removeFavorite(song);

                                    notifyItemChanged(position);
                                    break;

                                case 3:

                                    // In mode 1 the song is removed from the playlist whose id is
                                    // modeArgs[1], then from this adapter's list at its current
                                    // position, and the removal is animated. Otherwise a second
                                    // dialog lists the playlist names in App.getPlaylists() order,
                                    // and the chosen index picks the playlist to add the song to.
                                    if (modeArgs[0] == 1) {

                                        App.removeSongFromPlaylist(context,
                                                App.getPlaylistById(modeArgs[1]), song);
                                        items.remove(holder.getAdapterPosition());
                                        notifyItemRemoved(holder.getAdapterPosition());
                                    } else {
                                        AlertDialog.Builder playlistBuilder = new AlertDialog.Builder(context);
                                        String[] names = new String[App.getPlaylists().size()];
                                        for (int i = 0; i < App.getPlaylists().size(); i++)
                                            names[i] = App.getPlaylists().get(i).name;
                                        playlistBuilder.setItems(names, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                App.addSongToPlaylist(context,
                                                        App.getPlaylists().get(which), song, true);
                                            }
                                        });
                                        playlistBuilder.show();
                                    }
                                    break;

                                case 4:
                                    // Casting context to Activity to reach its layout inflater
                                    // requires the holder's context to be an Activity. When the
                                    // artist or album is null, that line keeps whatever the layout
                                    // sets.
                                    AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(context);
                                    detailsBuilder.setTitle(song.title);
                                    View view = ((Activity) context).getLayoutInflater()
                                            .inflate(R.layout.alert_song_details, null);

                                    if (song.artist != null)
                                        ((TextView) view.findViewById(R.id.alert_song_details_artist))
                                                .setText(song.artist.name);
                                    if (song.album != null)
                                        ((TextView) view.findViewById(R.id.alert_song_details_album))
                                                .setText(song.album.name);

                                    ((TextView) view.findViewById(R.id.alert_song_details_duration))
                                            .setText(song.duration.text);
                                    ((TextView) view.findViewById(R.id.alert_song_details_orderinalbum))
                                            .setText("" + song.trackNumber);
                                    ((TextView) view.findViewById(R.id.alert_song_details_genres))
                                            .setText(song.getPlaylistNames());
                                    ((TextView) view.findViewById(R.id.alert_song_details_type))
                                            .setText(song.mimeType);
                                    ((TextView) view.findViewById(R.id.alert_song_details_size))
                                            .setText(song.fileSize);
                                    ((TextView) view.findViewById(R.id.alert_song_details_date))
                                            .setText(song.dateModified);

                                    detailsBuilder.setView(view);
                                    // The only button is labelled Cancel and has no listener, so
                                    // it just closes the dialog.
                                    detailsBuilder.setPositiveButton("Cancel", null);
                                    detailsBuilder.create().show();
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                    // Returning true consumes the long press, so a tap is not also delivered to
                    // the row.
                    return true;
                }
            });
        } else {
            // notify the touch listener when the reorder handle is pressed
            holder.reorderButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the press-down reports the holder to the touch listener; returning true
                    // consumes every touch on the handle, so the row does not also treat it as a
                    // tap.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        if (touchListener != null) touchListener.onViewHolderClick(holder);
                    }
                    return true;
                }
            });
        }
    }

    public void setTouchListener(ViewHolderListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setClickListener(ItemAction listener) {
        this.clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }


    /**
     * Returns the adapter's own set, not a copy, so changes made by the caller change what
     * isSelected reports.
     */
    public Set<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public void selectPosition(int position) {
        selectedPositions.add(position);
    }

    public void deselectPosition(int position) {
        // Set.remove takes an Object, so the int is boxed and the matching position value is
        // removed; a position that is not in the set is ignored.
        selectedPositions.remove(position);
    }

    /**
     * @return True if the item is selected, false otherwise
     */
    public boolean toggleSelection(int position) {

        // Example: toggling 3 on an empty set adds 3 and returns true; toggling 3 again removes it
        // and returns false.
        boolean selected;
        if (selectedPositions.contains(position)) {
            deselectPosition(position);
            selected = false;
        } else {
            selectPosition(position);
            selected = true;
        }
        return selected;
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /**
     * Looks up each row view once per holder. Views that createSongViewHolder removed come back
     * null, for example durationText in modes 2 and 3.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {
        Context context;
        View rootView;
        TextView nameText;
        TextView artistText;
        TextView durationText;
        ImageView precomputedIcon;
        ImageButton reorderButton;
        CheckBox checkBox;

        public SongViewHolder(Context c, View v) {
            super(v);
            context = c;
            rootView = v;
            nameText = (TextView) v.findViewById(R.id.listitem_song_name);
            artistText = (TextView) v.findViewById(R.id.listitem_song_artist);
            durationText = (TextView) v.findViewById(R.id.listitem_song_duration);
            precomputedIcon = (ImageView) v.findViewById(R.id.listitem_song_precomputedcheck);
            reorderButton = (ImageButton) v.findViewById(R.id.listitem_song_reorder);
            checkBox = (CheckBox) v.findViewById(R.id.listitem_song_chceked);
        }
    }
}
