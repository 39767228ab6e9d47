/*
 * Keeps the player's own SQLite state in three tables: the saved play queue with its order, the
 * favourites, and records of precomputed songs with their data file path, size and creation time.
 * Rows store only song ids, and every reader rebuilds Song objects by matching those ids against
 * App.getSongs() through MathUtils.findExisting, dropping the ids it cannot match. Most writers
 * run on a new background thread. loadCurrentSongs and saveFavouriteSongs call run() directly
 * instead, so they finish on the caller's thread before returning.
 */
package telvorix.visualplayer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import telvorix.visualplayer.App;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.model.HeightsMemoryCache;
import telvorix.visualplayer.model.Song;

/**
 * db wrapper
 *
 */
public class SongDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * SQLiteOpenHelper calls onCreate only for a new database, and onUpgrade changes nothing, so
	 * raising this number would not add tables to an existing install.
	 */
	private final static int DATABASE_VERSION = 1;
	private final static String DATABASE_NAME = "VisualPlayerVideoMaker.db";

	public SongDatabaseHelper( Context context )
	{
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
	}

	@Override public void onCreate( SQLiteDatabase sqLiteDatabase )
	{
		sqLiteDatabase.execSQL(
			"CREATE TABLE IF NOT EXISTS current_songs " +
			"(song_id INTEGER PRIMARY KEY, song_order INTEGER);" );
		sqLiteDatabase.execSQL(
			"CREATE TABLE IF NOT EXISTS favourite_songs " +
			"(song_id INTEGER PRIMARY KEY, song_name TEXT);" );
		sqLiteDatabase.execSQL(
			"CREATE TABLE IF NOT EXISTS precomputed_songs " +
			"(song_id INTEGER PRIMARY KEY, song_name TEXT, song_cachefile TEXT, song_size INTEGER, song_timestamp TEXT);" );
	}

	/**
	 * SQLiteOpenHelper throws on a lower version by default; routing to the empty onUpgrade leaves
	 * all tables and rows in place.
	 */
	@Override public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		// keep the db on downgrade
		onUpgrade( db, oldVersion, newVersion );
	}

	@Override
	public void onUpgrade( SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion )
	{
	}

	/**
	 * Get individual song by songId
	 * @param songId songId
	 * @return null if not in db or not found in library
	 */
	public HeightsMemoryCache getPrecomputedSong( long songId )
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// SELECT * returns the columns in table order, so index 0 is song_id and index 3 is
		// song_size.
		Cursor cursor = db.rawQuery(
			"SELECT * FROM precomputed_songs WHERE song_id=" + songId + ";",
			null );
		HeightsMemoryCache cache = null;
		if( cursor.moveToFirst() )
		{
			Song song = new Song( cursor.getLong( 0 ) );
			Song existing = MathUtils.findExisting( song, App.getSongs() );
			// A cache is built only when findExisting returns an object other than the probe Song;
			// otherwise the method returns null, the same as for a missing row.
			if( song != existing )
				cache = new HeightsMemoryCache( existing, cursor.getInt( 3 ) );
		}
		cursor.close();
		return cache;
	}

	// --------------------------------------------------------------------------------
	// for Current Queue
	// --------------------------------------------------------------------------------
	public void saveCurrentSongs()
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				SQLiteDatabase db = SongDatabaseHelper.this.getWritableDatabase();
				// The where clause "1" matches every row, so the table is cleared and then
				// rewritten. Each song_order is the queue index (0, 1, 2 ...), which
				// loadCurrentSongs sorts on.
				db.delete( "current_songs", "1", null );
				int i = 0;
				for( Song song : App.getQueue() )
				{
					ContentValues contentValues = new ContentValues();
					contentValues.put( "song_id", song.id );
					contentValues.put( "song_order", i );
					db.insert( "current_songs", null, contentValues );
					i++;
				}
			}
		} ).start();
	}

	/**
	 * Add a new song to internal db
	 * @param cache heightscache
	 * @param dataFilePath data file
	 */
	public void addPrecomputedSong( final HeightsMemoryCache cache, final File dataFilePath )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				SQLiteDatabase db = SongDatabaseHelper.this.getWritableDatabase();
				// A record is inserted only when none is read back for this id, since song_id is
				// the primary key.
				if( null == SongDatabaseHelper.this.getPrecomputedSong( cache.id ) )
				{
					ContentValues contentValues = new ContentValues();
					contentValues.put( "song_id", cache.id );
					contentValues.put( "song_name", cache.title );
					contentValues.put( "song_cachefile", dataFilePath.getAbsolutePath() );
					contentValues.put( "song_size", cache.getSize() );
					// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff, whose text order
					// matches time order. This lets getPrecomputedSongs sort this TEXT column
					// descending to list the newest first.
					Timestamp now = new Timestamp( new Date().getTime() );
					contentValues.put( "song_timestamp", now.toString() );
					db.insert( "precomputed_songs", null, contentValues );
				}
			}
		} ).start();
	}

	/**
	 * Add a song to the favorites
	 * @param song song
	 */
	public void addFavouriteSong( final Song song )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				SQLiteDatabase db = SongDatabaseHelper.this.getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				contentValues.put( "song_id", song.id );
				contentValues.put( "song_name", song.title );
				// song_id is the primary key, so adding a song that is already a favourite adds no
				// second row.
				db.insert( "favourite_songs", null, contentValues );
			}
		} ).start();
	}

	/**
	 * Load songs into App#queue
	 */
	public void loadCurrentSongs()
	{
		// run() is called rather than start(), so the query and App.setQueue happen on the calling
		// thread, and the queue is set when this method returns.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				SQLiteDatabase db = SongDatabaseHelper.this.getReadableDatabase();
				ArrayList<Song> ret = new ArrayList<Song>();
				Cursor cursor = db.query( "current_songs", null, "1", null, null, null, "song_order ASC" );
				// With no saved queue the whole library becomes the queue, or an empty list if the
				// library is null.
				if( !cursor.moveToFirst() )
				{
					if( App.getSongs() != null )
						App.setQueue( App.getSongs() );
					else
						App.setQueue( ret );
				}
				else
				{
					do
					{
						Song song = new Song( cursor.getLong( 0 ) );
						Song existing = MathUtils.findExisting( song, App.getSongs() );
						// Ids that findExisting does not resolve to another object are skipped, so
						// the restored queue can be shorter than the saved one.
						if( song != existing )
							ret.add( existing );
					}
					while( cursor.moveToNext() );
					App.setQueue( ret );
				}
				cursor.close();
			}
		} ).run();
	}

	/**
	 * Forget the precomputed Song usw
	 * @param songId song
	 */
	public void removePrecomputedSong( final long songId )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				SQLiteDatabase db = SongDatabaseHelper.this.getWritableDatabase();
				db.delete( "precomputed_songs", "song_id = " + songId, null );
			}
		} ).start();
	}

	/**
	 * Remove a song from db
	 * @param song song
	 */
	public void removeFavouriteSong( final Song song )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				SQLiteDatabase db = SongDatabaseHelper.this.getWritableDatabase();
				db.delete( "favourite_songs", "song_id = " + song.id, null );
			}
		} ).start();
	}

	/**
	 * Write the Favorites in App into global db
	 */
	public void saveFavouriteSongs()
	{
		// run() executes on the calling thread here too; the table is cleared with where "1" and
		// refilled from App.getFavorites().
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				SQLiteDatabase db = SongDatabaseHelper.this.getWritableDatabase();
				db.delete( "favourite_songs", "1", null );
				for( Song song : App.getFavorites() )
				{
					ContentValues contentValues = new ContentValues();
					contentValues.put( "song_id", song.id );
					contentValues.put( "song_name", song.title );
					db.insert( "favourite_songs", null, contentValues );
				}
			}
		} ).run();
	}

	/**
	 * Read favourites from db
	 */
	public void loadFavouriteSongs()
	{
		// This uses start(), so App.setFavorites is called later from the background thread. The
		// list is sorted by song_name, and an empty list is set when nothing is stored.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				SQLiteDatabase db = SongDatabaseHelper.this.getReadableDatabase();
				ArrayList<Song> ret = new ArrayList<Song>();
				Cursor cursor = db.query( "favourite_songs", null, "1", null, null, null, "song_name ASC" );
				if( !cursor.moveToFirst() )
				{
					App.setFavorites( ret );
				}
				else
				{
					do
					{
						Song song = new Song( cursor.getLong( 0 ) );
						Song existing = MathUtils.findExisting( song, App.getSongs() );
						if( song != existing )
							ret.add( existing );
					}
					while( cursor.moveToNext() );
					App.setFavorites( ret );
				}
				cursor.close();
			}
		} ).start();
	}

	/**
	 * Retrieve precomputed Songs. Reverse order (latest done first).
	 * @return never null
	 */
	public ArrayList<HeightsMemoryCache> getPrecomputedSongs()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<HeightsMemoryCache> ret = new ArrayList<HeightsMemoryCache>();
		// Rows whose song is not matched in the library are left out, so the result may be empty
		// but is never null.
		Cursor cursor = db.query( "precomputed_songs", null, "1", null, null, null, "song_timestamp DESC" );
		if( cursor.moveToFirst() )
		{
			do
			{
				Song song = new Song( cursor.getLong( 0 ) );
				Song existing = MathUtils.findExisting( song, App.getSongs() );
				if( song != existing )
					ret.add( new HeightsMemoryCache( existing, cursor.getInt( 3 ) ) );
			}
			while( cursor.moveToNext() );
		}
		cursor.close();
		return ret;
	}

}
