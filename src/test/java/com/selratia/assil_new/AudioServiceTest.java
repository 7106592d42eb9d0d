/*
 * Exercises AudioService under Robolectric: setUp gives every track a one-second length, builds a
 * playlist from the Audio542317 track arrays and hands it to the service, and Broadcasts records
 * the service's local broadcasts. send delivers a command with a track index straight to
 * onStartCommand and then runs the main looper, so posted work and broadcasts have happened before
 * the next assertion. The tests cover play, pause, seek, next, previous and stop, end-of-track
 * moves under each repeat mode, a PLAY that must wait for a list to be loaded, and errors.
 */
package com.selratia.assil_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService service;
    private Playlist playlist;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // What the device's decoder would report: every track lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        broadcasts = new Broadcasts(service, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_ERROR);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service);
        builder.path = "test/playlist";
        playlist = builder.addTracks(service, R.array.Audio542317_track_files, R.array.Audio542317_track_titles,
                R.array.Audio542317_track_descriptions, R.array.Audio542317_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSeeksMovesAndStops() {
        // Index 1 is the Chime track; index 0 is the asset track Tone.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getNowPlayingText());
        // Playing a track broadcasts the track change and its text first, then two state changes,
        // the last of which says Playing.
        assertEquals(Arrays.asList(AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_STATE_CHANGED), broadcasts.actions());
        assertEquals("Playing", broadcasts.last().getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(1000, service.getDuration());

        // -1 names no track, as the next PLAY shows by resuming the paused one.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        service.seekTo(500);
        assertEquals(500, broadcasts.last().getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        assertEquals(500, service.getPosition());
        send(service.getPlayAction(), -1);
        assertTrue("PLAY without a track resumes", service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        // Track 2 is a stream in this list.
        assertTrue(service.isStreaming());
        send(service.getPrevAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", broadcasts.last().getStringExtra(AudioService.EXTRA_STATE));
    }

    @Test
    public void playsAnAssetTrack() {
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Tone", service.getNowPlayingText());
    }

    @Test
    public void advancesAtATracksEndAsRepeatSays() {
        send(service.getPlayAction(), 0);
        // 1100 ms runs the main looper past the one-second track's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("the next track follows", 1, playlist.getCurrentIndex());

        // ONE_TRACK replays index 1 at its end instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 3 is the list's last track: with repeat OFF playback stops there, with ALL_TRACKS
        // it wraps to index 0.
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("the list ends after its last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayForAListItDoesNotHoldWaitsForItsManagerToLoadIt() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service);
        builder.path = "Audio542317/saved";
        // Saves the same tracks under the id Audio542317/saved to Audio542317_playlist.json, the
        // file the load intent names.
        new Playlist.PlaylistFile(builder.addTracks(service, R.array.Audio542317_track_files,
                R.array.Audio542317_track_titles, R.array.Audio542317_track_descriptions,
                R.array.Audio542317_track_types).build()).save(service, "Audio542317_playlist.json");
        Intent load = Audio542317_PlaylistManager.createLoadIntent(service, "Audio542317_playlist.json");
        // The service holds test/playlist, not the requested id, so it sends the load
        // PendingIntent and plays nothing yet.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio542317/saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 0, load, 0)), 0, 1);
        assertTrue("nothing plays before the list is there", service.isStopped());

        Intent sent = shadowOf(service.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Runs the manager's IntentService on the sent intent; once the main looper idles the
        // service has the loaded list and plays index 1 from it.
        Robolectric.buildIntentService(Audio542317_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio542317/saved", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getNowPlayingText());
    }

    @Test
    public void reportsWhatItCanNotPlay() {
        // Index 9 lies outside the list, so the error broadcast says the selected item could not
        // be got.
        send(service.getPlayAction(), 9);
        assertEquals(service.getString(R.string.error_could_not_get_selected_item),
                broadcasts.last().getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // With no playlist, PLAY reports error_no_playlist and leaves no current item.
        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        assertEquals(service.getString(R.string.error_no_playlist),
                broadcasts.last().getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertNull(service.getCurrentItem());
    }
}
