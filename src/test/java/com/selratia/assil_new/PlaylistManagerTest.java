package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = Audio542317_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.selratia.assil_new.PlaylistManager.extra.";
    private static final String FILE = "Audio542317_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws IOException {
        StubHost.start();
        broadcasts = new Broadcasts(context, PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio542317/playlist_983673_841869_542317";
        Audio542317_PlaylistManager.setCurrentPlaylist(builder.addTracks(context, R.array.Audio542317_track_files,
                R.array.Audio542317_track_titles, R.array.Audio542317_track_descriptions,
                R.array.Audio542317_track_types).build());
    }

    private static Intent intent(String action) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private static void run(Intent... intents) {
        for (Intent intent : intents) {
            Robolectric.buildIntentService(Audio542317_PlaylistManager.class, intent).create().handleIntent();
        }
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio542317_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio542317_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio542317_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio542317_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus status() {
        return Audio542317_PlaylistManager.getStatus(context);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        run(expand());
        assertEquals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"),
                broadcasts.actions());
        Playlist expanded = Audio542317_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals(StubHost.BASE + "/files/chime.wav", expanded.getUri(3));
        assertEquals("Bell", expanded.getItem(4).title);
        assertEquals("Audio542317/playlist_983673_841869_542317", expanded.id);

        Audio542317_PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.last().getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(Audio542317_PlaylistManager.getCurrentPlaylist().matches(expanded));
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws InterruptedException {
        run(intent("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.last().getAction());
        assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        run(expand());
        Thread.sleep(5);
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledManagerEndsItsJobsAsCancelled() {
        IntentServiceController<Audio542317_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio542317_PlaylistManager.class, intent("LOAD")).create();
        manager.get().onStartCommand(intent("CANCEL"), 0, 1);
        manager.handleIntent();
        assertEquals(Collections.singletonList(PREFIX + "broadcast.ERROR"), broadcasts.actions());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void anExpansionThatFailsOrHasNoListIsAnError() {
        Audio542317_PlaylistManager.setCurrentPlaylist(null);
        run(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.last().getAction());

        run(intent("SAVE"));
        assertEquals("nothing to save", PlaylistStatus.ERROR_SAVING, status());
    }
}
