package telvorix.visualplayer.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import java.util.HashMap;
import java.util.Map;

import telvorix.visualplayer.videomaker.R;

/**
 * Caches the news dialogs by id. 11 is the only id registered.
 */
public class NewsDialogs
{
	private static NewsDialogs instance;
	private static Context context;
	private Map<Integer, AlertDialog> dialogs;

	private NewsDialogs( Context context )
	{
		dialogs = new HashMap<>();
		NewsDialogs.context = context;
		LayoutInflater inflater = LayoutInflater.from( context );
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle( "Beta Testers" );
		builder.setView( inflater.inflate( R.layout.alert_news_code, null ) );
		builder.setPositiveButton( "OK", null );
		dialogs.put( 11, builder.create() );
	}

	public static NewsDialogs getInstance( Context context )
	{
		// The instance is rebuilt whenever a different Context is passed, because the cached
		// dialogs are built with the Context given here.
		if( instance == null || NewsDialogs.context != context )
			instance = new NewsDialogs( context );
		return instance;
	}

	public boolean hasDialog( int id )
	{
		return dialogs.containsKey( id );
	}

	/**
	 * Shows the dialog with the given id unless it has been shown before.
	 * @param id the id used by the check function and the showdialog
	 * @param force show even if it has been shown before
	 * @return wether or not a dialog has been shown
	 */
	public boolean showDialog( int id, boolean force )
	{
		SharedPreferences prefs = context.getSharedPreferences( "telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE );
		if( hasDialog( id ) && (force || !prefs.getBoolean( "telvorix.visualplayer.NEWS_SHOWN_" + id, false )) )
		{
			dialogs.get( id ).show();
			// A dialog is marked as shown even when forced, so a later showDialogOnce for the same
			// id returns false.
			prefs.edit().putBoolean( "telvorix.visualplayer.NEWS_SHOWN_" + id, true ).apply();
			return true;
		}
		return false;
	}

	public boolean showDialogOnce( int id )
	{
		return showDialog( id, false );
	}

}
