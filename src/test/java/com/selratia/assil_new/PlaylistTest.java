/*
 * Unit checks of Playlist and its nested helpers without any service: how next and previous move
 * under each repeat mode, how shuffling reorders playback, how M3U text is parsed, how a failed or
 * cancelled expansion ends, and how PlaylistFile reports a missing, corrupt or cancelled file. The
 * helper builds plain lists of FILE items so the navigation tests depend only on index arithmetic.
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list with id "list" whose item i has uri "track" + i and title "Track " + i, e.g.
     * size 3 gives track0 to track2.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("track" + i, "Track " + i, "", AudioItem.Type.FILE));
        }
        return new Playlist("list", items);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Trace from index 2 of 3: a completed track at the end reports no next, a manual next
        // wraps to 0, and previous from 0 wraps back to 2.
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        assertFalse("a finished list ends", list.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("the listener's next starts over", 0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK repeats only on completion; a manual next still moves on, here from 2 to 0.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());

        // ALL_TRACKS wraps a completed last track, 2 to 0, instead of ending.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrder() {
        Playlist list = playlist(8);
        Playlist sequential = playlist(8);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Two lists of eight identical items: after shuffling the contents must still match while
        // the order must differ.
        list.shuffle();
        assertTrue(list.matches(sequential));
        assertFalse(list.hasSameOrder(sequential));
        Set<Integer> played = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        // The loop records each index next moves to until next reports the end; eight distinct
        // indices mean every track played once, and the recorded order must not be 0 to 7.
        while (list.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(list.getCurrentIndex());
            order.add(list.getCurrentIndex());
        }
        assertEquals(8, played.size());
        assertNotEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7), order);

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Setting the mode back to SEQUENTIAL is expected to restore the list's own order without
        // another call.
        assertTrue("back to the list's own order", list.hasSameOrder(sequential));
    }

    @Test
    public void m3uListsItsTracksWithTheirTitles() {
        // Trace: the header is skipped, EXTINF gives the next URI the title "First Song", the
        // blank line and "# a comment" are skipped, and b.mp3 has no EXTINF so its title is
        // expected to be the last path segment.
        List<AudioItem> tracks = Playlist.PlaylistExpander.parseM3u(
                "#EXTM3U\r\n#EXTINF:12,First Song\r\nhttp://host/a.mp3\r\n\r\n# a comment\r\nhttp://host/dir/b.mp3\r\n");
        assertEquals(2, tracks.size());
        assertEquals("http://host/a.mp3", tracks.get(0).uri);
        assertEquals("First Song", tracks.get(0).title);
        assertEquals("b.mp3", tracks.get(1).title);
    }

    @Test
    public void anEntryThatCanNotBeFetchedFailsTheExpansion() throws IOException {
        StubHost.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "name");
        // The entry points at a file StubHost does not serve, so fetching it fails.
        expander.addTracks(new String[] {StubHost.BASE + "/files/missing.m3u"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"playlist"});
        // A failed fetch makes build return null without counting as a cancellation.
        assertNull(expander.build());
        assertFalse(expander.isCancelled());

        // Cancelling after build has finished must not mark the expander cancelled.
        expander.cancel();
        assertFalse("a finished expansion is not cancelled", expander.isCancelled());
    }

    @Test
    public void aPlaylistFileThatIsMissingOrCorruptDoesNotLoad() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            // A file never written must throw FileNotFoundException and leave the file marked
            // failed.
            file.load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(file.hasFailed());
        }

        try (FileOutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            // An unterminated JSON array, which must fail with an IOException other than
            // FileNotFoundException.
            out.write("{\"tracks\": [".getBytes());
        }
        file = new Playlist.PlaylistFile();
        try {
            file.load(context, "corrupt.json");
            fail();
        } catch (FileNotFoundException wrong) {
            fail();
        } catch (IOException expected) {
            assertTrue(file.hasFailed());
            // A failed file yields no playlist.
            assertNull(file.toPlaylist(context));
        }

        file = new Playlist.PlaylistFile();
        // A file already marked CANCELLED is expected to load the corrupt file without throwing
        // and keep its state.
        file.state = Playlist.PlaylistFile.FileState.CANCELLED;
        file.load(context, "corrupt.json");
        assertTrue("a cancelled file stays cancelled", file.isCancelled());
    }
}
