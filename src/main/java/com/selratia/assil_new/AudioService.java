/*
 * Plays the tracks of a Playlist through at most one MediaPlayer at a time. It is driven two ways:
 * by start intents handled in onStartCommand, and by bound screens calling its public methods.
 * Each step of a play moves through Stopped, Preparing, Playing and Paused; every change is copied
 * into the playlist's playerState and sent as a local broadcast. A PLAY naming a list the service
 * does not hold stores that list's id and index and fires the list's load PendingIntent. The
 * static onPlaylistLoaded, which reaches the running service through the static instance field,
 * then finishes that PLAY.
 */
package com.selratia.assil_new;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, bound by the screens and started with their actions. It tells
 * them what it does through local broadcasts, and advances at a track's end as the playlist's
 * repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast by name in EXTRA_STATE; Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.selratia.assil_new.audio.action.";
    private static final String BROADCAST = "com.selratia.assil_new.broadcast.";
    private static final String EXTRA = "com.selratia.assil_new.extra.";

    public static final String ACTION_START = ACTION + "START";
    public static final String ACTION_PLAY = ACTION + "PLAY";
    public static final String ACTION_PAUSE = ACTION + "PAUSE";
    public static final String ACTION_STOP = ACTION + "STOP";
    public static final String ACTION_PREV = ACTION + "PREV";
    public static final String ACTION_NEXT = ACTION + "NEXT";

    public static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    public static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA + "STATE";
    public static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    /** The running service, for the managers' static hooks. */
    private static AudioService instance;

    /** The track a PLAY without TRACK_INDEX starts with. */
    public int startIndex;

    /**
     * Only gates a deferred PLAY in onPlaylistLoaded; a PLAY for a list already held always plays.
     */
    private boolean autoPlay = true;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;
    /** A PLAY for a playlist the service does not hold waits here until its manager loads it. */
    private String awaitedPlaylistId;
    /**
     * The deferred PLAY's index, -1 when none was given, which play() then resolves as it does for
     * a direct PLAY.
     */
    private int awaitedIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points at this service, so a newer instance created meanwhile
        // keeps its hook.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and falls through to START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // -1 means no index: play() then resumes a paused track or picks the current or start
            // track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Defers only when both the id and the load intent are given and the held list
            // differs. For example, holding list "a", a PLAY for "b" waits, while a PLAY for "a"
            // plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later load of that id does not
                    // start playback; no error is broadcast.
                    awaitedPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // The new current index is played only when the playlist reports it moved; otherwise
            // PREV does nothing.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** A manager loaded a list: a PLAY that waits for it plays now, when the service may start by itself. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // Only the awaited id matches, and clearing it first means a second load of the same list
        // does not play again. setPlaylist runs before play so play() sees the new list.
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
            service.awaitedPlaylistId = null;
            service.setPlaylist(loaded);
            if (service.autoPlay) {
                service.play(service.awaitedIndex);
            }
        }
    }

    /**
     * A manager expanded a list: the old list's track indices no longer hold, so a stopped service
     * lets go of it, and the screen hands over the expanded list.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        if (service != null && service.state == PlayerState.Stopped && expanded != null
                && expanded.isSamePlaylist(service.playlist)) {
            service.playlist = null;
        }
    }

    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A negative index on a paused player resumes that same player without preparing again.
        if (index < 0) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            // No current track falls back to startIndex: with current index -1 and startIndex 3,
            // track 3 plays.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Set before preparing, so getCurrentItem, PREV, NEXT and onCompletion work from this
        // track.
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is built, keeping a single MediaPlayer.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder "songs" and uri
                // "a.mp3" give "songs/a.mp3"; a null or empty folder uses the uri as it is.
                String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // try-with-resources closes it here.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback later on the listener's thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(e.getMessage());
            return;
        }
        nowPlayingText = item.title;
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // Screens get TRACK_CHANGED, then NOW_PLAYING_TEXT_CHANGED, then STATE_CHANGED in this
        // order.
        setState(PlayerState.Preparing);
    }

    private void pause() {
        // A PAUSE during Preparing or while stopped is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Ends the started service; while screens stay bound, Android keeps it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides, from its repeat and shuffle modes, whether there is a next track;
        // when there is none, stop() also ends the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private void setState(PlayerState next) {
        state = next;
        if (playlist != null) {
            playlist.playerState = next;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, next.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastError(String message) {
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    public void seekTo(int position) {
        // Seeks are ignored while preparing or stopped, and then no POSITION_CHANGED goes out.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a list; a different list stops what plays. */
    public void setPlaylist(Playlist playlist) {
        // Only a different list stops playback; the same list (by isSamePlaylist) keeps playing,
        // and either way the new list takes the current state.
        if (this.playlist != null && !this.playlist.isSamePlaylist(playlist) && state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Whether a PLAY waiting for its list starts once the list's manager has loaded it. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, -1 when no track is loaded. */
    public int getPosition() {
        // The player is null or not ready outside Playing and Paused, so no position is read then.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when unknown (a live stream, or no track). */
    public int getDuration() {
        int duration = hasTrack() ? player.getDuration() : -1;
        // MediaPlayer gives -1 when no length is available, as for streams; this line also turns 0
        // or any other non-positive value into -1.
        return duration > 0 ? duration : -1;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A live stream counts only while something is loaded or playing, not once stopped.
        return item != null && item.type.isLiveStream() && state != PlayerState.Stopped;
    }

    public boolean hasTrack() {
        // Preparing does not count: the player exists but is not ready to report position or
        // length.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Modes live on the playlist; with no list, setting is ignored and the getters report OFF
        // and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * These getters let bound screens build start intents for onStartCommand without the
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
