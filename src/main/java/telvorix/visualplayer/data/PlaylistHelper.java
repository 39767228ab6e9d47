package telvorix.visualplayer.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Playlists;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.model.Folder;
import telvorix.visualplayer.model.Song;

/**
 * MediaStore-Content-Resolver Operations with Display-Order and Playlists.
 *
 */
public class PlaylistHelper
{
	/**
	 * This is the playlists table itself. The member methods use a per-playlist members URI,
	 * while delete, rename and create use this one.
	 */
	public static final Uri playlistUri = Audio.Playlists.EXTERNAL_CONTENT_URI;

	/**
	 * Set the play order of every member of the playlist to the same value
	 * @param contentResolver resolver
	 * @param playlistId playlist
	 */
	public static void resetPlayOrder( ContentResolver contentResolver, long playlistId )
	{
		// Every member gets play_order 10, so play_order no longer tells them apart. Members are
		// matched by audio_id, so a song listed twice is updated in both rows.
		final Uri membersUri = Playlists.Members.getContentUri( "external", playlistId );
		ContentValues contentValues = new ContentValues();
		Folder playlist = App.getPlaylistById( playlistId );
		for( int i = 0; i < playlist.songs.size(); i++ )
		{
			contentValues.put( "play_order", 10 );
			contentResolver.update( membersUri, contentValues, "audio_id=" + playlist.songs.get( i ).id, null );
		}
	}

	/**
	 * Swap 2 elements in the playlist
	 * @param contentResolver resolver
	 * @param playlistId playlist
	 * @param position1 pos1
	 * @param position2 pos2
	 */
	public static void swapMemberOrder( ContentResolver contentResolver, long playlistId, int position1, int position2 )
	{
		final Uri membersUri = Playlists.Members.getContentUri( "external", playlistId );
		// The positions index this cursor in the default member order. Each must be between 0 and
		// count-1, or the reads that follow throw.
		final Cursor cursor = contentResolver.query( membersUri, new String[]{Audio.Playlists.Members._ID, Audio.Playlists.Members.PLAY_ORDER}, null, null, Audio.Playlists.Members.DEFAULT_SORT_ORDER );
		cursor.moveToPosition( position1 );
		final long member1Id = cursor.getInt( 0 );
		final int order1 = cursor.getInt( 1 );
		cursor.moveToPosition( position2 );
		final long member2Id = cursor.getInt( 0 );
		final int order2 = cursor.getInt( 1 );
		cursor.close();
		Cursor order1Members = contentResolver.query( membersUri, new String[]{Audio.Playlists.Members._ID, Audio.Playlists.Members.PLAY_ORDER}, Audio.Playlists.Members.PLAY_ORDER + " = " + order1, null, null );
		Cursor order2Members = contentResolver.query( membersUri, new String[]{Audio.Playlists.Members._ID, Audio.Playlists.Members.PLAY_ORDER}, Audio.Playlists.Members.PLAY_ORDER + " = " + order2, null, null );
		// Each count includes the member just read, so the total falls below 2 only when a count
		// query returns null or matches nothing. In that case all members are reset instead of
		// swapped.
		int totalCount = 0;
		if( order1Members != null && order2Members != null )
		{
			totalCount = order1Members.getCount() + order2Members.getCount();
			order1Members.close();
			order2Members.close();
		}
		if( totalCount < 2 )
		{
			resetPlayOrder( contentResolver, playlistId );
		}
		else
		{
			// Example: order1 3 and order2 5 leave member2 at 3 and member1 at 5. Equal orders
			// make this a no-op.
			ContentValues contentValues = new ContentValues();
			contentValues.put( Audio.Playlists.Members.PLAY_ORDER, order1 );
			contentResolver.update( membersUri, contentValues, Audio.Playlists.Members._ID + "=" + member2Id, null );
			contentValues.put( Audio.Playlists.Members.PLAY_ORDER, order2 );
			contentResolver.update( membersUri, contentValues, Audio.Playlists.Members._ID + "=" + member1Id, null );
		}
	}

	/**
	 * Add multiple songs to a playlist
	 * @param contentResolver resolver
	 * @param playlistId playlist
	 * @param songs songs
	 */
	public static void appendSongs( ContentResolver contentResolver, long playlistId, ArrayList<Song> songs )
	{
		String[] projection = new String[]{Audio.Playlists.Members.PLAY_ORDER};
		final Uri membersUri = Playlists.Members.getContentUri( "external", playlistId );
		// The first row of a descending sort holds the highest play_order. An empty or unreadable
		// playlist starts from 0.
		Cursor cursor = contentResolver.query( membersUri, projection, null, null, "play_order DESC" );
		int playOrder = 0;
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
				playOrder = cursor.getInt( 0 );
			cursor.close();
		}
		// New songs follow in list order: a highest order of 7 and three songs give 8, 9 and 10.
		int incrPlayOrder = 0;
		for( Song song : songs )
		{
			ContentValues contentValues = new ContentValues();
			incrPlayOrder++;
			contentValues.put( "play_order", playOrder + incrPlayOrder );
			contentValues.put( Audio.Playlists.Members.AUDIO_ID, song.id );
			contentResolver.insert( membersUri, contentValues );
		}
	}

	/**
	 * Remove a song from a playlist
	 * @param contentResolver resolver
	 * @param playlistId playlist
	 * @param song song
	 */
	public static void removeSong( ContentResolver contentResolver, long playlistId, Song song )
	{
		final Uri membersUri = Playlists.Members.getContentUri( "external", playlistId );
		contentResolver.delete( membersUri, Audio.Playlists.Members.AUDIO_ID + "=" + song.id, null );
	}

	/**
	 * Delete a playlist.
	 * @param context context
	 * @param playlist playlist
	 */
	public static void deletePlaylist( Context context, Folder playlist )
	{
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete( playlistUri, Playlists._ID + "=" + playlist.id, null );
	}

	/**
	 * Rename a playlist
	 * @param context ctx
	 * @param playlist playlist
	 * @param newName new name
	 */
	public static void renamePlaylist( Context context, Folder playlist, String newName )
	{
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put( Playlists.NAME, newName );
		contentResolver.update( playlistUri, contentValues, Playlists._ID + "=" + playlist.id, null );
	}

	/**
	 * create a new playlist in the database and return the id
	 * @param context context
	 * @param playlist playlist. This function adds the songs into the new Playlist.
	 * @return created playlist id
	 */
	public static long createPlaylist( Context context, Folder playlist )
	{
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put( MediaStore.Audio.Playlists.NAME, playlist.name );
		Uri contentUri = contentResolver.insert( playlistUri, contentValues );
		// insert returns the URI of the new row. Its _ID is read back because appendSongs needs
		// the numeric playlist id.
		final Cursor cursor = contentResolver.query( contentUri, new String[]{MediaStore.Audio.Playlists._ID}, null, null, null );
		cursor.moveToFirst();
		long playlistId = cursor.getLong( 0 );
		cursor.close();
		// The new playlist has no members yet, so the songs get play_order 1 to n.
		appendSongs( contentResolver, playlistId, playlist.songs );
		return playlistId;
	}

}
