/*
 * Operation applied to one song, given a Context to work with.
 */
package telvorix.visualplayer.listener;

import android.content.Context;

import telvorix.visualplayer.model.Song;

public abstract interface ItemAction {

    void perform(Context ctx, Song song);

}
