/*
 * Binds each Artist to a row with its name and album count, and makes a tap start ArtistActivity.
 * The extra is the artist's name, not its position in this list.
 */
package telvorix.visualplayer.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import telvorix.visualplayer.activities.ArtistActivity;
import telvorix.visualplayer.model.Artist;
import telvorix.visualplayer.videomaker.R;

/**
 * Adapter for a RecyclerView of Artists. A tap opens the artist in ArtistActivity.
 */
public class ArtistAdapter extends BaseListAdapter<Artist> {

    public ArtistAdapter(ArrayList<Artist> items, int layoutResId) {
        super(items, layoutResId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArtistViewHolder(parent.getContext(), inflateRow(parent));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ArtistViewHolder holder = (ArtistViewHolder) viewHolder;
        final Context c = holder.context;
        final Artist artist = items.get(position);

        // Below, an artist whose albums list holds 3 entries shows 2, and one holding only the
        // "All Songs" album shows 0.
        holder.nameText.setText(artist.name);
        // The synthetic "All Songs" album is not counted.
        holder.albumCountText.setText("" + (artist.albums.size() - 1));

        // The listener is replaced at every bind, so a recycled row opens the artist it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(c, ArtistActivity.class);
                intent.putExtra("telvorix.visualplayer.KEY_ARTIST_NAME", artist.name);
                c.startActivity(intent);
            }
        });
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView nameText;
        TextView albumCountText;

        public ArtistViewHolder(Context c, View v) {
            super(v);
            context = c;
            nameText = (TextView) v.findViewById(R.id.listitem_artist_name);
            albumCountText = (TextView) v.findViewById(R.id.listitem_artist_albumcount);
        }
    }
}
