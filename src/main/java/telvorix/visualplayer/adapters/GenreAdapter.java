/*
 * Binds each genre Playlist to a row with its name and song count, and makes a tap start
 * GenreActivity. The extra is the genre's index in App.getGenres(), found with indexOf, so a tap
 * still opens the right genre when items is a filtered or reordered list.
 */
package telvorix.visualplayer.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.GenreActivity;
import telvorix.visualplayer.model.Playlist;
import telvorix.visualplayer.videomaker.R;

/**
 * Adapter for a RecyclerView of genres, which are held as Playlists. A tap opens the genre in
 * GenreActivity.
 */
public class GenreAdapter extends BaseListAdapter<Playlist> {

    public GenreAdapter(ArrayList<Playlist> items, int layoutResId) {
        super(items, layoutResId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder keeps the parent's context, which the click listener needs to start the
        // activity.
        return new GenreViewHolder(parent.getContext(), inflateRow(parent));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final GenreViewHolder holder = (GenreViewHolder) viewHolder;
        final Context c = holder.context;
        final Playlist genre = items.get(position);

        holder.nameText.setText(genre.name);
        // The "" + makes setText get a String rather than an int, which it would read as a
        // resource id.
        holder.songCountText.setText("" + genre.getSongCount());

        // The listener captures this genre and is replaced at every bind, so a recycled row opens
        // the genre it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(c, GenreActivity.class);
                // GenreActivity indexes App's genre list. The items here may be a filtered copy, so
                // the adapter position would not do.
                intent.putExtra("telvorix.visualplayer.KEY_GENRE_INDEX", App.getGenres().indexOf(genre));
                // The index is -1 when the genre is not in App.getGenres(), and it is sent
                // unchanged.
                c.startActivity(intent);
            }
        });
    }

    class GenreViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView nameText;
        TextView songCountText;

        public GenreViewHolder(Context c, View v) {
            super(v);
            context = c;
            nameText = (TextView) v.findViewById(R.id.listitem_genre_name);
            songCountText = (TextView) v.findViewById(R.id.listitem_genre_songcount);
        }
    }
}
