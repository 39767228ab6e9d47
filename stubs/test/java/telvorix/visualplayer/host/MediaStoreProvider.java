// Stand-in for the device's media store (the provider behind authority "media"), which
// Robolectric leaves out: songs, albums, artists, genres and playlists over SQLite, with the
// columns, selections and sort orders that the app's loaders and PlaylistHelper use. Songs get
// here the way a media scanner puts them, through Device.addSong.
package telvorix.visualplayer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, GENRES = 5,
            GENRE_MEMBERS = 6, PLAYLISTS = 7, PLAYLIST_ID = 8, PLAYLIST_MEMBERS = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", MEDIA);
        MATCHER.addURI("media", "external/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " artist TEXT, album TEXT, album_id INTEGER, track INTEGER, duration INTEGER,"
                        + " _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT,"
                        + " date_modified INTEGER)");
                db.execSQL("CREATE TABLE album_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                // album_art is always NULL here, where the media store gives the path of an
                // album's art when it has one.
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, NULL AS album_art,"
                        + " MIN(artist) AS artist, COUNT(*) AS numsongs FROM audio GROUP BY album_id");
                // Only _id and artist here, without the media store's album and track counts.
                db.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist FROM audio GROUP BY artist");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE genre_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " genre_id INTEGER, audio_id INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of a URI, and the parent id that its rows must carry (or -1). */
    private String table(Uri uri, long[] parent) {
        parent[0] = -1;
        // Only the external volume is matched; an internal-volume URI throws here, though the
        // media store serves both.
        switch (MATCHER.match(uri)) {
            case MEDIA_ID:
                parent[0] = ContentUris.parseId(uri);
            case MEDIA:
                return "audio";
            case ALBUMS:
                return "albums";
            case ARTISTS:
                return "artists";
            case GENRES:
                return "genres";
            case GENRE_MEMBERS:
                parent[0] = Long.parseLong(uri.getPathSegments().get(3));
                return "genre_members";
            case PLAYLIST_ID:
                parent[0] = ContentUris.parseId(uri);
            case PLAYLISTS:
                return "playlists";
            // Member rows here hold only their own columns, while the media store joins each
            // member with its song's audio columns.
            case PLAYLIST_MEMBERS:
                parent[0] = Long.parseLong(uri.getPathSegments().get(3));
                return "playlist_members";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Restricts the selection to the row or the parent that the URI names. */
    private static String where(String table, long parent, String selection) {
        if (parent < 0)
            return selection;
        String key = table.equals("genre_members") ? "genre_id"
                : table.equals("playlist_members") ? "playlist_id" : "_id";
        String own = key + " = " + parent;
        return selection == null ? own : own + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        long[] parent = new long[1];
        String table = table(uri, parent);
        return helper.getReadableDatabase().query(table, projection,
                where(table, parent[0], selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long[] parent = new long[1];
        String table = table(uri, parent);
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        if (table.equals("audio")) {
            // As the media scanner does, songs of one album name share one album id.
            ContentValues key = new ContentValues();
            key.put("album", values.getAsString("album"));
            db.insertWithOnConflict("album_keys", null, key, SQLiteDatabase.CONFLICT_IGNORE);
            Cursor c = db.query("album_keys", new String[]{"_id"}, "album = ?",
                    new String[]{values.getAsString("album")}, null, null, null);
            c.moveToFirst();
            values.put("album_id", c.getLong(0));
            c.close();
        } else if (table.equals("genre_members")) {
            values.put("genre_id", parent[0]);
        } else if (table.equals("playlist_members")) {
            values.put("playlist_id", parent[0]);
        }
        // No change is announced for the URI, unlike the media store, so observers and loaders are
        // not told of inserts, updates or deletes.
        long id = db.insert(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long[] parent = new long[1];
        String table = table(uri, parent);
        return helper.getWritableDatabase().update(table, values,
                where(table, parent[0], selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long[] parent = new long[1];
        String table = table(uri, parent);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (table.equals("playlists"))
            // The members of a deleted playlist go with it.
            db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists WHERE "
                    + where(table, parent[0], selection) + ")", selectionArgs);
        return db.delete(table, where(table, parent[0], selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type for any URI, unlike the media store.
        return null;
    }
}
