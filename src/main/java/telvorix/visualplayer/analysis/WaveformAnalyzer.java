/*
 * Decodes a song's first audio track to PCM and turns it into one row of byte heights per video
 * frame, each row a banded magnitude spectrum of an fftSize-sample window. initialize first tries
 * the cache file named from the URI's MD5 and the frame rate. Otherwise it reads the duration with
 * MediaPlayer, which sizes the heights array, and runs precomputeHeights. That loop feeds
 * MediaExtractor samples into MediaCodec and hands the decoded shorts to a SampleBuffer, and each
 * onFull slides windows through updateHeights. Progress, errors and completion go to the
 * StatusListener, and a shared AtomicBoolean can cancel the run.
 */
package telvorix.visualplayer.analysis;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jtransforms.fft.DoubleFFT_1D;
import telvorix.visualplayer.App;
import telvorix.visualplayer.Diagnostics;
import telvorix.visualplayer.library.MathUtils;
import telvorix.visualplayer.library.StorageUtils;
import telvorix.visualplayer.listener.StatusListener;
import telvorix.visualplayer.model.HeightsMemoryCache;
import telvorix.visualplayer.model.Song;

public class WaveformAnalyzer {
	DoubleFFT_1D fft;
	/**
	 * Indexed [frame][band]; filled by precomputeHeights or replaced from the cache, and read back
	 * through getHeights.
	 */
	byte[][] heights;
	SampleBuffer waveformBuffer;
	float frameLevels[];

	private Context context;
	private Uri uri;
	private Song songInfo;
	private int fftSize;
	private int lowFrequency;
	private int highFrequency;
	private int binSize;
	private int framesPerSecond;

	MediaExtractor extractor;
	MediaCodec decoder;
	ByteBuffer[] inputBuffers;
	ByteBuffer[] outputBuffers;
	private HeightsMemoryCache cacheData;
	/**
	 * Scratch array for one window's magnitudes in the analysed band. It is allocated in
	 * initialize only on the decoding path, so updateHeights needs initialize to have run first.
	 */
	private float[] spectrum;
	private int sampleRate;
	private int channels;
	private int currentFrame;
	/**
	 * Null means the run can never be cancelled, because isCancelled checks for null.
	 */
	private AtomicBoolean cancelFlag;
	/**
	 * progressStart..progressEnd is the span that decoding progress is mapped onto;
	 * precomputeHeights sets it once decoder setup is done.
	 */
	private int progressStart;
	private int progressEnd;
	private int progressRange;

	/**
	 * Stays -1 until readDuration or loadFromCache sets it, and getFrameCount depends on it.
	 */
	private int durationMs = -1;
	/**
	 * Index of the last dequeued input slot, set by getDecoderInputBuffer and used by the
	 * queueInputBuffer call that follows it.
	 */
	int inputIndex = -1;
	/**
	 * Reused for every dequeueOutputBuffer call; processDecoderOutput reads its flags, offset and
	 * size.
	 */
	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private int progress = 0;
	private int progressMax = 100;
	private String progressMessage = "Loading...";
	private StatusListener listener;

	private boolean started = false;

	/**
	 * Defaults to an 8192-sample FFT window, bands from 20 to 2000 Hz, and 8 positions averaged
	 * per height.
	 */
	public WaveformAnalyzer(Context context, Song song, int fps) {
		this(context,
				song,
				8192, //fftSize
				20, //lowFrequency
				2000, //highFrequency
				8, //binSize
				fps
		);
	}

	public WaveformAnalyzer(Context context,
							Song song,
							int fftSize,
							int lowFrequency,
							int highFrequency,
							int binSize,
							int fps) {
		this.context = context;
		this.uri = song.getContentUri();
		this.songInfo = song;
		this.fftSize = fftSize;
		this.lowFrequency = lowFrequency;
		this.highFrequency = highFrequency;
		this.binSize = binSize;
		this.framesPerSecond = fps;
	}

	/**
	 * Waits up to timeoutUs for a free decoder input slot and returns null when none comes free.
	 * clear resets position and limit so that readSampleData writes from the start.
	 */
	private ByteBuffer getDecoderInputBuffer(long timeoutUs) {
		Diagnostics.log("getDecoderInputBuffer():");
		inputIndex = decoder.dequeueInputBuffer(timeoutUs);
		Diagnostics.log("precomputeDecoder input status = " + inputIndex);
		if (inputIndex < 0)
			return null;
		else {
			ByteBuffer inputBuffer = inputBuffers[inputIndex];
			inputBuffer.clear();
			return inputBuffer;
		}
	}

