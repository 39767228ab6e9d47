package telvorix.visualplayer.analysis;

import java.nio.ShortBuffer;

/**
 * A buffer holding mono samples (stereo input gets averaged). <br>
 * When the buffer is full, the upper half is moved to the lower half and writing continues in the middle.
 */

public class SampleBuffer {

    private final int capacity;
    private final int half;
    private final int stride;
    /**
     * Absolute sample index of buffer[0]. readWindow() and getEnd() work in these absolute
     * positions.
     */
    private int offset = 0;
    private final int channels;
    private short[] buffer;
    private int writeIndex = 0;

    public SampleBuffer(int capacity, int channels) {
        if(capacity % 2 != 0)
            throw new IllegalArgumentException("Capacity must be even number, you passed: " + capacity);
        this.capacity = capacity;
        half = capacity / 2;
        this.channels = channels;
        // The loop only reads while stride/2 (= channels) shorts remain, so a frame is never
        // split. For stereo that means 2 shorts per iteration.
        stride = channels * 2;
        buffer = new short[capacity];
    }

    public int getCapacity() {
        return buffer.length;
    }

    public void write(ShortBuffer sampleBuffer, BufferFullListener listener) {
        while(sampleBuffer.position() <= sampleBuffer.limit() - stride/2) {
            // The listener runs before the shift, so it still sees the full buffer. Example with
            // capacity 8: samples 4..7 move to indices 0..3, offset becomes 4 and writing resumes
            // at index 4.
            if (writeIndex == getCapacity()) {
                if (listener != null)
                    listener.onFull(this);
                //Copy the worked data to the lower half of the array (so data which is not needed can be overriden)
                System.arraycopy(buffer, half, buffer, 0, half);
                offset += half;
                // Set write position to middle, so only data which was not needed gets overridden
                writeIndex = half;
            }
            short averagedSample = sampleBuffer.get();
            if (channels == 2) {
                // a/2 + b/2 averages both channels without the possibility for an overflow
                averagedSample = (short) ((short) (averagedSample / 2) + (short) (sampleBuffer.get() / 2));
            }
            buffer[writeIndex++] = averagedSample;
        }
    }

    public void readWindow(short[] window, int offset) {
        // The offset is absolute and must lie between getOffset() and getEnd() - window.length, or
        // arraycopy throws.
        System.arraycopy(buffer, offset - this.offset, window, 0, window.length);
    }

    public int getOffset() {
        return offset;
    }

    public int getEnd() {
        return offset + buffer.length;
    }

    public interface BufferFullListener {
        void onFull(SampleBuffer buffer);
    }

}
