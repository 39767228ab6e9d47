// Stand-in for the device's encoder input surfaces: MediaCodec.createInputSurface and
// signalEndOfInputStream, and the EGL that draws into such a surface (its EGL_NO_* constants, a
// window surface over it, eglPresentationTimeANDROID and eglSwapBuffers). Robolectric leaves these
// natives empty, so a surface-input encoder would never get a frame nor its end of stream. Here each
// swap of an EGL window surface over an encoder's input surface becomes one input buffer of that
// encoder, at the presentation time set for it; GL draws nothing on this host, so the buffer holds
// that time in microseconds (8 bytes) instead of a picture. Registered in robolectric.properties.
package telvorix.visualplayer.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class EncoderSurfaces {

    /** The encoder of each input surface, and of each EGL window surface (by handle) over one. */
    private static final Map<Surface, Codec> inputs = new ConcurrentHashMap<>();
    private static final Map<Long, Codec> windows = new ConcurrentHashMap<>();
    /** The presentation time of the next frame of each EGL window surface, in nanoseconds. */
    private static final Map<Long, Long> times = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong(1000);

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            inputs.put(surface, this);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** Feeds the encoder as its surface does: waits for a free input buffer, as a swap waits. */
        private boolean queue(byte[] data, long timeUs, int flags) {
            int index = native_dequeueInputBuffer(5000000);
            if (index < 0)
                return false;
            ByteBuffer buffer = getBuffer(true, index);
            buffer.clear();
            buffer.put(data);
            native_queueInputBuffer(index, 0, data.length, timeUs, flags);
            return true;
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {

        @Implementation
        protected static void _nativeClassInit() {
            ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", handle(EGLContext.class, 0));
            ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", handle(EGLDisplay.class, 0));
            ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", handle(EGLSurface.class, 0));
        }

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                           int[] attributes, int offset) {
            EGLSurface surface = handle(EGLSurface.class, handles.incrementAndGet());
            Codec codec = inputs.get(window);
            if (codec != null)
                windows.put(surface.getNativeHandle(), codec);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Codec codec = windows.get(surface.getNativeHandle());
            // Swaps on surfaces over anything but an encoder's input surface succeed and show
            // nothing.
            if (codec == null)
                return true;
            long timeUs = times.getOrDefault(surface.getNativeHandle(), System.nanoTime()) / 1000;
            return codec.queue(ByteBuffer.allocate(8).putLong(timeUs).array(), timeUs, 0);
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            Codec codec = windows.remove(surface.getNativeHandle());
            if (codec != null)
                inputs.values().remove(codec);
            times.remove(surface.getNativeHandle());
            return true;
        }

        private static <T> T handle(Class<T> cls, long handle) {
            return ReflectionHelpers.callConstructor(cls, ClassParameter.from(long.class, handle));
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanoseconds) {
            times.put(surface.getNativeHandle(), nanoseconds);
            return true;
        }
    }
}
