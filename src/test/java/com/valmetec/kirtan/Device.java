/*
 * Stands in for the device so the app's screens and services run end to end under Robolectric. The
 * constructor registers decoded metadata for every bundled Ogg asset, maps asset file descriptors
 * back to asset names, installs a media-info provider that decodes track lengths on demand, and
 * binds one live instance of each service. Tests then pump work with step-based loops: run waits
 * until quiet, runUntil waits for a condition, and play advances the main looper's clock. kill
 * tears the service instances down and rebinds fresh ones.
 */
package com.valmetec.kirtan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app under Robolectric: it runs each service the app starts
 * (one real instance per service class), hands the real services to bindService, and decodes Ogg
 * Vorbis tracks (length and comments) for the media player and metadata retriever, as a device's
 * decoders would.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class; service() fills this map and kill() empties it, so step,
     * bindTo and the tests reach the same object until a kill.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Maps an asset's start offset to its path, so a descriptor opened at that offset can be named
     * by its asset path again.
     */
    private final Map<Long, String> assetOffsets = new HashMap<>();
    /**
     * Last start id handed to onStartCommand; it is incremented before use, so the first delivered
     * intent gets 1.
     */
    private int startId;

    Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            for (String folder : new String[] {"Audio60226"}) {
                for (String name : app.getAssets().list(folder)) {
                    String path = folder + "/" + name;
                    if (path.endsWith(".ogg")) {
                        AssetFileDescriptor afd = app.getAssets().openFd(path);
                        // The start offset identifies the asset once the app hands the player only
                        // a descriptor and offset; two assets at the same offset would overwrite
                        // each other here.
                        assetOffsets.put(afd.getStartOffset(), path);
                        afd.close();
                        // Metadata is keyed by the asset: source, the same name the descriptor
                        // transform below produces, so lookups from either path find it.
                        addMetadata(DataSource.toDataSource("asset:" + path), read(app.getAssets().open(path)));
                    }
                }
            }
        } catch (IOException e) {
            // A missing or unreadable asset folder fails the constructor instead of leaving tests
            // without metadata.
            throw new IllegalStateException(e);
        }
        // A descriptor not at a recorded offset is named fd@offset, which decode cannot open, so
        // such a track gets no length.
        DataSource.setFileDescriptorTransform((fd, offset) ->
            assetOffsets.containsKey(offset) ? "asset:" + assetOffsets.get(offset) : fd + "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer duration = decode(source).get(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // An unknown length falls back to 1 ms so the player still has a positive duration; 50
            // is the preparation delay in ms.
            return new ShadowMediaPlayer.MediaInfo(duration != null ? duration : 1, 50);
        });
        // Binding comes last, after the media hooks are installed, and it creates the service
        // instances.
        bindAll();
    }

    private void bindAll() {
        bindTo(AudioService.class, "com.valmetec.kirtan.audio.action.START");
        bindTo(AudioService.class, "com.valmetec.kirtan.audio.action.PLAY");
        bindTo(AudioCacheService.class, "com.valmetec.kirtan.AudioCache.action.START");
    }

    /**
     * End the app's process: destroy every running service, then deliver what they start on the
     * way out. Later starts and binds get new service instances.
     */
    void kill() {
        // The instances are copied before the map is cleared, so services that onDestroy starts or
        // looks up land in new instances rather than the destroyed ones.
        List<Service> running = new ArrayList<>(services.values());
        services.clear();
        for (Service service : running) {
            service.onDestroy();
        }
        // Delivers the intents the destroyed services started, then rebinds the binders of the
        // instances now in the map.
        run();
        bindAll();
    }

    /**
     * The one running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> cls) {
        // create() runs onCreate once; the cast holds because every value was built from its own
        // key class.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    private void bindTo(final Class<? extends Service> cls, final String action) {
        Intent intent = new Intent(action, null, app, cls);
        // Registers this instance's binder for this exact intent, so bindService with the same
        // action and class gets it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /**
     * Deliver started service intents, run the services' worker threads and the main looper,
     * until the condition holds.
     */
    void runUntil(final BooleanSupplier condition) {
        // Wall-clock deadline of 10 s; each step sleeps 20 ms, so at most about 500 steps run
        // before failing.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("device: condition not reached");
            }
            step();
        }
    }

    /**
     * Deliver and run everything until nothing is left to do for a while.
     */
    void run() {
        int quiet = 0;
        // Five idle steps in a row, about 100 ms of sleeps, count as quiet; any busy step starts
        // the count over.
        while (quiet < 5) {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    /**
     * Let media play for some time on the device's clock.
     */
    void play(final long millis) {
        // The clock moves in whole 100 ms slices, so play(150) advances 200 ms and play(0) does
        // nothing.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            run();
        }
    }

    private boolean step() {
        boolean busy = false;
        // Idling first runs posted main-thread work, which may itself start services for the loop
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName())
                                               .asSubclass(Service.class));
                // Flags 0 and a fresh id on each delivery, as the system would give.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // IntentService queues the intent on its private worker looper; idling that
                    // looper runs onHandleIntent now, on this thread.
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Main-thread work posted by the handled intent runs before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Anything still due on the main looper keeps this step counted as busy.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            busy = true;
        }
        try {
            // The pause gives threads other than the loopers time to post their results.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return busy;
    }

    /**
     * Decode a track at a URL as the device would when the app opens it.
     */
    void decodeUrl(final String url) {
        try {
            // A stream that cannot be opened or read leaves the URL with no metadata.
            addMetadata(DataSource.toDataSource(url, new HashMap<>()), read(new URL(url).openStream()));
        } catch (IOException e) {
            // Nothing there to decode
        }
    }

    private static void addMetadata(final DataSource source, final byte[] data) {
        for (Map.Entry<Integer, String> entry : vorbis(data).entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(source, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Length and comments of the track behind a media player data source.
     */
    private Map<Integer, Integer> decode(final DataSource source) {
        Map<Integer, Integer> result = new HashMap<>();
        try {
            // dataSource is the private string key of the DataSource; its prefix picks how the
            // track is opened.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String name = (String) field.get(source);
            // substring(6) drops the asset: prefix; the http test also covers https; anything else
            // is read as a file path.
            InputStream in = name.startsWith("asset:") ? app.getAssets().open(name.substring(6))
                : name.startsWith("http") ? new URL(name).openStream()
                : new FileInputStream(new File(name));
            // Only the length is kept here; the comments reach the app through the metadata
            // retriever instead.
            String duration = vorbis(read(in)).get(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                result.put(MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.valueOf(duration));
            }
        } catch (IOException | ReflectiveOperationException e) {
            // Not a track this device can decode: no length
        }
        return result;
    }

    static byte[] read(final InputStream in) throws IOException {
        // The stream is always closed, even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Read an Ogg Vorbis stream's comments and its length (from the last page's granule
     * position and the sample rate) as metadata retriever keys.
     */
    static Map<Integer, String> vorbis(final byte[] data) {
        Map<Integer, String> result = new HashMap<>();
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        long granule = 0;
        // Walks Ogg pages while each starts with Og and its 27-byte header fits; the loop ends at
        // trailing bytes or a truncated header.
        for (int pos = 0; pos + 27 <= data.length && data[pos] == 'O' && data[pos + 1] == 'g'; ) {
            // Granule position, little-endian at offset 6; after the loop it is the last page's,
            // which for Vorbis is the total sample count.
            granule = le(data, pos + 6, 8);
            int segments = data[pos + 26] & 0xff;
            // Byte 26 is the segment count and the segment table follows the header, so the body
            // starts after that table.
            int body = pos + 27 + segments;
            for (int i = 0; i < segments; i++) {
                int size = data[pos + 27 + i] & 0xff;
                packet.write(data, body, size);
                body += size;
                // A lacing value under 255 ends a packet; only the first two are kept, the
                // identification and comment headers.
                if (size < 255 && packets.size() < 2) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            pos = body;
        }
        // The first packet must be a Vorbis identification header (type 1), otherwise no keys are
        // returned at all.
        if (packets.size() < 2 || packets.get(0)[0] != 1) {
            return result;
        }
        // Sample rate at offset 12 of that header; for example, granule 441000 at 44100 Hz gives
        // 10000 ms.
        long rate = le(packets.get(0), 12, 4);
        result.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(granule * 1000 / rate));
        byte[] comments = packets.get(1);
        // Skips the packet type and vorbis magic (7 bytes), the vendor length field and the vendor
        // string to reach the comment count.
        int pos = 7 + 4 + (int) le(comments, 7, 4);
        long count = le(comments, pos, 4);
        pos += 4;
        Map<String, Integer> keys = Map.of("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "DATE", MediaMetadataRetriever.METADATA_KEY_YEAR,
            "GENRE", MediaMetadataRetriever.METADATA_KEY_GENRE);
        for (long i = 0; i < count; i++) {
            int length = (int) le(comments, pos, 4);
            String comment = new String(comments, pos + 4, length, StandardCharsets.UTF_8);
            pos += 4 + length;
            int eq = comment.indexOf('=');
            // Names match case-insensitively; a comment with no = or with an empty name is
            // skipped, and a repeated name keeps its last value.
            Integer key = (eq > 0) ? keys.get(comment.substring(0, eq).toUpperCase()) : null;
            if (key != null) {
                result.put(key, comment.substring(eq + 1));
            }
        }
        return result;
    }

    private static long le(final byte[] data, final int pos, final int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            // Builds the value from the highest byte down, so bytes 44 AC 00 00 read as 0xAC44,
            // which is 44100.
            value = (value << 8) | (data[pos + i] & 0xff);
        }
        return value;
    }
}
