/*
 * Keeps a song's per-frame height rows together with its sample rate and duration, and moves them
 * to and from a file. The file holds four big-endian ints (sample rate, duration in ms, row count,
 * row length) and then every row's bytes in order. load reads back exactly this layout, so save
 * and load must change together.
 */
package telvorix.visualplayer.analysis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeightsCache {
	byte[][] heights;
	int sampleRate;
	int durationMs;

	public HeightsCache(File file) throws IOException {
		load(file);
	}

	public HeightsCache(byte[][] heights, int sampleRate, int durationMs) {
		this.heights = heights;
		this.sampleRate = sampleRate;
		this.durationMs = durationMs;
	}

	public void save(File file) throws IOException {
		final DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
		try {
			stream.writeInt(sampleRate);
			stream.writeInt(durationMs);
			stream.writeInt(heights.length);
			// The row length comes from the first row, so heights needs at least one row, and
			// every row must have that length for load to read the file back.
			stream.writeInt(heights[0].length);

			for (byte[] heightsArray : heights) {
				stream.write(heightsArray, 0, heightsArray.length);
			}
		} finally {
			stream.close();
		}
	}

	public void load(File file) throws IOException {
		DataInputStream stream = new DataInputStream(new FileInputStream(file));
		try {
			sampleRate = stream.readInt();
			durationMs = stream.readInt();

			final int rowCount = stream.readInt();
			final int rowLength = stream.readInt();
			heights = new byte[rowCount][rowLength];

			for (int i = 0; i < rowCount; i++) {
				stream.readFully(heights[i], 0, rowLength);
			}
		} finally {
			stream.close();
		}
	}
}
