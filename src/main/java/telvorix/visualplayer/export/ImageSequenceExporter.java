/*
 * Writes each rendered frame as a numbered JPEG or PNG file into a freshly recreated directory,
 * then can post a notification that opens that directory. exportFrames deletes any existing
 * directory, recreates it, and writes frames in order while reporting progress. It stops early on
 * the stop flag or on a write error. Every path except a null directory ends with onFinished,
 * where true marks a stop or failure and false marks success.
 */
package telvorix.visualplayer.export;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.App;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.library.StorageUtils;
import telvorix.visualplayer.videomaker.R;

public class ImageSequenceExporter extends FrameExporter
{
	private Bitmap.CompressFormat format;
	private int quality;
	private File outputDir;
	
	public ImageSequenceExporter(VideoPresets.Preset preset, File outputDir, Bitmap.CompressFormat format, int quality, FrameSource frameSource)
	{
		super(preset, frameSource);
		this.outputDir = outputDir;
		this.format = format;
		// Clamps the quality to 0..100, so 150 becomes 100 and -5 becomes 0; PNG is lossless and
		// ignores the setting.
		this.quality = Math.max(Math.min(quality, 100), 0);
	}

	@Override
	public void notifyComplete()
	{
		Context context = App.getAppContext();
		Intent openFolderIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// The directory is shared through FileProvider with this authority; the read grant flag
		// below lets the chosen app open the URI.
		Uri outputUri = FileProvider.getUriForFile(context, "telvorix.visualplayer.videomaker.fileprovider", outputDir);
		openFolderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		openFolderIntent.setDataAndType(outputUri, "text/csv");
		openFolderIntent = Intent.createChooser(openFolderIntent, "Open folder");
		// A random request code keeps this PendingIntent apart from others, since
		// FLAG_UPDATE_CURRENT would otherwise overwrite a matching one.
		PendingIntent openFolder = PendingIntent.getActivity(context, new Random().nextInt(), openFolderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(context, "video")
				.setSmallIcon(R.drawable.ic_check_circle_white_24dp)
				.setContentIntent(openFolder)
				.setContentTitle("AudioVision Video Exporter")
				.setOngoing(false)
				.setContentText("Image Sequence exported for " + outputDir.getName())
				.build();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(886909, notification);
	}

	@Override
	public boolean exportFrames(AtomicBoolean stopped, StatusListener listener)
	{
		// refuse completely if output dir cannot be created
		if (outputDir == null)
			return false;
		// An existing directory is removed first, so frames left over from a longer earlier export
		// cannot mix with the new ones.
		if (outputDir.isDirectory())
			StorageUtils.deleteRecursively(outputDir);
		// mkdirs also returns false if the directory still exists, for example when the deletion
		// above did not complete.
		if (!outputDir.mkdirs()) {
			listener.onError("Error: Image sequence export failed.");
			listener.onFinished(true);
			return false;
		}

		// save frames as images
		int totalFrames = frameSource.getFrameCount();
		// Any format other than JPEG or PNG is written with the extension ".unknown".
		String ext = (format == Bitmap.CompressFormat.JPEG ? ".jpg" : format == Bitmap.CompressFormat.PNG ? ".png" : ".unknown");
		for (int i = 0; i < totalFrames; i++)
		{
			// Checked before each frame; frames already written stay on disk after a stop.
			if (stopped.get()) {
				listener.onFinished(true);
				return false;
			}
			try
			{
				// Numbers are not zero-padded, so sorting by name puts frame_10 before frame_2.
				File outputFile = new File(outputDir, "frame_" + i + ext);
				FileOutputStream outputStream = new FileOutputStream(outputFile);
				// 60 is always passed as fps; the sources built in ExportManager ignore it.
				boolean written = frameSource.renderFrame(60, i).compress(format, quality, outputStream);
				// The stream is closed before the result is checked, so a failed compress still
				// releases the file before the error path runs.
				outputStream.close();
				if (!written)
					throw new IOException("Could not write " + outputFile);
			}
			catch (IOException e)
			{
				// A frame that fails to write ends the export with an error.
				e.printStackTrace();
				listener.onError("Error: Image sequence export failed.");
				listener.onFinished(true);
				return false;
			}
			// Reported after frame i is written, so the last report is (totalFrames - 1) of
			// totalFrames.
			listener.onStatus(i, totalFrames, "Saving frames...");
		}
		listener.onFinished(false);
		return true;
	}

}
