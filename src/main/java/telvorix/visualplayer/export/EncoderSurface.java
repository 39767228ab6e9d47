/*
 * Turns a FrameSource's frames into an H.264 MP4, with an AAC track when an audio file is given.
 * exportFrames uploads each frame's Bitmap as a texture and draws it over the whole InputSurface,
 * an EGL window on the video encoder's input Surface; a swap with a presentation time sends the
 * frame to the encoder. After each frame, drain moves encoded video into the shared MediaMuxer,
 * and pumpAudio runs until the audio time reaches the frame's time, so both tracks grow together.
 * drain holds samples until every expected track has a format and the muxer has started.
 */
package telvorix.visualplayer.export;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.v4.app.NotificationCompat;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.library.StorageUtils;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.videomaker.R;

/**
 * Exports the frames as an H.264 MP4 video, drawn through an encoder input surface. When an audio
 * file is given, it is re-encoded to AAC as a second track.
 */
public class EncoderSurface extends FrameExporter
{
	/**
	 * Maps the quad's clip coordinates p to texture coordinates with y turned over. The top-left
	 * corner p (-1, 1) samples t (0, 0), which is the first row of the uploaded Bitmap, so frames
	 * come out upright.
	 */
	private static final String VERTEX_SHADER = "attribute vec2 p; varying vec2 t; void main() { t = vec2(p.x + 1.0, 1.0 - p.y) * 0.5; gl_Position = vec4(p, 0.0, 1.0); }";
	/**
	 * Copies the bound texture's color at t unchanged.
	 */
	private static final String FRAGMENT_SHADER = "precision mediump float; uniform sampler2D s; varying vec2 t; void main() { gl_FragColor = texture2D(s, t); }";

	private File audioFile;
	private long audioOffsetUs;
	private File outputFile;

	private MediaMuxer muxer;
	/** Muxer track of the video (0) and of the audio (1), -1 until the encoder reports its format. */
	private int[] tracks = {-1, -1};
	/**
	 * Set once the muxer has started. From then on, samples are written straight to their track
	 * instead of being held.
	 */
	private boolean muxerStarted;
	/**
	 * Samples that come out before the muxer has started. A track only has samples after its
	 * format, so they all belong to the muxer track heldTrack, whose format came first.
	 */
	private ArrayList<ByteBuffer> heldData = new ArrayList<>();
	private ArrayList<MediaCodec.BufferInfo> heldInfo = new ArrayList<>();
	private int heldTrack;
	/** The GL vertex array reads this buffer at every draw, so it must stay referenced. */
	private FloatBuffer quad;

	/**
	 * The audio chain: extractor feeds decoder, and the decoder's PCM feeds audioEncoder. All
	 * three stay null when no audioFile is given.
	 */
	private MediaExtractor extractor;
	private MediaCodec decoder;
	private MediaCodec audioEncoder;
	private int sampleRate;
	/** Bytes per PCM frame: 16 bit for each channel. */
	private int frameBytes;
	/**
	 * extractorDone: the extractor ran out and the end of stream was queued to the decoder.
	 * decoderDone: the decoder has put out its end of stream. audioDone: the audio encoder's end
	 * of stream has come through drain, or there is no audio.
	 */
	private boolean extractorDone, decoderDone, audioDone;
	/** Time of the last PCM fed to the audio encoder, after the offset. */
	private long audioUs;

	/**
	 * @param audioFile the song to mux in, or null for a video without sound
	 * @param audioOffsetUs added to every audio time; audio that would land before 0 is dropped
	 */
	public EncoderSurface(VideoPresets.Preset preset, File audioFile, long audioOffsetUs, File outputFile, FrameSource frameSource)
	{
		super(preset, frameSource);
		this.audioFile = audioFile;
		this.audioOffsetUs = audioOffsetUs;
		this.outputFile = outputFile;
	}

	@Override
	public void notifyComplete()
	{
		Context context = App.getAppContext();
		Notification notification = new NotificationCompat.Builder(context, "video")
				.setSmallIcon(R.drawable.ic_check_circle_white_24dp)
				.setContentTitle("AudioVision Video Exporter")
				.setOngoing(false)
				.setContentText("Video exported to " + outputFile.getName())
				.build();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(886910, notification);
		// Lets the gallery and other apps see the new video.
		StorageUtils.scanMedia(outputFile);
	}

