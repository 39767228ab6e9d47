/*
 * Base for exporters that pull rendered frames from a FrameSource and write them out. The frame
 * count is read once in the constructor, so the source must already be ready to report it.
 * Subclasses write frames in exportFrames, honoring the stop flag and reporting to the listener.
 */
package telvorix.visualplayer.export;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.listener.StatusListener;

public abstract class FrameExporter
{

	protected final int frameCount;
	protected final VideoPresets.Preset preset;
	protected final FrameSource frameSource;

	public FrameExporter(VideoPresets.Preset preset, FrameSource frameSource)
	{
		this.preset = preset;
		this.frameSource = frameSource;
		// With the sources built in ExportManager, this is the analyzer's frame count.
		this.frameCount = frameSource.getFrameCount();
	}

	/**
	 * exports visualization to an image or video
	 */
	public abstract boolean exportFrames(AtomicBoolean stopped, StatusListener listener);

	/**
	 * notifies the user that the export has finished
	 */
	public abstract void notifyComplete();

	public interface FrameSource
	{
		public int getFrameCount();
		public Bitmap renderFrame(int fps, int frame);
	}
}