	/**
	 * Records the state and forwards it to the listener. Reaching progressMax also reports
	 * onFinished(false), which is how both setProgress(100) and a cache load signal completion.
	 */
	private void updateProgress(int progressCurrent, int progressMax, String message) {
		this.progress = progressCurrent;
		this.progressMax = progressMax;
		this.progressMessage = message;
		if (listener != null) {
			listener.onStatus(progressCurrent, progressMax, message);
			if (progressCurrent >= progressMax) {
				listener.onFinished(false);
			}
		}
	}

	/**
	 * An error ends the run as failed, so the listener sees onError followed by onFinished(true).
	 */
	private void reportError(String message) {
		if (listener != null) {
			listener.onError(message);
			listener.onFinished(true);
		}
	}


	private void setProgress(int value) {
		updateProgress(value, this.progressMax, this.progressMessage);
	}

	/**
	 * The multiplication is done in long so a large count cannot overflow int; 44100 at 44100 Hz
	 * gives 1000000 µs.
	 */
	private long presentationTimeUs(int s) {//presentation time in µs from sample
		return 1000000L * s / sampleRate;//1s  s/sampleRate
	}

	/**
	 * Each call that finds the flag set also sends onFinished(true). The loops in
	 * precomputeHeights and onFull call it on every pass.
	 */
	private boolean isCancelled() {
		if (cancelFlag != null && cancelFlag.get()) {
			if (listener != null) {
				listener.onFinished(true);
			}
			return true;
		} else
			return false;
	}

	/**
	 * Drains at most one decoded buffer per call, waiting up to 10 ms. On
	 * INFO_OUTPUT_BUFFERS_CHANGED it fetches the new buffer array, and it ignores other negative
	 * indices. It returns false when cancelled in the middle of a buffer.
	 */
	private boolean processDecoderOutput() {
		boolean moreOutput = true;
		Diagnostics.log("processDecoderOutput():");

		int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
		Diagnostics.log("outputBufferIndex = " + outputBufferIndex);
		// Returns true while the end-of-stream flag is unset, so the drain loop after queuing end
		// of stream runs until the decoder marks its last buffer or the precompute is cancelled.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
			moreOutput = true;
		else
			moreOutput = false;
		if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			//The output buffers have changed

			outputBuffers = decoder.getOutputBuffers();
		} else {
			//not changed
			if (outputBufferIndex >= 0) {
				//get data from buffer

				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

				// Limits the view to the bytes the decoder wrote, so the ShortBuffer below covers
				// only this buffer's 16-bit samples, read in the device's byte order.
				outputBuffer.position(bufferInfo.offset);
				outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

				final ShortBuffer waveform = outputBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();


				// Even on cancel, the buffer goes back to the codec before the method returns.
				if (isCancelled()) {
					decoder.releaseOutputBuffer(outputBufferIndex, false);
					return false;
				}

				Diagnostics.log("waveformBuffer.putSamplesFromShorts()");

				waveformBuffer.write(waveform, new SampleBuffer.BufferFullListener() {

					@Override
					public void onFull(SampleBuffer waveformBuffer) {
						Diagnostics.log("waveformBuffer.onBufferFull()");

						final int waveformArrayOffset = waveformBuffer.getOffset();
						final int end = waveformBuffer.getEnd();

						// One window array is reused for every step: readWindow fills it from
						// position i, and updateHeights windows and transforms it in place.
						short[] currentWaveform = new short[fftSize];

						// Each step advances one frame of samples minus one. samplesToFrames(i) is
						// i * fps / sampleRate, so at 44100 Hz and 30 fps, sample 14700 maps to
						// frame 10.
						for (int i = waveformArrayOffset; i + fftSize < end && !isCancelled(); i += samplesPerFrame() - 1) {

							Diagnostics.log("while(" + (i + fftSize) + "<" + end + ")");

							currentFrame = Math.round(samplesToFrames(i));

							Diagnostics.log("frame = " + currentFrame + "/" + getFrameCount());

							// Stops once the decoded audio runs past the frame count derived from
							// MediaPlayer's duration, so heights is never indexed past its last
							// row.
							if (currentFrame >= getFrameCount())
								break;
							else {
								byte[] frameHeights = heights[currentFrame];
								waveformBuffer.readWindow(currentWaveform, i);
								updateHeights(currentFrame, frameHeights, currentWaveform);
								Diagnostics.log("after  updateHeights()");
								// Maps decoding onto progressStart..progressEnd, 3..99 by default,
								// leaving 100 for completion; frame 500 of 1000 gives 3 + 48 = 51.
								final int newProgress = (int) (progressStart + ((float) currentFrame) / getFrameCount() * progressRange);
								if (progress != newProgress)
									setProgress(newProgress);
							}
						}
					}

				});



				// Handing the buffer back lets the codec reuse it; false means it is not rendered
				// to a surface.
				decoder.releaseOutputBuffer(outputBufferIndex, false);

				Diagnostics.log("releaseOutputBuffer()");
			}
		}

