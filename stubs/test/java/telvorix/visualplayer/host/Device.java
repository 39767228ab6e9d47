// Stand-in for the parts of an Android device that Robolectric leaves out and that the app's jobs
// reach: the media scanner (a WAV file becomes a media-store row, a media-player duration and the
// extractor's PCM samples), the device's codecs and its codec list, and the system that runs the
// services the app starts and that ends the app's process. As a JUnit rule, each test runs on a new device and its
// process ends with the test.
package telvorix.visualplayer.host;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telvorix.visualplayer.App;

import static org.robolectric.Shadows.shadowOf;

public class Device extends ExternalResource {

    private static final int CODEC_BUFFER_SIZE = 16384;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    protected void before() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The decoder hands the extractor's PCM through; the encoders pass their input on as
        // their output, which is enough for the app to count, mux and write it.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(
                CODEC_BUFFER_SIZE, CODEC_BUFFER_SIZE, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        // The codec list reports the same codecs, the encoder of video/avc with its capabilities.
        codec("device.pcm.decoder", false, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2), null);
        codec("device.avc.encoder", true, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088), new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        codec("device.aac.encoder", true, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), null);
        // The storage has free space (Robolectric's StatFs reports none unless told).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getParentFile(), 1 << 20, 1 << 19, 1 << 19);
    }

    private static void codec(String name, boolean encoder, MediaFormat format, int[] colorFormats) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
        if (colorFormats != null) {
            MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
            high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
            capabilities.setColorFormats(colorFormats).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{high});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(capabilities.build()).build());
    }

    @Override
    protected void after() {
        endProcess();
    }

    /** The user allows the app to read and write the device's storage. */
    public void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Scans a PCM WAV file into the media store, as the device's media scanner would, and makes its
     * samples and duration known to the media player and extractor. Returns the song's id.
     */
    public long addSong(File wav, String title, String artist, String album, String genre, int track)
            throws IOException {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, sampleRate = 0, bits = 0;
        byte[] pcm = null;
        for (int pos = 12; pos + 8 <= bytes.length; ) {
            String chunk = new String(bytes, pos, 4, "US-ASCII");
            int size = header.getInt(pos + 4);
            if (chunk.equals("fmt ")) {
                channels = header.getShort(pos + 10);
                sampleRate = header.getInt(pos + 12);
                bits = header.getShort(pos + 22);
            } else if (chunk.equals("data")) {
                pcm = Arrays.copyOfRange(bytes, pos + 8, pos + 8 + size);
            }
            pos += 8 + size + (size & 1);
        }
        // Anything but a 16-bit PCM WAV file is refused here, where a media scanner indexes other
        // audio formats too.
        if (pcm == null || bits != 16)
            throw new IOException(wav + " is no 16-bit PCM WAV file");
        int durationMs = (int) (pcm.length * 1000L / ((long) sampleRate * channels * 2));

        ContentResolver resolver = app().getContentResolver();
        // Title, artist, album, genre and track come from the arguments, not from the file's tags
        // as a scanner reads them, and no date added or year is stored.
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.ALBUM, album);
        song.put(MediaStore.Audio.Media.TRACK, track);
        song.put(MediaStore.Audio.Media.DURATION, durationMs);
        song.put(MediaStore.Audio.Media.DATA, wav.getAbsolutePath());
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, wav.getName());
        song.put(MediaStore.Audio.Media.SIZE, bytes.length);
        song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        song.put(MediaStore.Audio.Media.DATE_MODIFIED, wav.lastModified() / 1000);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        long id = Long.parseLong(uri.getLastPathSegment());

        long genreId;
        try (Cursor c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + " = ?",
                new String[]{genre}, null)) {
            if (c.moveToFirst()) {
                genreId = c.getLong(0);
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Genres.NAME, genre);
                genreId = Long.parseLong(resolver.insert(
                        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
            }
        }
        ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, id);
        resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), member);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app(), uri), format, pcm);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav.getAbsolutePath()), format, pcm);
        return id;
    }

    /**
     * Runs the services that the app has started, as Android does: one instance per service class,
     * kept for later starts, and onStartCommand for each start (an IntentService hands its intent to
     * its own worker thread).
     */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent().getClassName(), controller);
            }
            // One counter numbers the starts of all services here, and flags are always 0, while
            // Android numbers each service's starts on their own from 1, so a service here can see
            // gaps between its start ids.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Lets the device run: started services, the main thread's messages and the clock, until the
     * condition holds or 20 s of real time have passed.
     */
    public boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            // The main thread's clock moves 10 ms each round, however long the round took in real
            // time, unlike a device's clock.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the main thread run what is due within the next 100 ms, screen frames included. */
    public void idle() {
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Ends the app's process and starts a new one: the services are gone, every class of the app
     * that had been loaded starts from its initial state, and the Application's onCreate runs
     * again. Stored data (preferences, databases, files) stays.
     */
    public void endProcess() {
        services.clear();
        shadowOf(app()).clearStartedServices();
        List<Class<?>> failed = new ArrayList<>();
        // The libraries' singletons of the old process go with it.
        try {
            // Only these two libraries' singletons are dropped; other libraries' static state
            // stays across endProcess, where a new process would start it afresh.
            for (String[] singleton : new String[][]{
                    {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                    {"com.squareup.picasso.Picasso", "singleton"}}) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Class<?> cls : appClasses())
            if (!reinitialize(cls))
                failed.add(cls);
        // Some classes read the Application in their static initializer.
        app().onCreate();
        for (Class<?> cls : failed)
            if (!reinitialize(cls))
                throw new IllegalStateException("cannot reset " + cls);
    }

    private static List<Class<?>> appClasses() {
        try {
            Path root = Paths.get(App.class.getClassLoader().getResource("telvorix/visualplayer/App.class").toURI())
                    .getParent().getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            classes.add(App.class);
            try (Stream<Path> files = Files.walk(root.resolve("telvorix/visualplayer"))) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                    String name = root.relativize(file).toString().replace('/', '.').replace(".class", "");
                    Class<?> cls = Class.forName(name, false, App.class.getClassLoader());
                    // Classes in a videomaker package are left as they are, so their static state
                    // outlives the process, unlike a real restart.
                    if (cls != App.class && !name.contains(".videomaker.") && isInitialized(cls))
                        classes.add(cls);
                }
            }
            return classes;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isInitialized(Class<?> cls) throws ReflectiveOperationException {
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return !(Boolean) unsafe.getClass().getMethod("shouldBeInitialized", Class.class).invoke(unsafe, cls);
    }

    /** Clears the class's static fields and runs its static initializer again. */
    private static boolean reinitialize(Class<?> cls) {
        try {
            for (Field field : cls.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(null, !type.isPrimitive() ? null : type == boolean.class ? (Object) false
                        : type == char.class ? (Object) (char) 0 : type == long.class ? (Object) 0L
                        : type == float.class ? (Object) 0f : type == double.class ? (Object) 0d
                        : type == int.class ? (Object) 0 : type == short.class ? (Object) (short) 0 : (Object) (byte) 0);
            }
            Method init;
            try {
                init = cls.getDeclaredMethod("__staticInitializer__");
            } catch (NoSuchMethodException e) {
                return true;
            }
            init.setAccessible(true);
            init.invoke(null);
            return true;
        } catch (InvocationTargetException e) {
            return false;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
