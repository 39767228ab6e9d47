/*
 * Builds and shows an alert dialog with three seek bars for hue, saturation and value. All three
 * edit one shared HsvColor, and every change repaints a preview view. Done passes the current
 * color to the optional listener, while Cancel just closes the dialog. Calls chain: new
 * HsvColorPickerDialog(ctx, c).setListener(l).show().
 */
package telvorix.visualplayer.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import telvorix.visualplayer.model.HsvColor;
import telvorix.visualplayer.videomaker.R;

public class HsvColorPickerDialog
{

	private Context context;
	/**
	 * Starting color. show() converts it afresh each time and never writes it back, so reopening
	 * starts from this value, not from the last pick.
	 */
	private int color;
	private OnColorSelectedListener listener;

	public HsvColorPickerDialog( Context context, int color )
	{
		this.context = context;
		this.color = color;
	}

	public HsvColorPickerDialog setListener( OnColorSelectedListener listener )
	{
		this.listener = listener;
		return this;
	}

	public void show()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle( "Choose Color:" );
		// Final so that the seek bar and button callbacks all mutate and read this one object; the
		// preview and the Done result both come from it.
		final HsvColor hsv = new HsvColor( color );
		LayoutInflater inflater = LayoutInflater.from( context );
		View v = inflater.inflate( R.layout.dialog_hsvcolorpicker, null );
		final View colorPreview = v.findViewById( R.id.dialog_hsvpicker_preview );
		colorPreview.setBackgroundColor( hsv.toColor() );
		SeekBar hue = (SeekBar)v.findViewById( R.id.dialog_hsvpicker_hue );
		// Hue goes to the bar unscaled, and the int cast drops any fraction.
		hue.setProgress( (int)hsv.hue );
		hue.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				hsv.hue = progress;
				colorPreview.setBackgroundColor( hsv.toColor() );
			}

			@Override public void onStartTrackingTouch( SeekBar seekBar )
			{
			}

			@Override public void onStopTrackingTouch( SeekBar seekBar )
			{
			}
		} );
		SeekBar sat = (SeekBar)v.findViewById( R.id.dialog_hsvpicker_saturation );
		// Saturation and value are fractions shown as percent: 0.5 gives progress 50, and progress
		// 37 sets 0.37. The int cast truncates, so 0.999 shows as 99.
		sat.setProgress( (int)(hsv.saturation * 100) );
		sat.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				hsv.saturation = (float)progress / 100;
				colorPreview.setBackgroundColor( hsv.toColor() );
			}

			@Override public void onStartTrackingTouch( SeekBar seekBar )
			{
			}

			@Override public void onStopTrackingTouch( SeekBar seekBar )
			{
			}
		} );
		SeekBar val = (SeekBar)v.findViewById( R.id.dialog_hsvpicker_value );
		val.setProgress( (int)(hsv.value * 100) );
		val.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				hsv.value = (float)progress / 100;
				colorPreview.setBackgroundColor( hsv.toColor() );
			}

			@Override public void onStartTrackingTouch( SeekBar seekBar )
			{
			}

			@Override public void onStopTrackingTouch( SeekBar seekBar )
			{
			}
		} );
		builder.setView( v );
		// A null listener lets Cancel close the dialog without reporting anything.
		builder.setNegativeButton( "Cancel", null );
		builder.setPositiveButton( "Done", new DialogInterface.OnClickListener()
		{
			@Override public void onClick( DialogInterface dialog, int which )
			{
				// The listener may be unset, in which case Done only closes the dialog.
				if( listener != null )
					listener.onColorSelected( hsv.toColor() );
			}
		} );
		builder.show();
	}

	public interface OnColorSelectedListener
	{
		void onColorSelected( int argb );
	}

}