		return moreOutput;
	}

	/**
	 * Frames after the last analysed one, such as a tail that decoding never reached, get the
	 * lowest height of -127. That is the same level updateHeights gives a silent window.
	 */
	private void fillMissingHeights() {
		for (int i = currentFrame + 1; i < heights.length; i++) {
			for (int j = 0; j < heights[i].length; j++) {
				heights[i][j] = Byte.MIN_VALUE + 1;
			}
		}
	}

	/**
	 * Writes heights with the current sample rate and duration, records the file size in KiB (a
	 * 5000-byte file counts as 4), and registers this analyzer with VisualizationCacheManager. A
	 * write failure only makes it return false.
	 */
	private boolean saveToCache() {
		final HeightsCache cache = new HeightsCache(heights, getSampleRate(), durationMs);
		try {
			final File file = getCacheFile();
			cache.save(file);
			cacheData = new HeightsMemoryCache(songInfo, (int) (file.length() / 1024));
			VisualizationCacheManager.addEntry(this);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * getCacheFile returns an existing cache from any directory first, so exists() fails only when
	 * no directory has one. Restoring sampleRate and durationMs lets getFrameCount and
	 * getHeightsCount work without decoding, and reporting 100 of 100 also fires
	 * onFinished(false).
	 */
	private boolean loadFromCache() {
		final File file = getCacheFile();
		if (file == null || !file.exists())
			return false;
		try {
			final HeightsCache cache = new HeightsCache(file);
			this.heights = cache.heights;
			this.sampleRate = cache.sampleRate;
			this.durationMs = cache.durationMs;
			updateProgress(100, 100, "Loading from cache...");


			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Integer division: 44100 Hz at 30 fps gives 1470 samples per frame.
	 */
	private int samplesPerFrame() {
		return sampleRate / framesPerSecond;
	}

	/**
	 * Prepares a MediaPlayer synchronously only to read the length in ms. The player is released
	 * on every path, and only an IOException turns into a false result.
	 */
	private boolean readDuration() {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(context, uri);
			mp.prepare();
			durationMs = mp.getDuration();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			mp.release();
		}
		return true;
	}

	/**
	 * 1500 ms at 30 fps is 45 frames.
	 */
	public float msToFrames(float ms) {
		return ms / 1000f * framesPerSecond;
	}

	public File chooseCacheFile(File[] libDirs) {
		final String filename = getCacheFileName();
		long bytesMax = 0;
		File bestFile = null;
		// An existing cache file in any directory is returned at once; otherwise the usable
		// directory with the most free bytes wins, with a file of that name in it.
		for (File dir : libDirs) {
			// Skips directories that are missing and cannot be created. Because mkdirs runs here,
			// choosing a file can create directories.
			if (dir == null || !(dir.exists() || dir.mkdirs()))
				continue;
			File file = new File(dir, filename);
			if (file.exists())
				return file;

			long bytes;
			try {
				// A StatFs failure counts as 0 free bytes, which can never beat bytesMax, so that
				// directory is never chosen.
				bytes = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
			} catch (Exception e) {
				e.printStackTrace();
				bytes = 0;
				Diagnostics.log("StstFs failed for" + dir.getAbsolutePath() + ": " + Diagnostics.stackTraceOf(e));
			}

			if (bytes > bytesMax) {
				bytesMax = bytes;
				bestFile = file;
			}
		}

		// When no directory reported any free space, the file goes in the external storage root.
		if (bestFile == null)
			bestFile = new File(Environment.getExternalStorageDirectory(), filename);
		return bestFile;
	}

	/**
	 * Hashes the string's bytes in the platform default charset. BigInteger(1, hash) reads the
	 * digest as a positive number, and toString(16) drops leading zeros, so the loop pads the
	 * result back to 32 hex digits.
	 */
	public String md5(String in) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(in.getBytes());
			byte[] hash = digest.digest();
			String hex = new BigInteger(1, hash).toString(16);
			while (hex.length() < 32) hex = "0" + hex;
			return hex;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 failed:" + Arrays.deepToString(e.getStackTrace()));
		}
	}

	/**
	 * The heights parameter is one frame's row, not the field. This method needs spectrum from
	 * initialize and this.fft from precomputeHeights; the local fft array only holds the
	 * transformed samples.
	 */
	public void updateHeights(int currentFrame, byte[] heights, short[] waveform) {
		Diagnostics.log("updateHeights():");
		final int heightsCount = getHeightsCount();
		Diagnostics.log("heightsCount = " + heightsCount);

		if (heights.length != heightsCount)
			throw new IllegalArgumentException("Passed heights[] array is of size " + heights.length + ", but it should be of size " + heightsCount);
		if (waveform.length != fftSize)
			throw new IllegalArgumentException("Passed waveform[] array is of size " + waveform.length + ", but it should be of size " + fftSize);

		final float sampleRate = getSampleRate();

		Diagnostics.log("sampleRate = " + sampleRate);

		// Hz_per_position is the width of one FFT bin. Bins from minimumPosition up to, but not
		// including, maximumPosition cover lowFrequency to highFrequency.
		final float Hz_per_position = sampleRate / fftSize;
		final int minimumPosition = (int) (lowFrequency / Hz_per_position);
		final int maximumPosition = (int) (highFrequency / Hz_per_position);

		// 254: heights run from -127 to 127, and -128 is never produced.
		final int byteRange = Byte.MAX_VALUE - (Byte.MIN_VALUE + 1);

		// Because the normaliser starts at 30000, a quiet window is scaled against that floor
		// rather than its own peak, so it stays low. A louder window is scaled against its own
		// largest magnitude.
		float mx = 30000;

		applyHannWindow(waveform);

		double[] fft = new double[waveform.length];
		for (int i = 0; i < waveform.length; i++) {
			fft[i] = waveform[i];
		}
		// Transforms in place. For bins above 0, bin i's real and imaginary parts land at 2i and
		// 2i + 1, and the loop below combines them into a magnitude.
		this.fft.realForward(fft);

		Diagnostics.log("after doubleFFT_1D.realForward(fft);");
		Diagnostics.log("for(int i = " + minimumPosition + "; i < " + maximumPosition + "; i++){");

		for (int i = minimumPosition; i < maximumPosition; i++) {
			spectrum[i - minimumPosition] = (float) Math.sqrt((float) (fft[2 * i] * fft[2 * i] + fft[2 * i + 1] * fft[2 * i + 1]));
			mx = Math.max(spectrum[i - minimumPosition], mx);
		}
		Diagnostics.log("for loop finished");
		Diagnostics.log("for(int i = 0; i < " + heightsCount + "; i++){");
		// Each height divides its band's level by mx and maps 0..1 onto -127..127: m = 0 gives
		// -127, m = 0.5 gives 0, and m = 1 gives 127.
		for (int i = 0; i < heightsCount; i++) {
			float m = MathUtils.mean(spectrum, i * binSize, binSize) / mx;
			heights[i] = (byte) (m * byteRange + (Byte.MIN_VALUE + 1));
		}
		Diagnostics.log("for loop finished");
	}

	public void initialize(AtomicBoolean cancel, StatusListener listener) {
		Diagnostics.log("visualizationData.initialize()");
		// A null cancel keeps whatever flag was set before.
		if (cancel != null)
			this.cancelFlag = cancel;
		this.started = true;
		this.listener = listener;
		if (loadFromCache())
			Diagnostics.log("loadedFromCache:" + getCacheFile());
		else {
			// spectrum only holds the analysed band, which is fewer than fftSize entries, so this
			// size leaves room.
			spectrum = new float[fftSize];

			// readDuration must run before precomputeHeights, because getFrameCount uses
			// durationMs to size heights.
			if (!readDuration()) {
				reportError("Error: Unsupported song format.");
				return;
			}
			Diagnostics.log("calculated duration = " + durationMs + "ms");
			precomputeHeights();
		}
	}

	public void initialize(StatusListener listener) {
		initialize(null, listener);
	}

	/**
	 * Multiplies each sample by 0.5 * (1 - cos(2πn/N)), which is 0 at n = 0 and 1 at n = N/2, so
	 * both edges of the window fade out before the FFT. The compound assignment casts the product
	 * back to short, truncating toward zero.
	 */
	protected void applyHannWindow(short[] waveform) {
		int N = waveform.length;
		int n0 = 0;
		for (int i = n0; i < n0 + N; i++) {
			//noinspection UnnecessaryLocalVariable
			double m = 0.5 * (1 - Math.cos(2 * Math.PI * (i - n0) / N));
			waveform[i] *= m;
		}
	}

	public boolean precomputeHeights() {
		Diagnostics.log("Precomputing heights");

		// The title is cut to its first 14 characters.
		updateProgress(0, this.progressMax,
				"Precomputing: "
						+ this.songInfo.title.substring(0, Math.min(this.songInfo.title.length(), 14)) + "...");
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(context, uri, null);

			Diagnostics.log("extractor setuped");
		} catch (Exception e) {
			e.printStackTrace();
			Diagnostics.log("extractor setup failed: " + Diagnostics.stackTraceOf(e));
			reportError("Error: Unsupported song format. MediaExtractor setup failed.");
			return false;
		}
		setProgress(1);

		// The first audio track found is selected and supplies sampleRate and channels. If no
		// track is audio, mimeType keeps the last track's type and the check below rejects it.
		int numTracks = extractor.getTrackCount();
		MediaFormat extractorFormat = null;
		String mimeType = null;
		//find and select audio track
		for (int i = 0; i < numTracks; i++) {
			extractorFormat = extractor.getTrackFormat(i);
			mimeType = extractorFormat.getString(MediaFormat.KEY_MIME);
			if (mimeType.startsWith("audio/")) {
				sampleRate = extractorFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				extractor.selectTrack(i);
				channels = extractor.getTrackFormat(i).getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				break;
			}
		}
		Diagnostics.log("numTracks =" + numTracks);
		Diagnostics.log("mimeType =" + mimeType);
		Diagnostics.log("extractorFormat =" + extractorFormat);

		// mimeType is also null when the file has no tracks at all.
		if (mimeType == null || !mimeType.startsWith("audio/")) {
			reportError("Error: Unsupported song format.");
			return false;
		}

		setProgress(2);

		try {
			decoder = MediaCodec.createDecoderByType(mimeType);
			decoder.configure(extractorFormat, null, null, 0);

			decoder.start();

			inputBuffers = decoder.getInputBuffers();
			outputBuffers = decoder.getOutputBuffers();

			Diagnostics.log("decoder started successfully");

		} catch (IOException e) {
			e.printStackTrace();
			Diagnostics.log("decoder started fail: " + Diagnostics.stackTraceOf(e));
			reportError("Error: Decoder config failed.");
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			Diagnostics.log("decoder started fail: " + Diagnostics.stackTraceOf(e));
			reportError("Error: Decoder config failed.");
			return false;
		}
		setProgress(3);
		//init arrays
		heights = new byte[getFrameCount()][getHeightsCount()];
		frameLevels = new float[getFrameCount()];

		waveformBuffer = new SampleBuffer(fftSize * 2, channels);

		// progressStart takes the current progress value, so it follows whatever the setup steps
		// last reported.
		progressStart = progress;
		progressEnd = progressMax - 1;
		progressRange = progressEnd - progressStart;
		fft = new DoubleFFT_1D(fftSize);
		Diagnostics.log("initialized  doubleFFT_1D");

		// s adds up the byte sizes that readSampleData returns, and each presentation time is
		// derived from it.
		int s = 0;

		// Each pass queues at most one input sample and drains at most one output buffer. The loop
		// ends either through the end-of-stream return inside it or through cancellation.
		do {
			Diagnostics.log("for: s=" + s);
			ByteBuffer inputBuffer = getDecoderInputBuffer(10000);
			Diagnostics.log("getDecoderInputBuffer returned " + inputBuffer);
			if (inputBuffer != null) {
				//sampleSize == encodedFrame's size

				int sampleSize = extractor.readSampleData(inputBuffer, 0);
				s += sampleSize;
				Diagnostics.log("sampleSize=" + sampleSize);
				// A negative size means the extractor has no more samples. End of stream is
				// queued, output is drained to its last buffer, unreached frames are filled, and
				// the codec and extractor are released before the result is decided.
				if (sampleSize < 0) {
					//send BUFFER_FLAG_END_OF_STREAM
					decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					while (processDecoderOutput());

					fillMissingHeights();

					extractor.release();
					extractor = null;
					decoder.stop();
					decoder.release();

					// Returns true only for a finish without cancellation; a failed saveToCache
					// does not change the result.
					if (!isCancelled()) {
						saveToCache();
						setProgress(100);
						return true;
					}
					return false;
				} else {
					long presentationTimeUs = presentationTimeUs(s);

					decoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0 /*flags*/);
					Diagnostics.log("decoder.queueInputBuffer(inputBufferIndex");
					extractor.advance();
					Diagnostics.log("extractor advanced ");
				}
			} else {
				Diagnostics.log("decoder inputBuffer == null");
			}
			processDecoderOutput();
		} while (!isCancelled());
		// Reached only after cancellation, so the decoder is released without saving.
		extractor.release();
		extractor = null;
		decoder.stop();
		decoder.release();
		return false;
	}

	/**
	 * Only the upper end is clamped: frame 5000 with 4000 rows returns row 3999.
	 */
	public byte[] getHeights(int frame) {
		if (heights == null)
			throw new IllegalStateException("This method is available only after calling precomputeHeights() first.");
		return heights[Math.min(frame, heights.length - 1)];
	}

	public float samplesToMs(int samples) {
		return samples * 1000f / sampleRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Unlike chooseCacheFile, this only checks for an existing file and creates no directories.
	 */
	public boolean hasCacheIn(File[] libDirs) {
		if (libDirs == null)
			return false;
		final String filename = "/" + getCacheFileName();
		for (File dir : libDirs) {
			if (dir == null)
				continue;
			File file = new File(dir.getAbsolutePath() + filename);
			if (file.exists())
				return true;
		}
		return false;
	}

	public float samplesToFrames(int samples) {
		return msToFrames(samplesToMs(samples));
	}

	/**
	 * Truncates: 185000 ms at 30 fps gives 5550 frames, and the initial -1 gives 0.
	 */
	public int getFrameCount() {
		return (int) (durationMs / 1000f * framesPerSecond);
	}

	public int getHeightsCount() {
		final int sampleRate = getSampleRate();
		// As in updateHeights: 44100 Hz with fftSize 8192 gives about 5.38 Hz per position,
		// positions 3 to 371, and (371 - 3) / 8 = 46 heights.
		final float Hz_per_position = (float) sampleRate / fftSize;
		final int minimumPosition = (int) (lowFrequency / Hz_per_position);
		final int maximumPosition = (int) (highFrequency / Hz_per_position);
		return (maximumPosition - minimumPosition) / binSize;
	}

	/**
	 * A missing file counts as deleted. The manager entry is removed only after a file is actually
	 * deleted.
	 */
	public boolean deleteCache() {
		File file = getCacheFile();
		if (file.exists()) {
			if (file.delete()) {
				VisualizationCacheManager.removeEntry(this);
				return true;
			} else
				return false;
		} else
			return true;
	}

	/**
	 * Keyed by URI and frame rate, so each fps gets its own file: 32 hex digits followed by
	 * _30.viz at 30 fps.
	 */
	public String getCacheFileName() {
		return md5(uri.toString()) + "_" + getFps() + ".viz";
	}

	/**
	 * Falls back to the app's internal files directory when no external directory is reported.
	 */
	public File[] getCacheDirs() {
		File[] libDirs = StorageUtils.getExternalDirs();
		if (libDirs.length == 0) {
			File filesDir = App.getAppContext().getFilesDir();
			if (filesDir != null)
				libDirs = new File[]{filesDir};
		}
		return libDirs;
	}

	/**
	 * Each call reruns chooseCacheFile, which queries StatFs and may create directories.
	 */
	public File getCacheFile() {
		return chooseCacheFile(getCacheDirs());
	}

	public Song getSongInfo() {
		return songInfo;
	}

	/**
	 * Built lazily from the file's size when no save has set it; returns null when no cache file
	 * exists.
	 */
	public HeightsMemoryCache getCacheData() {
		if (cacheData == null) {
			File file = getCacheFile();
			if (!file.exists())
				return null;
			cacheData = new HeightsMemoryCache(songInfo, (int) (file.length() / 1024));
		}
		return cacheData;
	}

	public Context getContext() {
		return context;
	}

	public int getFps() {
		return framesPerSecond;
	}
}
