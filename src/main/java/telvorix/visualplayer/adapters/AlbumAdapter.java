/*
 * Binds each Album to a row showing its name, artist, song count and art, and makes a tap start
 * AlbumActivity. The intent carries one of two extras: for an artist's "All Songs" album, the
 * artist's index in App.getArtists(); for any other album, the album id.
 */
package telvorix.visualplayer.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.AlbumActivity;
import telvorix.visualplayer.model.Album;
import telvorix.visualplayer.videomaker.R;

/**
 * Adapter for a RecyclerView of Albums. A tap opens the album in AlbumActivity.
 */
public class AlbumAdapter extends BaseListAdapter<Album> {

    public AlbumAdapter(ArrayList<Album> items, int layoutResId) {
        super(items, layoutResId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder keeps the parent's context, so the click listener set in onBindViewHolder can
        // start the activity.
        return new AlbumViewHolder(parent.getContext(), inflateRow(parent));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
        final Context c = holder.context;
        // The listener below captures this album and is set again at every bind, so a recycled row
        // opens the album it now shows.
        final Album album = items.get(position);

        holder.nameText.setText(album.name);
        holder.artistText.setText(album.getArtist().name);
        // The "" + makes setText get a String; an int alone would be taken as a string resource
        // id.
        holder.songCountText.setText("" + album.songCount);
        album.loadArt(c, holder.artView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(c, AlbumActivity.class);
                // The "All Songs" album has id -1, which App.getAlbumById rejects. AlbumActivity
                // finds it as the first album of its artist instead.
                if (album.allSongs) {
                    // indexOf gives -1 when the artist is not in App.getArtists(), and that -1 is
                    // sent unchanged.
                    intent.putExtra("telvorix.visualplayer.KEY_ALLSONGS_ALBUM_ARTIST_INDEX",
                            App.getArtists().indexOf(album.getArtist()));
                } else {
                    intent.putExtra("telvorix.visualplayer.KEY_ALBUM_ID", album.id);
                }
                c.startActivity(intent);
            }
        });
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView artView;
        TextView nameText;
        TextView artistText;
        TextView songCountText;

        public AlbumViewHolder(Context c, View v) {
            super(v);
            context = c;
            artView = (ImageView) v.findViewById(R.id.listitem_album_art);
            nameText = (TextView) v.findViewById(R.id.listitem_album_name);
            artistText = (TextView) v.findViewById(R.id.listitem_album_artist);
            songCountText = (TextView) v.findViewById(R.id.listitem_album_songcount);
        }
    }
}
