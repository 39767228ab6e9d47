/*
 * Holds one album's id, name, art URI, artists and songs, and puts its cover into an ImageView or
 * a home-screen widget. When there is no art URI, the allSongs flag picks between the "All Songs"
 * artwork and the missing-art image. Two albums are equal when their ids match.
 */
package telvorix.visualplayer.model;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.videomaker.R;

public class Album {
    public long id;
    public String name = "";
    public Uri artUri;
    public ArrayList<Artist> artists;
    public ArrayList<Song> songs = new ArrayList<Song>();
    public boolean allSongs = false;
    public int songCount;

    public Album(long _id) {
        id = _id;
    }

    public Album(long _id, String _name, Uri _artUri, ArrayList<Artist> _artists, int _songCount) {
        id = _id;
        name = _name;
        artUri = _artUri;
        artists = _artists;
        songCount = _songCount;
    }

    /**
     * Returns the first listed artist, so the list must exist and be non-empty; the id-only
     * constructor leaves it null.
     */
    public Artist getArtist() {
        return artists.get(0);
    }

    /**
     * With an art URI, Picasso shows loading dots, falls back to the missing-art resource on
     * error, and scales the image to fill the view.
     */
    public void loadArt(Context context, ImageView imageView) {
        Picasso picasso = Picasso.with(context);
        if (artUri != null) {
            picasso.load(artUri)
                    .placeholder(R.drawable.ic_loading_dots_48dp)
                    .error(App.missingAlbumArtRes)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        } else if (allSongs) {
            imageView.setImageResource(R.drawable.allsongs_album_art);
        } else {
            imageView.setImageResource(R.drawable.missing_album_art);
        }
    }

    public void setWidgetArt(Context context, RemoteViews remoteViews, int layoutId, int[] appWidgetIds) {
        Picasso picasso = Picasso.with(context);
        if (artUri != null) {
            // Width is capped at 512 with the height kept in proportion, and smaller images are
            // not enlarged. layoutId is the view id Picasso updates, while the fallback branches
            // always target widget_controls_albumart.
            picasso.load(artUri)
                    .resize(512, 0)
                    .onlyScaleDown()
                    .into(remoteViews, layoutId, appWidgetIds);
        } else if (allSongs) {
            remoteViews.setImageViewResource(R.id.widget_controls_albumart, App.allSongsArtRes);
        } else {
            remoteViews.setImageViewResource(R.id.widget_controls_albumart, App.missingAlbumArtRes);
        }

    }

    public void addSong(Song song) {
        MathUtils.addIfAbsent(song, songs);
        // songCount is recomputed from the list, replacing any count passed to the constructor.
        songCount = songs.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Album) {
            return id == ((Album) obj).id;
        }
        return false;
    }
}