	@Override
	public boolean exportFrames(AtomicBoolean stopped, StatusListener listener)
	{
		MediaCodec videoEncoder = null;
		InputSurface inputSurface = null;
		boolean canceled = false;
		try
		{
			muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// True without audio, so neither audio loop below runs and drain starts the muxer with
			// the video track alone.
			audioDone = audioFile == null;
			if (audioFile != null)
				startAudio();
			videoEncoder = MediaCodec.createEncoderByType("video/avc");
			VideoPresets.configureEncoder(videoEncoder, preset);
			// The MediaCodec call order is configure, then createInputSurface, then start.
			inputSurface = new InputSurface(videoEncoder.createInputSurface());
			videoEncoder.start();
			// GL calls need this context current on this thread, so makeCurrent must come before
			// setUpGl and the draw loop.
			inputSurface.makeCurrent();
			setUpGl();
			for (int i = 0; i < frameCount; i++)
			{
				// A stop deletes the partial file once everything is released.
				if (stopped.get())
				{
					canceled = true;
					break;
				}
				// Each frame's texImage2D replaces the content of the texture bound in setUpGl,
				// and the strip then covers the whole surface with it.
				Bitmap frame = frameSource.renderFrame(preset.frameRate, i);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				// The time is in nanoseconds: frame 90 at 60 fps gives 90 * 1000000000 / 60 =
				// 1500000000 ns, which is 1.5 s. The long literal keeps the product from
				// overflowing int.
				inputSurface.setPresentationTime(i * 1000000000L / preset.frameRate);
				inputSurface.swapBuffers();
				// A timeout of 0 takes only what the encoder has ready, without waiting. The loop
				// that follows feeds audio up to this frame's time in microseconds, for example
				// 500000 for frame 30 at 60 fps.
				drain(videoEncoder, 0, 0);
				// The audio is kept up with the video, so the muxer gets both tracks interleaved.
				while (!audioDone && audioUs < i * 1000000L / preset.frameRate)
					pumpAudio();
				// Gets the index of the frame just encoded, counting from 0, and the total.
				listener.onStatus(i, frameCount, "Encoding video...");
			}
			if (!canceled)
			{
				// Ends the video input. drain then waits up to 10 ms per call until the
				// end-of-stream buffer comes out.
				videoEncoder.signalEndOfInputStream();
				boolean videoDone = false;
				while (!videoDone)
					videoDone = drain(videoEncoder, 0, 10000);
				// Feeds the rest of the song after the video has finished, so audio past the last
				// frame's time is kept.
				while (!audioDone)
					pumpAudio();
				// Reached only without a stop or an exception; otherwise the muxer is left to the
				// finally block.
				muxer.stop();
			}
		}
		catch (Exception e)
		{
			// Any exception in setup, encoding or muxing ends here. The failure is logged and
			// reported, onFinished gets true, and the finally block still releases everything
			// before the return.
			Diagnostics.log("EncoderSurface.exportFrames failed: " + Diagnostics.stackTraceOf(e));
			listener.onError("Error: Video export failed.");
			listener.onFinished(true);
			return false;
		}
		finally
		{
			// Each resource is checked for null because an exception can come before it is
			// created.
			if (inputSurface != null)
				inputSurface.release();
			if (videoEncoder != null)
				videoEncoder.release();
			if (decoder != null)
				decoder.release();
			if (audioEncoder != null)
				audioEncoder.release();
			if (extractor != null)
				extractor.release();
			if (muxer != null)
			{
				// release() first stops a started muxer, which fails when a track has no samples yet
				// (a stop right at the start). The failed stop still leaves it stopped, so a second
				// release() frees it.
				try
				{
					muxer.release();
				}
				catch (IllegalStateException e)
				{
					muxer.release();
				}
			}
		}
		if (canceled)
		{
			// The partial file is deleted after the finally block, when the muxer no longer holds
			// it.
			outputFile.delete();
			listener.onFinished(true);
			return false;
		}
		// false tells the listener that the export was not canceled.
		listener.onFinished(false);
		return true;
	}

	/**
	 * Opens the song's first audio track with a decoder and sets up an AAC encoder with the same
	 * sample rate and channel count.
	 */
	private void startAudio() throws IOException
	{
		extractor = new MediaExtractor();
		extractor.setDataSource(audioFile.getAbsolutePath());
		MediaFormat format = null;
		// Stops at the first track whose MIME type starts with "audio/" and selects only that
		// track. With no such track, format stays null and the line after the loop throws, which
		// exportFrames reports as a failure.
		for (int i = 0; i < extractor.getTrackCount() && format == null; i++)
			if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/"))
			{
				format = extractor.getTrackFormat(i);
				extractor.selectTrack(i);
			}
		sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		// Two bytes per 16-bit sample, so stereo gives 4 bytes per frame.
		frameBytes = 2 * channels;
		decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
		// With no surface, the decoder puts out PCM in byte buffers, which pumpAudio copies into
		// the encoder.
		decoder.configure(format, null, null, 0);
		decoder.start();
		// Uses the same sample rate and channel count as the source, so the PCM goes in without
		// resampling.
		MediaFormat aacFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
		// Mono gets 128000 bits per second, every other channel count 384000.
		aacFormat.setInteger(MediaFormat.KEY_BIT_RATE, channels == 1 ? 128000 : 384000);
		audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
		audioEncoder.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		audioEncoder.start();
	}

