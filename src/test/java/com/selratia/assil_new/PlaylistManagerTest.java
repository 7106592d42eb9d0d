/*
 * Drives each screen's PlaylistManager, an IntentService found by reflection, through the intents
 * its screen sends: EXPAND, SAVE, LOAD and CANCEL. The constructor resolves the class, its static
 * action prefix and its playlist file name from the parameter. setUp then installs a current
 * playlist built from the Audio542317 arrays through the manager's own static setter. Each test
 * runs intents on a freshly created service and checks the broadcasts collected for the five
 * prefixed actions, the static current playlist and the status the manager reports. Because
 * current playlist and status are static, setUp must replace the playlist before every test.
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Every screen's PlaylistManager, driven by its intents as its screen drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // The bounds are inclusive, so eleven managers run; n = 17 gives
        // "com.selratia.assil_new.Audio542317_PlaylistManager".
        for (int n = 17; n <= 27; n++) {
            managers.add(new Object[] {"com.selratia.assil_new.Audio5423" + n + "_PlaylistManager"});
        }
        return managers;
    }

    /**
     * Every extra key is this prefix plus a name, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.selratia.assil_new.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String file;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(String manager) throws Exception {
        // Class.forName throws if no such class exists, and asSubclass throws if it is not an
        // IntentService, so a bad parameter fails in the constructor.
        this.manager = Class.forName(manager).asSubclass(IntentService.class);
        // getActionPrefix is invoked with a null receiver, so it must be static; every action and
        // broadcast name below is built on its result.
        this.prefix = (String) this.manager.getMethod("getActionPrefix").invoke(null);
        // The file name follows from the class name, e.g. Audio542317_PlaylistManager becomes
        // Audio542317_playlist.json, the same name ScreenJobsTest looks for after a refresh.
        this.file = this.manager.getSimpleName().replace("_PlaylistManager", "_playlist.json");
    }

    /**
     * Finds a declared method of exactly one parameter of the given type; setAccessible lets
     * private members be called, and the null receiver only works for static methods.
     */
    private Object call(String name, Class<?> type, Object value) throws Exception {
        Method method = manager.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, value);
    }

    /** The list as a screen hands it over before EXPAND: built from 542317's arrays, which hold an M3U entry. */
    @Before
    public void setUp() throws Exception {
        StubHost.start();
        // The collector is given the five broadcast names built on this manager's prefix; the
        // tests read them back through actions() and last().
        broadcasts = new Broadcasts(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // This path becomes the playlist id, which the first test expects to survive expansion as
        // "test/playlist".
        builder.path = "test/playlist";
        setCurrentPlaylist(builder.addTracks(context, R.array.Audio542317_track_files, R.array.Audio542317_track_titles,
                R.array.Audio542317_track_descriptions, R.array.Audio542317_track_types).build());
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", Playlist.class, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        Method method = manager.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    /**
     * The status getter is found by signature, not by name: a declared method returning
     * PlaylistStatus that takes one ContextWrapper; none found fails the test.
     */
    private PlaylistStatus status() throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getReturnType() == PlaylistStatus.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                method.setAccessible(true);
                // The Application context is a ContextWrapper, so it fits the parameter type the
                // search matched.
                return (PlaylistStatus) method.invoke(null, context);
            }
        }
        throw new AssertionError("no status");
    }

    private Intent intent(String action) {
        // For action "LOAD" this yields prefix + "action.LOAD" with the derived file name, so
        // every job works on this screen's file.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    private void run(Intent intent) {
        // Each call builds and creates a new service instance and runs the job synchronously on
        // the test thread, so its broadcasts and status are visible on return.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private Intent expand() {
        // The four resource ids name the arrays the playlist is expanded from, and
        // SAVE_AFTER_EXPANDING makes the same job write the file.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio542317_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio542317_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio542317_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio542317_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        run(expand());
        // One job is expected to send exactly two broadcasts, expansion first and then saving.
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
                broadcasts.actions());
        Playlist expanded = getCurrentPlaylist();
        // After expansion the list is expected to hold five items, with entry 3 served from
        // StubHost.BASE.
        assertEquals(5, expanded.size());
        assertEquals(StubHost.BASE + "/files/chime.wav", expanded.getUri(3));
        assertEquals("Bell", expanded.getItem(4).title);
        assertEquals("test/playlist", expanded.id);

        // Clearing the static playlist forces the LOAD result to come from the saved file rather
        // than from memory.
        setCurrentPlaylist(null);
        run(intent("LOAD"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.last().getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        // matches compares the loaded list with the expanded one taken before clearing.
        assertTrue(getCurrentPlaylist().matches(expanded));
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws InterruptedException {
        run(intent("LOAD"));
        // Nothing has been saved yet in this test, so LOAD reports NOT_LOADED with status
        // "NOT_FOUND".
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.last().getAction());
        assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        run(expand());
        // Sleeping 5 ms makes the saved file at least 5 ms old, so a 1 ms maximum age must report
        // "STALE".
        Thread.sleep(5);
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledManagerEndsItsJobsAsCancelled() throws Exception {
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, intent("LOAD")).create();
        // CANCEL arrives through onStartCommand before the queued LOAD is handled, so the LOAD job
        // must end with a single ERROR broadcast.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals(Collections.singletonList(prefix + "broadcast.ERROR"), broadcasts.actions());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // onHandleIntent is looked up on IntentService but dispatches to the manager's override,
        // running a second job on the same cancelled instance without creating a new one.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), expand());
        assertEquals("one error for each job", Arrays.asList(prefix + "broadcast.ERROR", prefix + "broadcast.ERROR"),
                broadcasts.actions());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void anExpansionWithoutAListOrASaveWithNothingIsAnError() throws Exception {
        // With no current list, expanding has nothing to work on and must report ERROR_EXPANDING;
        // the failed job leaves nothing for SAVE either.
        setCurrentPlaylist(null);
        run(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(prefix + "broadcast.ERROR", broadcasts.last().getAction());

        run(intent("SAVE"));
        assertEquals("nothing to save", PlaylistStatus.ERROR_SAVING, status());
    }
}
