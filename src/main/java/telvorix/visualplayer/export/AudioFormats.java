/*
 * Holds two fixed lists filled once by the static block: MIME types that decide whether a Song is
 * accepted, and file extensions handed to callers. It also opens the help screen of MainActivity.
 * A MIME match must be exact and case-sensitive, and a null type is never found.
 */
package telvorix.visualplayer.export;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.model.Song;
import telvorix.visualplayer.videomaker.R;

/**
 * Audio formats that can be selected for export.
 */
public class AudioFormats
{
	private static final HashSet<String> SUPPORTED_MIME_TYPES = new HashSet<>();
	private static final ArrayList<String> SUPPORTED_EXTENSIONS = new ArrayList<>();
	static
	{
		SUPPORTED_MIME_TYPES.add("audio/x-wav");
		SUPPORTED_MIME_TYPES.add("audio/flac");
		SUPPORTED_MIME_TYPES.add("audio/mpeg");
		SUPPORTED_EXTENSIONS.add("mp3");
		SUPPORTED_EXTENSIONS.add("wav");
		SUPPORTED_EXTENSIONS.add("flac");
	}

	/**
	 * Returns the same static list object on every call, not a copy, so changes made by a caller
	 * are seen by all later callers.
	 */
	public static ArrayList<String> getSupportedExtensions()
	{
		return SUPPORTED_EXTENSIONS;
	}

	public static void openHelp(Context context)
	{
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("telvorix.visualplayer.KEY_NAV_ITEM_ID", R.id.nav_help);
		context.startActivity(intent);
	}

	public static boolean isSupportedMimeType(String mime)
	{
		return SUPPORTED_MIME_TYPES.contains(mime);
	}

	/**
	 * The song must be non-null, because its mimeType field is read directly.
	 */
	public static boolean isSupportedTrack(Song song)
	{
		return isSupportedMimeType(song.mimeType);
	}
}