	/**
	 * Moves the audio one step on: one sample from the extractor into the decoder, one decoded
	 * buffer into the encoder, then the encoder's output into the muxer. Sets audioDone at the
	 * encoder's end of stream.
	 */
	private void pumpAudio()
	{
		// Once the end of stream is queued, nothing more is read. -1 also stands for no free input
		// buffer within 10 ms; then only the output side runs.
		int index = extractorDone ? -1 : decoder.dequeueInputBuffer(10000);
		if (index >= 0)
		{
			int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
			extractorDone = size < 0;
			// A negative size means the extractor has no more samples, so an empty buffer with the
			// end-of-stream flag and time 0 is queued.
			decoder.queueInputBuffer(index, 0, Math.max(size, 0), extractorDone ? 0 : extractor.getSampleTime(),
					extractorDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
			extractor.advance();
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Waits up to 10 ms for PCM. Nothing is dequeued once the decoder's end of stream has been
		// seen.
		index = decoderDone ? -1 : decoder.dequeueOutputBuffer(info, 10000);
		if (index >= 0)
		{
			decoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			ByteBuffer pcm = decoder.getOutputBuffer(index);
			// The offset shifts the whole buffer, and a negative startUs means part or all of it
			// falls before 0.
			long startUs = info.presentationTimeUs + audioOffsetUs;
			int end = info.offset + info.size;
			// skip the whole frames that would land before 0
			int pos = info.offset + (startUs >= 0 ? 0 : (int) Math.min(info.size, (-startUs * sampleRate + 999999) / 1000000 * frameBytes));
			// The PCM goes in as many encoder buffers as it needs; the end of stream goes in even
			// with no PCM left.
			while (pos < end || decoderDone)
			{
				// When no input buffer is free, draining the encoder's output lets it free one
				// before the retry.
				int input = audioEncoder.dequeueInputBuffer(10000);
				if (input < 0)
				{
					drain(audioEncoder, 1, 0);
					continue;
				}
				ByteBuffer buffer = audioEncoder.getInputBuffer(input);
				// Takes at most the PCM left and the room in the encoder buffer.
				int size = Math.min(end - pos, buffer.remaining());
				// Setting the limit first keeps the new position within the limit, which
				// position() requires.
				pcm.limit(pos + size);
				pcm.position(pos);
				buffer.put(pcm);
				// The time of the first frame in this piece. At 22050 Hz mono, 7056 bytes after
				// info.offset are 3528 frames, or 160000 µs, so with startUs -160000 the first
				// kept sample goes in at time 0.
				audioUs = startUs + (pos - info.offset) / frameBytes * 1000000L / sampleRate;
				pos += size;
				// The end-of-stream flag goes only on the piece that ends the decoder's last
				// buffer. When that buffer is empty, the loop still runs once and queues a 0-byte
				// piece with the flag.
				audioEncoder.queueInputBuffer(input, 0, size, audioUs, decoderDone && pos == end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				if (pos == end)
					break;
			}
			// The buffer is given back only after all of its PCM has been copied.
			decoder.releaseOutputBuffer(index, false);
		}
		// Waits up to 10 ms only once the decoder has ended, so the final calls wait for the
		// encoder's end of stream while earlier calls return at once.
		audioDone = drain(audioEncoder, 1, decoderDone ? 10000 : 0);
	}

	/**
	 * Moves all output the encoder has ready into the muxer, and starts the muxer once every
	 * track has reported its format. Returns true when the end of stream has come out.
	 */
	private boolean drain(MediaCodec encoder, int track, long timeoutUs)
	{
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (true)
		{
			// Loops until nothing is ready within timeoutUs or the end of stream comes out.
			int index = encoder.dequeueOutputBuffer(info, timeoutUs);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
				return false;
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				// track indexes tracks (0 video, 1 audio). addTrack must come before muxer.start.
				tracks[track] = muxer.addTrack(encoder.getOutputFormat());
				// Starts when video has a track and audio has one too, or when there is no audio
				// encoder.
				if (tracks[0] >= 0 && (tracks[1] >= 0 || audioEncoder == null))
				{
					muxer.start();
					muxerStarted = true;
					// Held samples are written first, in the order they came out, so they come
					// before anything written later.
					for (int i = 0; i < heldData.size(); i++)
						muxer.writeSampleData(heldTrack, heldData.get(i), heldInfo.get(i));
					heldData.clear();
					heldInfo.clear();
				}
			}
			else if (index >= 0)
			{
				ByteBuffer data = encoder.getOutputBuffer(index);
				// The codec config is already in the format given to addTrack.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
				{
					if (muxerStarted)
						muxer.writeSampleData(tracks[track], data, info);
					else
					{
						// The copy is needed because the codec's buffer goes back to the encoder
						// at releaseOutputBuffer below.
						ByteBuffer copy = ByteBuffer.allocate(info.size);
						copy.put(data);
						copy.flip();
						MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
						// The offset is 0 because the copy holds only the sample's bytes, starting
						// at position 0.
						copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
						heldData.add(copy);
						heldInfo.add(copyInfo);
						heldTrack = tracks[track];
					}
				}
				// Every dequeued buffer is returned, config and empty ones included.
				encoder.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					return true;
			}
		}
	}

	/**
	 * Sets up a shader program that draws the bound texture upright over the whole surface, and
	 * the texture the frames are uploaded to.
	 */
	private void setUpGl()
	{
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);
		// 32 bytes hold 8 floats, 4 corners of 2 each. The buffer is direct and in native byte
		// order so GL can read it in place.
		quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Bottom left, bottom right, top left, top right: as a triangle strip these make two
		// triangles that cover the whole clip space.
		quad.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
		quad.position(0);
		int position = GLES20.glGetAttribLocation(program, "p");
		GLES20.glEnableVertexAttribArray(position);
		// 2 floats per vertex, with stride 0 for tightly packed data.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		// The texture stays bound for the whole export, and each frame's texImage2D writes into
		// it.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		// Frame sizes are no powers of two, which GLES 2 only samples without mipmaps and clamped.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	private static int compileShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * An EGL window surface over a MediaCodec input surface, with an OpenGL ES 2 context to draw
	 * into it.
	 */
	public static class InputSurface
	{
		/**
		 * Attribute requested with value 1 in the config below, so the chosen config can render
		 * into a surface that feeds a video encoder.
		 */
		private static final int EGL_RECORDABLE_ANDROID = 0x3142;

		private Surface surface;
		private EGLDisplay display;
		private EGLContext context;
		private EGLSurface eglSurface;

		public InputSurface(Surface surface)
		{
			this.surface = surface;
			display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			// version gets the major number at index 0 and the minor at index 1. Because of the
			// &&, a missing display fails the check before eglInitialize is called.
			check(!EGL14.EGL_NO_DISPLAY.equals(display) && EGL14.eglInitialize(display, version, 0, version, 1), "eglInitialize");
			int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
			EGLConfig[] configs = new EGLConfig[1];
			int[] configCount = new int[1];
			// Asks for at most one config; a count of 0 means no config matches the attributes.
			check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, configCount, 0) && configCount[0] > 0, "eglChooseConfig");
			// Client version 2, to match the GLES20 calls and shaders in EncoderSurface.
			context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
			check(!EGL14.EGL_NO_CONTEXT.equals(context), "eglCreateContext");
			eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] {EGL14.EGL_NONE}, 0);
			check(!EGL14.EGL_NO_SURFACE.equals(eglSurface), "eglCreateWindowSurface");
		}

		/**
		 * Throws with the current EGL error code in hex; inside exportFrames this ends in its
		 * catch block.
		 */
		private static void check(boolean ok, String step)
		{
			if (!ok)
				throw new RuntimeException(step + " failed: EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
		}

		public void makeCurrent()
		{
			check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context), "eglMakeCurrent");
		}

		/** Sends the drawn frame to the encoder. */
		public void swapBuffers()
		{
			check(EGL14.eglSwapBuffers(display, eglSurface), "eglSwapBuffers");
		}

		/** Sets the time of the next frame sent, in nanoseconds. */
		public void setPresentationTime(long nsecs)
		{
			// The time applies to the frame sent by the next swapBuffers.
			check(EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs), "eglPresentationTimeANDROID");
		}

		public void release()
		{
			// The context is unbound before the surface and context are destroyed, and the codec's
			// Surface is released last.
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(display, eglSurface);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(display);
			surface.release();
		}
	}
}
