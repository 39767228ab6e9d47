/*
 * Binds each user playlist, held as a Folder, to a row with its name and song count. A tap starts
 * PlaylistActivity with the folder's id. A long-click opens a two-item dialog: "Rename" opens a
 * second dialog with a text field that calls App.renamePlaylist, and "Delete" calls
 * App.deletePlaylist. Both App calls get the folder and this adapter.
 */
package telvorix.visualplayer.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.activities.PlaylistActivity;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.videomaker.R;

/**
 * Adapter for a RecyclerView of user playlists, which are held as Folders. A tap opens the
 * playlist in PlaylistActivity, and a long-click offers renaming and deleting it.
 */
public class PlaylistAdapter extends BaseListAdapter<Folder> {

    public PlaylistAdapter(ArrayList<Folder> items, int layoutResId) {
        super(items, layoutResId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistViewHolder(parent.getContext(), inflateRow(parent));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PlaylistViewHolder holder = (PlaylistViewHolder) viewHolder;
        final Context c = holder.context;
        // The listeners below capture this folder and the holder's context, and they are replaced
        // at every bind, so a recycled row acts on the playlist it now shows.
        final Folder folder = items.get(position);

        holder.nameText.setText(folder.name);
        holder.songCountText.setText("" + folder.getSongCount());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(c, PlaylistActivity.class);
                // The folder's id is sent, not its position in this list.
                intent.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", folder.id);
                c.startActivity(intent);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The dialog is built anew on each long-click, so it always acts on the folder
                // bound at that moment.
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                // 0 rename, 1 delete
                builder.setItems(new String[]{"Rename", "Delete"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the index of the tapped item in the array above.
                        switch (which) {

                            case 0:
                                AlertDialog.Builder renameBuilder = new AlertDialog.Builder(c);
                                renameBuilder.setTitle("Rename Playlist");
                                // The field starts with the current name, so a small change needs
                                // no retyping.
                                final EditText nameField = new EditText(c);
                                nameField.setHint("Playlist Name");
                                nameField.setText(folder.name);
                                renameBuilder.setView(nameField,
                                        30, 30, 30, 0);
                                renameBuilder.setPositiveButton("Rename",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d, int p) {
                                                // A false result is reported to the user as a
                                                // duplicate name.
                                                if (!App.renamePlaylist(c, folder,
                                                        nameField.getText().toString(), PlaylistAdapter.this)) {
                                                    Toast.makeText(c, "Playlist with same name already exists.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                // A null listener means Cancel only closes the dialog.
                                renameBuilder.setNegativeButton("Cancel", null);
                                // show() returns the open dialog, which is passed together with
                                // the field to MathUtils.showKeyboardOnFocus.
                                MathUtils.showKeyboardOnFocus(renameBuilder.show(), nameField);
                                break;

                            case 1:
                                // Runs at once when "Delete" is tapped, with the folder and this
                                // adapter.
                                App.deletePlaylist(c, folder, PlaylistAdapter.this);
                                break;
                        }
                    }
                });
                builder.show();
                // Returning true consumes the long-click, so the row's tap listener does not fire
                // as well.
                return true;
            }
        });
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView nameText;
        TextView songCountText;

        public PlaylistViewHolder(Context c, View v) {
            super(v);
            context = c;
            nameText = (TextView) v.findViewById(R.id.listitem_playlist_name);
            songCountText = (TextView) v.findViewById(R.id.listitem_playlist_songcount);
        }
    }
}
