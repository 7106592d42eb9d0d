/*
 * Drives AudioCacheService under Robolectric against StubHost's files: setUp starts the stub host
 * and one service on the cache file Audio542317_cache.dat, commands go straight to onStartCommand,
 * and await polls the recorded local broadcasts, calling device.run on each pass, until the one
 * named turns up. The tests cover download, autoplay, refusal, cancel, delete, save, load, merge
 * and which cache file a finished download is written to. tearDown destroys every service started
 * and shuts the device down.
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the service's action, broadcast and extra names; a test appends the last word,
     * e.g. ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.selratia.assil_new.AudioCache.action.";
    private static final String BROADCAST = "com.selratia.assil_new.AudioCache.broadcast.";
    private static final String EXTRA = "com.selratia.assil_new.extra.";
    private static final String CHIME = StubHost.BASE + "/files/chime.wav";

    private final Application context = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Device device;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        StubHost.start();
        device = new Device();
        broadcasts = new Broadcasts(context, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED",
                BROADCAST + "ERROR");
        // Clears the static map for each cache file name used here, so no map left by an earlier
        // test is reused.
        for (String file : new String[] {"Audio542317_cache.dat", "Audio542318_cache.dat", "audio_cache.dat"}) {
            AudioCacheService.putCacheMap(file, null);
        }
        cache = start(AudioCacheService.class);
        cache.selectCacheFile("Audio542317_cache.dat");
        // Lets the load started by selectCacheFile finish, then drops its broadcasts so a test's
        // first await sees only its own.
        device.run();
        broadcasts.actions();
        broadcasts.received.clear();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        device.shutDown();
    }

    private <T extends Service> T start(Class<T> service) {
        // Every controller is kept so tearDown can destroy it;
        // savesAndLoadsTheCacheAndMergesAnother removes the first one to destroy it early.
        ServiceController<T> controller = Robolectric.buildService(service).create();
        services.add(controller);
        return controller.get();
    }

    /** Waits until the cache service has sent the broadcast, and returns it. */
    private Intent await(String what) throws InterruptedException {
        // Polls every 20 ms for up to 10 s.
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            device.run();
            for (int i = 0; i < broadcasts.received.size(); i++) {
                if (broadcasts.received.get(i).getAction().equals(BROADCAST + what)) {
                    // Drops the broadcasts before the match and returns the match, keeping later
                    // ones for the next await: with DOWNLOADING, DOWNLOADED, SAVED received,
                    // await("DOWNLOADED") returns the second and leaves SAVED.
                    broadcasts.received.subList(0, i).clear();
                    return broadcasts.received.remove(0);
                }
            }
        }
        fail("no " + what + " in " + broadcasts.actions());
        return null;
    }

    private void command(String action, String uri) {
        cache.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
    }

    private String download(String uri) throws InterruptedException {
        command("DOWNLOAD", uri);
        return await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadsAFileOnceAndAutoplaysIt() throws InterruptedException {
        PendingIntent play = PendingIntent.getService(context, 0,
                new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class), 0);
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", CHIME)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The whole chime.wav, 8044 bytes, is on disk.
        assertEquals(8044, new File(path).length());
        assertTrue(cache.getCacheItem(CHIME).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(CHIME).state);
        // AUTOPLAY makes the service fire AUTOPLAY_INTENT, which then shows up among device.ran.
        assertTrue(device.ran.stream().anyMatch(intent -> AudioService.ACTION_PLAY.equals(intent.getAction())));
        await("SAVED");

        // A second download of the same uri is answered from the cache with the same path.
        command("DOWNLOAD", CHIME);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull("nothing keeps the service in the foreground", shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void refusesWhatIsNotAudioAndWhatIsNotThere() throws InterruptedException {
        command("DOWNLOAD", StubHost.BASE + "/files/status.html");
        // ERROR's FILE extra carries the reason: the content type for the html page, the 404
        // status for the missing file.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        command("DOWNLOAD", StubHost.BASE + "/files/nothing.wav");
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(StubHost.BASE + "/files/nothing.wav").state);
    }

    @Test
    public void cancelsARunningDownload() throws InterruptedException {
        // Cancelling after DOWNLOADING must leave state CANCELLED and no partial file at the cache
        // path.
        String radio = StubHost.BASE + "/stream";
        command("DOWNLOAD", radio);
        await("DOWNLOADING");
        cache.cancelDownload(radio);
        for (long deadline = System.currentTimeMillis() + 10000;
             cache.getCacheItem(radio).state != CacheItem.CacheState.CANCELLED; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < deadline);
            device.run();
        }
        assertFalse(new File(cache.getFilePath(radio)).exists());
    }

    @Test
    public void deletesACachedFileOrSaysWhyNot() throws InterruptedException {
        String path = download(CHIME);
        command("DELETE", CHIME);
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(CHIME).pinned);
        cache.setPinned(CHIME, true);
        // Deleting a file already gone still counts as done and unpins the item.
        assertTrue("a file already gone", cache.deleteCache(CHIME));
        assertFalse(cache.getCacheItem(CHIME).pinned);

        // A folder that holds a file can not be removed by File.delete, so DELETE fails with the
        // unable_to_delete_file message naming it.
        File undeletable = new File(context.getCacheDir(), "folder");
        new File(undeletable, "inside").mkdirs();
        cache.cacheMap.setFilePath(CHIME, undeletable.getPath());
        command("DELETE", CHIME);
        assertEquals(context.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savesAndLoadsTheCacheAndMergesAnother() throws Exception {
        download(CHIME);
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        await("SAVED");

        // Destroys the first service and clears the held map, so the new one must read the saved
        // file to know CHIME.
        services.remove(0).destroy();
        AudioCacheService.putCacheMap("Audio542317_cache.dat", null);
        cache = start(AudioCacheService.class);
        cache.selectCacheFile("Audio542317_cache.dat");
        await("LOADED");
        assertTrue(cache.hasFile(CHIME));

        cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.dat"), 0, 1);
        assertEquals("a cache file that is not there", "", await("ERROR").getStringExtra(EXTRA + "FILE"));

        // A second cache file holding only bell.wav as QUEUED is merged in: both entries are then
        // known and the merged file is deleted.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setState(StubHost.BASE + "/files/bell.wav", CacheItem.CacheState.QUEUED);
        shared.save(context, "audio_cache.dat");
        cache.loadAndMerge("audio_cache.dat");
        await("LOADED");
        assertTrue(cache.hasItem(StubHost.BASE + "/files/bell.wav"));
        assertTrue(cache.hasFile(CHIME));
        assertFalse("the merged file is deleted", context.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void recordsADownloadForTheCacheFileItWasMadeFor() throws Exception {
        command("DOWNLOAD", CHIME);
        // The cache file is switched while CHIME downloads; the finished download is still written
        // to the map of the first file.
        cache.selectCacheFile("Audio542318_cache.dat");
        await("DOWNLOADED");
        AudioCacheMap first = AudioCacheMap.load(context, "Audio542317_cache.dat", null);
        assertTrue(first.getCacheItem(CHIME).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(CHIME));
    }
}
