/*
 * Runs the asset, file and live-stream metadata tasks and checks the TrackMetadata each one
 * delivers. Asset and file tags are registered beforehand in Robolectric's shadow
 * MediaMetadataRetriever, keyed by data source. Stream status comes from the local StubHost, and
 * error cases use a short-lived HttpServer. Deliveries build up in results, and run() returns the
 * newest one.
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<TrackMetadata> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            results.add(metadata);
        }
    };
    /**
     * Only the latest server is held here, so a test that starts a second one must stop the first
     * itself; tearDown stops the one that remains.
     */
    private HttpServer otherHost;

    @After
    public void tearDown() {
        if (otherHost != null) {
            otherHost.stop(0);
        }
    }

    @SafeVarargs
    private final <P> TrackMetadata run(TrackInfoTask<P> task, P... params) throws Exception {
        // get() waits for the background work to finish. Idling the main looper then runs the
        // delivery to the listener; without that step, results would still be empty.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes at least one delivery has arrived; if there were none, this throws
        // IndexOutOfBoundsException.
        return results.get(results.size() - 1);
    }

    /** What the device's decoder would read off the media at that source. */
    private static void tags(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void anAssetAndAFileGiveTheirTags() throws Exception {
        // Turns a file descriptor and offset into "asset@" plus the offset, so the key the task's
        // descriptor maps to equals the key the tags are registered under just below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone.wav");
        tags(DataSource.toDataSource("asset@" + asset.getStartOffset()), "Tone", "Oscillator", "Tests", "2026");
        TrackMetadata tone = run(new AssetMetadataTask(listener), asset);
        assertEquals("Tone", tone.title);
        assertEquals("Oscillator", tone.artist);
        assertEquals("Tests", tone.album);
        assertEquals("2026", tone.year);

        String chime = StubHost.BASE + "/files/chime.wav";
        tags(DataSource.toDataSource(chime), "Chime", "Bells", "Web", "2025");
        assertEquals("Bells", run(new FileMetadataTask(listener), chime).artist);

        // Makes the retriever throw for this path. The task must then deliver the shared empty
        // instance, and assertSame checks that it is that very object.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/nowhere.mp3"), new IllegalArgumentException());
        assertSame("a file that can not be read", TrackMetadata.empty(), run(new FileMetadataTask(listener), "/nowhere.mp3"));
    }

    @Test
    public void aLiveStreamGivesItsStatus() throws Exception {
        StubHost.start();
        URL stream = new URL(StubHost.BASE + "/stream");
        // The stream stays open during the assertions so that the host counts exactly one
        // listener. Reading 64 bytes makes sure the host has counted this connection before the
        // status page is read.
        try (InputStream listening = stream.openStream()) {
            listening.read(new byte[64]);
            TrackMetadata status = run(new MetadataLoadTask(listener), stream.toString());
            assertEquals(1, status.currentListeners);
            assertEquals(1, status.streamStatus);
            assertEquals(1, status.uniqueListeners);
            assertEquals(64, status.bitrate);
            assertEquals(32, status.maxListeners);
            // The host publishes the name of the track it is streaming at that moment, without its
            // .wav ending.
            assertEquals("bell", status.getSongTitle());
        }
    }

    private String otherHost(String page) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        otherHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        otherHost.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        otherHost.start();
        // The host serves only /7.html; the returned /live path itself gets no handler here.
        return "http://127.0.0.1:" + otherHost.getAddress().getPort() + "/live";
    }

    private int errorOf(String stream) throws Exception {
        // A one-element array, because the anonymous callback can't assign to a local variable.
        final int[] code = {0};
        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.Callback() {
            @Override
            public void onLoaded(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String uri, int errorCode) {
                errors.add(uri);
                code[0] = errorCode;
            }
        });
        assertSame(TrackMetadata.empty(), run(task, stream));
        // The callback must report the stream URL exactly as it was passed in.
        assertEquals(stream, errors.get(errors.size() - 1));
        return code[0];
    }

    @Test
    public void aStreamWithoutAStatusPageGivesItsErrorCode() throws Exception {
        // Nothing listens on loopback port 1, which gives -2. A page without the comma line gives
        // -1. A page with seven fields and words where numbers belong gives -3.
        assertEquals(-2, errorOf("http://127.0.0.1:1/live"));
        assertEquals(-1, errorOf(otherHost("<html><body>It works!</body></html>")));
        // Stopped here because the next otherHost() call overwrites the field, and tearDown would
        // only stop the newer server.
        otherHost.stop(0);
        assertEquals(-3, errorOf(otherHost("<html><body>one,two,three,four,five,six,song</body></html>")));
    }
}
