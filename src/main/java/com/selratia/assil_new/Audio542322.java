package com.selratia.assil_new;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio542322 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sharedEnabled = true;
	/**
	 * Shared by every instance of this screen; its only use here is deciding in isParentReachable
	 * whether the parent screen can be reached under the "material" style.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls layout.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and restored in onCreate. Several branches compare it with
     * R.string.no_track to decide whether a stopped player should blank the title or leave the
     * no-track message in place.
     */
    private String statusText;

    /**
     * Receives broadcast intents from the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each local broadcast the audio service sends. Every action
         * is dropped unless the service holds the same playlist as this screen, so playback
         * started from another list cannot overwrite this title, seek bar or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore updates if we're not the current player
            if(!isServicePlayingPlaylist())
                return;

            if("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.selratia.assil_new.extra.STATE");
                intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState and NullPointerException when the state extra is absent, so the
                // service must always send a valid state name with STATE_CHANGED.
                switch(AudioService.PlayerState.valueOf(stateString))
                {
                    // A new track is starting: the service's now-playing text becomes the title,
                    // the pause button is shown, the blinking time label is made steady and the
                    // position is reset to zero.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        resetBlinker();

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop and updateServiceUi both replace the seekBar field, so it may be
                        // null here and is looked up again before being reset.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlinker();

                        // Only a real track title is cleared when playback stops; if the no-track
                        // message is showing it stays, so the strip never ends up with an empty
                        // title after a stop that followed an idle state.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Paused:
                        // Paused keeps the last position on screen and starts the blinker, which
                        // makes the current-time label flash until resetBlinker is called by a
                        // later Preparing, Stopped or Playing state.
                        updatePlayButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        // updateServiceUi re-reads duration and position from the service,
                        // installs the seek listener and starts progressUpdater, so the seek bar
                        // only advances once this state has been seen.
                        updateServiceUi();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;

                    default:
                        break;
                }

                // Every state change rebinds all rows so the list reflects the service's new
                // state; this assumes recyclerView was set in onCreate, since it is used without a
                // null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // updateServiceUi sets from audioService.getDuration, so progress and the
                    // formatted current time stay consistent.
                    int seekPosition = intent.getIntExtra("com.selratia.assil_new.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no-track message. Otherwise, while the
                // service is stopped, a real title on screen is replaced by an empty string,
                // matching the Stopped branch above so a late text broadcast cannot bring back the
                // old title.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = Audio542322.this.getString(R.string.no_track);
                }
                else if( (audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) )
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.selratia.assil_new.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.selratia.assil_new.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");

                // An error only replaces the title when the broadcast carries a message; a bare
                // ERROR action leaves the strip unchanged.
                if(null != message)
                    setTrackTitle(message);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Obtained in onCreate; all three receivers below are registered in onStart and unregistered
     * in onStop through this in-process manager, so these broadcasts never leave the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receives broadcast intents from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.selratia.assil_new.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Registered in onStart and released in onStop like the other receivers; both ringtone actions
     * are received but neither changes the screen.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives broadcast intents from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests this screen
         * sends. A loaded or expanded playlist replaces the field playlist, takes repeat and
         * shuffle from preferences, is reconciled with the service by applyPlaylistState and is
         * pushed into the adapter.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before the field is replaced: true when the
                // connected service has no playlist at all or is playing the same playlist as the
                // one being replaced, which is when the service is handed the new instance below.
                boolean needPlaylistRestore = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes come from the preferences file rather than from the loaded data, so
                // the user's last shuffle and repeat choice always wins over whatever the saved
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist updatedPlaylist = Audio542322_PlaylistManager.getCurrentPlaylist();
                if(updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // With shuffle on, the new instance gets shuffle() called on it, the same call
                    // setShuffleMode makes when shuffle is switched on.
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    {
                        playlist.shuffle();
                    }

                    // Must run after the field has been assigned, because applyPlaylistState
                    // compares the service playlist against the field while copying the current
                    // index and state onto the parameter.
                    applyPlaylistState(playlist);

                    updateAdapter();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // The load path saves right away so the modes applied above are written back;
                    // the expand path below skips this because expandPlaylist asks the manager to
                    // save after expanding.
                    savePlaylist();

                    if(audioService != null)
                    {
                        if(needPlaylistRestore)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    updateServiceUi();

                    // Mirrors onServiceConnected: when the reloaded playlist is the one the
                    // service has paused, the time label starts blinking again.
                    if(audioService != null)
                        if(isServicePlayingPlaylist())
                            if(audioService.getState() == AudioService.PlayerState.Paused)
                                if(blinker != null)
                                    blinker.start();
                }
            }
            else if("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no saved playlist could be loaded, the track list
                // is rebuilt from the resource arrays by an EXPAND request.
                expandPlaylist();
            }
            else if("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except for the save, which the manager already
                // performs because expandPlaylist sets SAVE_AFTER_EXPANDING.
                boolean needPlaylistRestore = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist updatedPlaylist = Audio542322_PlaylistManager.getCurrentPlaylist();
                if(updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    {
                        playlist.shuffle();
                    }

                    applyPlaylistState(playlist);

                    updateAdapter();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if(audioService != null)
                    {
                        if(needPlaylistRestore)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                }

                // The spinner is removed whether or not an expanded playlist was available, so a
                // null result cannot leave it running.
                hideRefreshAnimation();
            }
            else if("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion failure changes the screen, by stopping the spinner; saving
                // and loading failures are received but ignored. The status extra must name a
                // PlaylistStatus constant or valueOf throws.
                String statusString = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    switch(PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Makes targetPlaylist the service's playlist after carrying over the service's track
         * position and player state, so a reloaded copy of the list still points at the track
         * being played. When the service is playing some other playlist it returns without
         * touching the service.
         */
        private void applyPlaylistState(Playlist targetPlaylist)
        {
            if((audioService != null) && (targetPlaylist != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist != null)
                {

                    // At both call sites the field has already been set to targetPlaylist, so this
                    // compares the service's playlist with the incoming one; when matches is true
                    // no index search is done and only the player state is copied.
                    if(!servicePlaylist.matches(playlist))
                    {
                        // Bail out if the playing playlist is not the one we're trying to load
                        if(!servicePlaylist.isSamePlaylist(targetPlaylist))
                            return;

                        // Try to find matching track by index since track titles may not be unique
                        int trackIndex = servicePlaylist.getCurrentIndex();

                        // The service's own index is trusted only when the item at that index is
                        // the service's current item. Example: the service reports index 3 but the
                        // item there is not its current item, so the search below runs by item
                        // object and then by URI.
                        if( (trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) )
                        {
                            // Try to find matching track using audio item stored in the audio service
                            AudioItem currentAudioItem = audioService.getCurrentItem();
                            if(currentAudioItem != null)
                            {
                                // Try to find track by object if titles and URLs are unique
                                trackIndex = targetPlaylist.indexOf(currentAudioItem);

                                if(trackIndex == -1)
                                {
                                    // Try to find track by URL
                                    trackIndex = targetPlaylist.indexOfUri(currentAudioItem.uri);
                                }
                            }
                            else
                            {
                                trackIndex = -1;
                            }
                        }

                        // A search that found nothing leaves -1, which isValidIndex rejects, so
                        // the target keeps whatever index it was built with.
                        if(targetPlaylist.isValidIndex(trackIndex))
                            targetPlaylist.setCurrentIndex(trackIndex);
                    }

                    // The state is copied so that savePlaybackPrefs, which stores playlist.playerState,
                    // reflects the service rather than the default of a new instance.
                    targetPlaylist.playerState = audioService.getState();
                }

                // startIndex is reset to 0 every time this class hands the service a playlist,
                // here and in playTrack, onClick and the connection callback.
                audioService.setPlaylist(targetPlaylist);
                audioService.startIndex = 0;
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 until onCreate resolves it with AppUtils.getAppNameId; the value is passed to
     * AppUtils.getAppName when a share message needs the app name.
     */
    private int themeId = -1;

    /**
     * Background pass over the playlist that brings the cache service's entries in line with the
     * settings, the files on disk and the service's playback state. owner must be assigned before
     * execute, because doInBackground dereferences it without a null check.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio542322 owner;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Set whenever any cache entry is changed; onPostExecute only redraws the list when
            // this comes back true.
            boolean refresh = false;

            Playlist ownerPlaylist = owner.playlist;
            if( (ownerPlaylist != null) && (owner.audioCacheService != null) )
            {
                // Both settings are read once, so every track in this pass is judged by the same
                // values even if they change while the loop runs.
                boolean cacheFilesOnExternalStorage = CacheSettings.isCacheEnabled();

                boolean downloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();

                if( (owner.audioService != null) )
                {
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and samePlaylist is false, so the checks below treat no track of this list
                    // as the one being played.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = owner.playlist.size();
                    for(int i= 0; i < playlistSize; i++)
                    {
                        // onStop cancels this task with cancel(true); checking here ends the loop
                        // at the next track instead of finishing the whole list.
                        if(isCancelled())
                            break;

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameItem(currentItem);

                        if(owner.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file exists in the cache directory, as checked by cacheFileExists.
                            if(cacheItem.pinned)
                            {
                                boolean isCacheValid = cacheFilesOnExternalStorage && owner.cacheFileExists(cacheItem.fileName);

                                if(!isCacheValid)
                                {
                                    // Unpin if we don't want to cache on external storage or if the cache file doesn't exist
                                    owner.audioCacheService.setPinned(uri, false);
                                    refresh = true;
                                }
                            }
                            else
                            {
                                // An unpinned DOWNLOADED entry is pinned when its file is valid
                                // and reset to NONE when it is not; either way the list needs a
                                // redraw.
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCacheValid = cacheFilesOnExternalStorage && owner.cacheFileExists(cacheItem.fileName);

                                    if(isCacheValid)
                                        owner.audioCacheService.setPinned(uri, true);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

                                    refresh = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED entry starts downloading if the item
                            // is downloadable and not a live stream. Any other entry marked
                            // PLAYING or STREAMING is set to STOPPED unless it is the service's
                            // current track of this same playlist.
                            if( (downloadQueuedTracks) && (cacheState == CacheItem.CacheState.QUEUED) )
                            {
                                if(audioItem.isDownloadable())
                                {
                                    if(!audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                }
                            }
                            else
                            {
                                boolean isPlaying = (cacheState == CacheItem.CacheState.PLAYING);
                                boolean isStreaming = (cacheState == CacheItem.CacheState.STREAMING);

                                if(isPlaying || isStreaming)
                                {
                                    if(!samePlaylist || !isCurrentItem)
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                        }

                        // Finally the service's real state is written onto the current track:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves the entry as the earlier steps set it.
                        if(samePlaylist)
                        {
                            if(isCurrentItem)
                            {
                                if(owner.audioService.isPlaying())
                                {
                                    if(owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                }
                                else if(owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service only the pin and file validation pass
                    // runs, since no track can be known to be playing.
                    int playlistSize = owner.playlist.size();
                    for(int i= 0; i < playlistSize; i++)
                    {
                        if(isCancelled())
                            break;

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if(owner.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if(cacheItem.pinned)
                            {
                                boolean isCacheValid = cacheFilesOnExternalStorage && owner.cacheFileExists(cacheItem.fileName);

                                if(!isCacheValid)
                                {
                                    // Unpin if we don't want to cache on external storage or if the cache file doesn't exist
                                    owner.audioCacheService.setPinned(uri, false);
                                    refresh = true;
                                }
                            }
                            else
                            {
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCacheValid = cacheFilesOnExternalStorage && owner.cacheFileExists(cacheItem.fileName);

                                    if(isCacheValid)
                                        owner.audioCacheService.setPinned(uri, true);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean refresh)
        {
            if( (!isCancelled()) && (refresh) )
            {
                if(owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is the app's ServiceBinder and the service instance is read from its
            // serviceRef.
            audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
            // serviceBinding is not cleared here; both flags are reset together only in onStop,
            // and onStart checks both before binding again.
            serviceBound = true;
            updateServiceUi();

            if( (audioService != null) && (isServicePlayingPlaylist()) )
                if(audioService.getState() == AudioService.PlayerState.Paused)
                    if(blinker != null)
                        blinker.start();

            // When the service already holds a non-empty copy of this playlist, the screen adopts
            // the service's instance so the list shows its order and current index; when the
            // service has no or an empty playlist, it is given this one. A different non-empty
            // playlist in the service is left alone.
            if( (playlist != null) && (audioService != null) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent takes priority over a pending request to
                // start at track 0; both are cleared so the request plays only once.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are refreshed after connecting because the mode getters can fall back to the
            // service's modes.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio542322_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache service also drops the playback session reference.
            cacheBound = false;
            playbackSession = null;
        }
    };
	
	/**
	 * Inflated anew each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved when the dialog is showing and reapplied by
     * onPrepareDialog after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, filled by showMetadata and carried through
     * the instance state so the dialog can be refilled after the screen is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched for the progress dialog; set before showDialog(3),
     * saved as a parcelable, and cleared when a task finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * True from showMetadata until dialog 2 is dismissed or cancelled; onPrepareDialog leaves the
     * views untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream that returned no metadata. onPrepareDialog checks it through
     * isNewBadUrl so the same stream is not probed twice in a row; it is also kept in the instance
     * state.
     */
    volatile String lastBadUrl;

	/**
	 * True when the resource track list has to be expanded by the playlist manager; it selects the
	 * load, save and expand paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateAdapter or service connection plays track 0 and clears it.
	 */
	private boolean pendingAutoPlay;
    /**
     * Set when the system asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Pending ringtone request kept across the permission dialog, the system permission prompt and
     * the write-settings screen: type 1, 2 or 3 and the track index, with -1 meaning no request.
     */
    private int passedInRingtoneType = -1;
    private int passedInTrackPosition = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * showRefreshAnimation falls back to setting progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * start it; it is also kept in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; true for expandable playlists.
     */
    private boolean refreshPending;

	/**
	 * The playlist shown in the list; replaced by manager broadcasts and by the service's instance
	 * on connection.
	 */
	private Playlist playlist;
	private AudioCacheCallbacks playbackSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default text colours until applyTheme reads them from the toolbar theme or the toolbar
     * swatch.
     */
    private int primaryTextColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;

    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * One Toast is reused by showMessage, its text replaced on each call.
     */
    private Toast toast = null;

    private AudioService audioService;
    /**
     * serviceBound is true while connected; serviceBinding guards against a second bindService
     * call while a bind is in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu and options menu entries exist and whether the
     * matching actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    /**
     * Flipped by each run of the blinker so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created on the main thread with the screen, so everything posted to it runs on the main
     * thread.
     */
    private final Handler uiHandler = new Handler();

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio542322.CacheStatusTask cacheStatusTask;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no autoplay.
     */
    private int autoPlayTrack = -1;

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        // Resource array of class names used by the base activity to locate the parent screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return Audio542322.this.getString(R.string.Audio542322_activity_title);
    }

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// onCreate inflates the control strip and wires its buttons, restores dialog and menu
		// state from the bundle, then either starts a playlist load or builds the playlist at once
		// before applying the theme.
		super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio542322_activity_title);
		
        // The controls live in a ViewStub; with NO_ID the inflated root keeps the id from its own
        // layout, and the stub is hidden if inflation yields nothing.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if(null == inflated)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Inflate controller view
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton loadBtn = (ImageButton)findViewById(R.id.prev);
        if(loadBtn != null)
            loadBtn.setOnClickListener(this);

        ImageButton rewBtn = (ImageButton)findViewById(R.id.next);
        if(rewBtn != null)
            rewBtn.setOnClickListener(this);

		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleBtn != null)
			shuffleBtn.setOnClickListener(this);

        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatBtn != null)
            repeatBtn.setOnClickListener(this);

		// recyclerView is assumed to exist in the layout; many later methods call
		// recyclerView.getAdapter() without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

            if(themeId == -1)
                themeId = AppUtils.getAppNameId(this);

		boolean hasSavedTrackInfo = false;

        // Restores what onSaveInstanceState wrote, key for key; a restored pendingItem means a
        // track info request was under way, which also makes the load below use a zero maximum
        // age.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                hasSavedTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText= savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            passedInRingtoneType = savedInstanceState.getInt("PassedInRingtoneType", -1);
            passedInTrackPosition = savedInstanceState.getInt("PassedInTrackPosition", -1);
        }

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request.
		if( (intent != null) && (savedInstanceState == null) )
		{
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

        // If the manager is still loading or expanding, no second request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        boolean hasPendingWork = Audio542322_PlaylistManager.isLoadingOrExpanding(Audio542322.this);
        if(!hasPendingWork)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542322_track_types, R.array.Audio542322_track_files);
            if(playlistExpandable)
            {
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, passed as the maximum age of a
                // saved playlist; 0 is passed instead while track info is being shown or was being
                // fetched.
                long maxAge = 0;
                if(!showingTrackInfo && !hasSavedTrackInfo)
                    maxAge = 24 * 60 * 60 * 1000;

                refreshPending = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built at once from the parallel resource arrays of
                // files, titles, descriptions and types, with the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio542322/playlist_983673_841869_542322";
                builder = builder.addTracks(this, R.array.Audio542322_track_files, R.array.Audio542322_track_titles, R.array.Audio542322_track_descriptions, R.array.Audio542322_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                updateAdapter();
            }
        }
        else
        {
			// After a rotation these flags already came from the bundle; on a fresh start they are
			// recomputed so the refresh item matches the resources.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio542322_track_types, R.array.Audio542322_track_files);
				refreshPending = playlistExpandable;
			}

            // showRefreshAnimation defers the spinner through progressWhenReady when the menu does
            // not exist yet.
            if(Audio542322_PlaylistManager.isExpanding(this))
                showRefreshAnimation();
        }

		// Make sure volume controls control music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

		// -1 tells applyTheme to read colours from the toolbar theme.
		applyTheme(-1);
	}

    private int lastRotation = -1;

	/**
	 * Sets primary and accent colours, from overrideTextColor or the toolbar theme, and tints
	 * every control in the strip. -1 means no override; as an ARGB int it is opaque white, so
	 * opaque white cannot be passed as an override.
	 */
	private void applyTheme(int overrideTextColor)
	{
		if(overrideTextColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0)
				this.primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
		}
		else
		{
			this.primaryTextColor = overrideTextColor;
		}

		// The accent starts equal to the primary colour and becomes the toolbar theme's secondary
		// text colour when that theme attribute resolves, with the primary colour passed as
		// fallback.
		this.accentTextColor = this.primaryTextColor;
		int id = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if(id != 0)
			this.accentTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), this.primaryTextColor);

        // Play, pause, previous, next and the time labels get the primary colour; shuffle and
        // repeat get the accent, which updateShuffleIcon and updateRepeatIcon replace by mode
        // later.
        ImageView playBtnImage = (ImageView)findViewById(R.id.play);
        if(playBtnImage != null)
            playBtnImage.setColorFilter(primaryTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pauseBtnImage = (ImageView)findViewById(R.id.pause);
        if(pauseBtnImage != null)
            pauseBtnImage.setColorFilter(primaryTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(primaryTextColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setTextColor(primaryTextColor);

        ImageView prevBtnImage = (ImageView)findViewById(R.id.prev);
        if(prevBtnImage != null)
            prevBtnImage.setColorFilter(primaryTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView nextBtnImage = (ImageView)findViewById(R.id.next);
        if(nextBtnImage != null)
            nextBtnImage.setColorFilter(primaryTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
			shuffleImage.setColorFilter(accentTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null)
			repeatImage.setColorFilter(accentTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setTextColor(primaryTextColor);
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,int textColor)
    {
        // A background of -1 leaves the controls' background unchanged, but the text colour is
        // always applied, where -1 again means theme colours.
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyTheme(textColor);
    }

    private static String getEventName()
	{
		// "Audio" lowercased gives "audio", so the result is "audio_event".
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

    @Override
    protected void onStart()
    {
        // onStart binds the service once per start cycle and registers the receivers before
        // refreshing the strip.
        super.onStart();

        this.playbackSource = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            // Attempt to connect to service
            serviceBinding = true;
            // The START action carries player type 0; BIND_AUTO_CREATE creates the service if it
            // is not already running.
            Intent bindIntent = new Intent("com.selratia.assil_new.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so each start registers each receiver exactly once.
        if(audioServiceReceiver == null)
        {
            // Bind to receive broadcast events
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.assil_new.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.selratia.assil_new.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.selratia.assil_new.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.selratia.assil_new.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, broadcastFilter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.selratia.assil_new.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, broadcastFilter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // Refreshes from whatever service reference is held; before the first connection the strip
        // shows the idle state, and onServiceConnected refreshes it again.
        updateServiceUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED status a load accepting data up to one day old.
        if(playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio542322_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Each pause stores the visible list position and the playlist's player state and current
        // index.
        savePlaybackPrefs();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

	@Override
	protected void onStop()
	{
		super.onStop();

        // Save the playlist if changed
		if(playlistExpandable)
		{
			if(!Audio542322_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

        if(cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding when only a bind is pending is covered too; clearing both flags lets the next
        // onStart bind again.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updateServiceUi look them up afresh; with
        // titleView null, updateServiceUi also rewrites the title from the service.
        this.titleView = null;
        this.seekBar = null;

        hideRefreshAnimation();
	}

    @Override
    protected void onDestroy()
    {
        // The running metadata task is cancelled and the service reference dropped before the base
        // class tears the screen down.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configChanging = true; // Early notification to minimize delay
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Keys must match the reads in onCreate exactly; the scroll position is read from the
        // dialog view only while track info is showing.
        if(pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo)
        {
            // Save scroll position so we can restore it when dialog is shown
            if(trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PassedInRingtoneType", passedInRingtoneType);
        savedInstanceState.putInt("PassedInTrackPosition", passedInTrackPosition);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Starts an expansion of the resource track list by the playlist manager and shows the
	 * spinner; the answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent actionIntent = new Intent("com.selratia.assil_new.Audio542322.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542322_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio542322/playlist_983673_841869_542322";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.ownerClassName = getClass().getName();

		// The manager's current playlist is set to an empty playlist carrying the path, modes and
		// owner class before the EXPAND request is sent.
		Audio542322_PlaylistManager.setCurrentPlaylist(builder.build());

		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542322_track_files);
		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542322_track_titles);
		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542322_track_descriptions);
		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542322_track_types);
		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542322_playlist.json");
		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(actionIntent);

		showRefreshAnimation();
	}

    /**
     * Installs or updates the adapter, scrolls to the row saved as listIndex by savePlaybackPrefs
     * (0 when nothing is saved), then consumes any pending autoplay request.
     */
    private void updateAdapter()
    {
		if(recyclerView == null)
			return;

        if(recyclerView.getAdapter() == null)
		{
			// The screen is passed as context, item click listener and context menu listener.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542322);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int scrollPosition = prefs.getInt("listIndex", 0);

            if(this.layoutManager != null)
                this.layoutManager.scrollToPosition(scrollPosition);
		}

        if(playlist != null)
        {
            if(audioService != null)
            {
                // The autoplay request is carried out only when the service is stopped, or paused
                // on another playlist. Example: the service is paused on this same playlist, so
                // the request is dropped rather than restarting playback; the flags are cleared
                // either way.
                if(autoPlayTrack >= 0)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

					boolean playFromStart = false;
					if(audioService.isStopped())
						playFromStart = true;
					else if(audioService.isPaused() && !samePlaylist)
						playFromStart = true;

					if(playFromStart)
						playTrack(autoPlayTrack);
					
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

					boolean playFromStart = false;
					if(audioService.isStopped())
						playFromStart = true;
					else if(audioService.isPaused() && !samePlaylist)
						playFromStart = true;

					if(playFromStart)
						playTrack(0);
					
                    pendingAutoPlay = false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indices are ignored; the existing note gives -1 while a new playlist loads as
        // the case.
        if(trackIndex < 0)  // Could be -1 if loading a new playlist
        {
            return;
        }

        playTrack(trackIndex);
		Audio542322.getEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * Moves the shown playlist to trackIndex, then, if the adapter has an item there and the
     * service is known, hands the service this playlist and sends a play intent with the index.
     * Without a service reference only the current index changes.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex); // Update current track according to user selection

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem= null;
        if(adapter != null)
            audioItem= adapter.getItem(trackIndex);

        if(audioItem != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing titleView makes updateServiceUi replace the title with the service's
                // now-playing text.
                this.titleView = null;

                // If not bound, the same play intent is used to bind, so the connection callback
                // refreshes the strip; otherwise it is refreshed now.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateServiceUi();
                }
            }
        }
    }

	private SharedPreferences getPlayerPreferences()
	{
		// A named preferences file, mode 0 being private, separate from getPreferences used for
		// the list position.
		return getSharedPreferences("com.selratia.assil_new.AudioActivity", 0);
	}

	/**
	 * Applies a repeat mode to the service and the shown playlist, updates the icon, stores the
	 * mode name and shows the optional message; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null)
        {
            if(toastMessage.length() > 0)
                showMessage(toastMessage);
        }
	}

	/**
	 * Applies a shuffle mode to the shown playlist and to whatever playlist the service holds,
	 * updates the icon, stores the mode name and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle(); // Expire so playlist will be reordered next time
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null)
        {
            // Even if this isn't the same playlist, change the mode so that the
            // next time this playlist is loaded, it will reflect the correct shuffle mode
            servicePlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A service playlist whose order already equals the shown one is not shuffled
                // again here.
                boolean sameAsDisplayedPlaylist = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if(sameAsDisplayedPlaylist)
                {
                    // Only expire if these are different playlist instances with the same playlist data
                    // (a new instance indicates that the playlist manager was updated)
                }
                else
                    servicePlaylist.shuffle();
            }
        }

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

        if(toastMessage != null)
        {
            if(toastMessage.length() > 0)
                showMessage(toastMessage);
        }
	}

	/**
	 * Returns the stored repeat mode, OFF by default. Enum valueOf returns a constant or throws,
	 * never null, so the fallback chain below runs only when prefs is null; a stored name that is
	 * no RepeatMode constant throws.
	 */
	private Playlist.RepeatMode getRepeatModeSetting()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if(repeatMode == null)
		{
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Returns the stored shuffle mode, SEQUENTIAL by default; the same valueOf rule as
	 * getRepeatModeSetting applies.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if(shuffleMode == null)
		{
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

		return shuffleMode;
	}

    private void savePlaybackPrefs()
    {
        // Save current playlist index so it can be restored if the activity is restarted
        if(this.layoutManager != null)
        {
            // -1 means no row is fully visible, stored as 0 so updateAdapter scrolls to the top.
            int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstVisibleItemIndex == -1)
                firstVisibleItemIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if(playlist != null)
                    {
                        // playlist.playerState must be non-null since its name() is stored;
                        // applyPlaylistState copies it from the service.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as a toolbar action with its own icon; otherwise it is
        // removed.
        if(shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for a pending refresh, and a spinner asked for earlier
        // starts now.
        if(refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                showRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu= menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu!= null)
		{
			// The submenu entry matching the stored mode is checked; any shuffle mode other than
			// SEQUENTIAL checks the on entry.
			int id = R.id.shuffle_mode_on;

			Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					id = R.id.shuffle_mode_off;
					break;

				case SHUFFLE:
				default:
					id = R.id.shuffle_mode_on;
					break;
			}

			SubMenu subMenu= shuffleMenu.getSubMenu();
            if(subMenu != null)
            {
				MenuItem modeMenuItem = subMenu.findItem(id);
				if(modeMenuItem != null)
					modeMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenu= menu.findItem(R.id.repeat_mode);
		if(repeatMenu!= null)
		{
			int id = R.id.repeat_mode_off;

			Playlist.RepeatMode repeatMode = getRepeatModeSetting();
			switch(repeatMode)
			{
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
			}

			SubMenu subMenu= repeatMenu.getSubMenu();
            if(subMenu != null)
            {
				MenuItem modeMenuItem = subMenu.findItem(id);
				if(modeMenuItem != null)
					modeMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// An item left unhandled falls through to the base class; the shuffle cases apply their
		// mode and still let the base class see the item.
		boolean handled = true;

		switch(menuItem.getItemId())
		{
			case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they are passed to the base class.
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
				break;

			case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
				break;

			case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

            case R.id.refresh:
                // The list position is saved before expanding so updateAdapter can restore it when
                // the expanded playlist arrives.
                savePlaybackPrefs();
			    expandPlaylist();
			    Audio542322.getEventName();
			    getActivityTitleForAnalytics();
                handled = true;
                break;

			case R.id.goto_current_track:
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

			case R.id.share:
                // The share text prefers the service's now-playing text plus the item's URI for
                // web URLs, then the shown playlist's current item via getTrackDescription, then
                // the app name. Example: now-playing "Song A" for an item that is not a web URL
                // gives R.string.listening_to formatted with "Song A".
                String message = "";

                if( (this.audioService != null) && (this.audioService.hasTrack()) )
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if(nowPlayingText != null)
                    {
                        if( (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))) )
                            message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null)
                    {
                        if(audioItem.isWebUrl())
                        {
                            if(message.length() > 0)
                                message += " ";

                            message += audioItem.uri;
                        }
                    }
                }
                else if( (this.playlist != null) && (this.playlist.getCurrentIndex() != -1) )
                {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    message = getTrackDescription(audioItem);
                }

                if(message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                handled = false;
                break;
		}

		return (handled) || (super.onOptionsItemSelected(menuItem));
	}

    /**
     * True only when both the service and the playlist are known and the service holds the same
     * playlist, whatever its play state; it gates most UI updates driven by the service.
     */
    private boolean isServicePlayingPlaylist()
    {
        boolean isSame = false;

        if( (audioService != null) && (playlist != null) )
            if(playlist.isSamePlaylist(audioService.getPlaylist()))
                isSame = true;

        return isSame;
    }

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		// Create context menu for selected item
		if(playlist == null)
			return;

        // Fix menu item IDs in onContextItemSelected when adding/removing items!
        if(playlist.isValidIndex(trackIndex))
        {
            // Group ids carry the action: 6 track info, 1 ringtone (only on devices with a phone),
            // 2 notification sound, 3 alarm sound, 4 share; the item id is the track index.
            AudioItem audioItem = playlist.getItem(trackIndex);

            if(audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled)
            {
                if(hasPhoneService())
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if(alarmEnabled)
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if(shareEnabled)
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the track index and the group id carries the action.
        // onCreateItemContextMenu adds them that way, so the two methods must stay in step.
        int trackIndex = item.getItemId();
        if(trackIndex == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            // The three sound actions first need write-settings access, which requestWriteSettings
            // asks for through a dialog; setRingtoneWithPermission then checks storage permission.
            // Codes 1, 2 and 3 double as permission request codes.
            case 1:
                // Set ringtone
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, trackIndex);
                    }
                }

                break;

            case 2:
                // Set notification sound
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case 3:
                // Set alarm sound
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            case 4:
                // Share
                if(shareEnabled)
                {
                    Intent shareIntent = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            String message = getTrackDescription(audioItem);
                            if(message.length() == 0)
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(Audio542322.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio542322.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Track info: the item is stored and the progress dialog shown; onPrepareDialog(3)
            // then starts the metadata task.
            case 6:
                // Show track info
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and then play: a PLAY intent for this track is wrapped in a PendingIntent
            // handed to the cache service's download, together with a PendingIntent that reloads
            // the saved playlist. Each gets its own request code from RequestCodes.next, since
            // PendingIntents that differ only in extras would otherwise match.
            case 11:
                // Download file and play it when done
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( (audioItem != null) && (audioItem.isDownloadable()) )
                    {
                        if(!audioItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();

                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.selratia.assil_new.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                            if(playlistCopy != null)
                                playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID", playlistCopy.id);
                            playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX", Audio542322_PlaylistManager.getActionPrefix());
                            if(title != null)
                            {
                                if(!title.isEmpty())
                                    playIntent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                            }

                            Intent playlistBroadcastIntent = Audio542322_PlaylistManager.createLoadIntent(this, "Audio542322_playlist.json");
                            PendingIntent refreshPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistBroadcastIntent, 0);

                            playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT", refreshPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingIntent != null)
                            {
                                // Without a connected cache service the same request goes out as a
                                // DOWNLOAD intent with autoplay set.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent queueIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(queueIntent);
                                }

								Audio542322.getEventName();
								getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(Audio542322.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                // Download file
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( (audioItem != null) && (audioItem.isDownloadable()) )
                    {
                        if(!audioItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent queueIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling a download needs the connected cache service; otherwise nothing happens.
            case 13:
                if( (playlist != null) && (audioCacheService != null) )
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
                // Play file
				playTrack(trackIndex);
				Audio542322.getEventName();
				getActivityTitleForAnalytics();
                break;

			case 15:
				playTrack(trackIndex);
				Audio542322.getEventName();
				getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the track is the current one of the playlist the
            // service holds; other tracks are ignored.
            case 16:
                // Pause
                {
                    boolean wasPlaying = false;

                    if( (audioService != null) && (playlist != null) )
                    {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if(playlist.isCurrentIndex(trackIndex))
                                wasPlaying = true;
                        }

                        if(wasPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                }
                break;

            case 17:
                // Stop
                {
                    boolean wasPlaying = false;

                    if( (audioService != null) && (playlist != null) )
                    {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if(playlist.isCurrentIndex(trackIndex))
                                wasPlaying = true;
                        }

                        if(wasPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                }
                break;

            // For the current track the service seeks to 0 and the stored progress is reset; for
            // any other track only the stored progress is reset, and only when the cache service
            // is connected. The list is redrawn whenever a reset happened.
            case 18:
                // Reset position
                {
                    boolean resetPosition = false;

                    if( (audioService != null) && (playlist != null) )
                    {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if(playlist.isCurrentIndex(trackIndex))
                                resetPosition = true;
                        }

                        if(resetPosition)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        else
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                resetPosition = true;
                            }
                        }

                        if(resetPosition)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Cache deletion goes to the connected service or, failing that, is sent as a DELETE
            // intent.
            case 19:
                // Delete cache
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.selratia.assil_new.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void setRingtoneWithPermission(int requestCode, int trackPosition)
	{
		// The request is stored first so the rationale dialog, onRequestPermissionsResult and
		// onActivityResult can finish it later.
		passedInRingtoneType = requestCode;
		passedInTrackPosition = trackPosition;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without storage permission, a rationale dialog is shown when Android asks for one,
		// otherwise the permission is requested directly with requestCode 1, 2 or 3 so the result
		// maps back to the sound type.
		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
                // Show an explanation to the user; the permission is requested again from the dialog
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio542322.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, passedInRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								passedInRingtoneType = -1;
								passedInTrackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						passedInRingtoneType = -1;
						passedInTrackPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission already granted: the code becomes the RingtoneManager type and the
			// request is cleared; any other code does nothing.
			switch(requestCode)
			{
				case 1:
					setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
			}

			passedInRingtoneType = -1;
			passedInTrackPosition = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				// Only the first result counts; an empty array, as when the request is
				// interrupted, is treated as a denial. The stored request is cleared after any
				// result.
				if( (grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setRingtone(passedInTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if( (grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setRingtone(passedInTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if( (grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setRingtone(passedInTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		passedInRingtoneType = -1;
		passedInTrackPosition = -1;
	}

	/**
	 * Stores the request and asks to open the system write-settings screen for this package with
	 * request code 50; the answer arrives in onActivityResult.
	 */
	private void requestWriteSettings(int requestCode, int trackPosition)
	{
		passedInRingtoneType = requestCode;
		passedInTrackPosition = trackPosition;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Ask for WRITE_SETTINGS permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selratia.assil_new"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						passedInRingtoneType = -1;
						passedInTrackPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				passedInRingtoneType = -1;
				passedInTrackPosition = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		boolean hasPermission = true;

		// Write-settings access is a runtime check only from Android 6.0; older versions are
		// always allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(this);

		return hasPermission;
	}

    /**
     * Fills the track info fields and shows dialog 2. The work is posted to uiHandler, so it runs
     * on the main thread whichever thread the task listener calls from.
     */
    void showMetadata(final AudioItem audioItem, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if(uiHandler == null)
            return;

        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Remove progress dialog
                removeDialog(3);

                // Null metadata and metadata identical to TrackMetadata.empty() both take the else
                // branch with just the item title.
                if( (metadata != null) && (metadata != TrackMetadata.empty()) )
                {
                    String lineSeparator= System.getProperty("line.separator");

                    // Display the results
                    if(metadata.getSongTitle().length() > 0)
                        Audio542322.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    else
                        Audio542322.this.trackInfoTitle = audioItem.title;

                    int statusId = R.string.metadata_status_offline;
                    // Any non-zero streamStatus counts as online; the other lines format the
                    // listener counts and bitrate into their resource strings.
                    if(metadata.streamStatus != 0)
                        statusId = R.string.metadata_status_online;
                    trackInfoShoutcast = getString(statusId)
                            + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else
                {
                    Audio542322.this.trackInfoTitle = audioItem.title;
                    Audio542322.this.trackInfoShoutcast = "";
                }

                Audio542322.this.trackInfoArtist = "";
                Audio542322.this.trackInfoAlbum = "";
                Audio542322.this.trackInfoYear = "";
                Audio542322.this.trackInfoDescription= audioItem.description;

                Audio542322.this.trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                // A stream without metadata is remembered only if it differs from the last one
                // recorded.
                if( ((metadata == null) || (metadata == TrackMetadata.empty())) && isNewBadUrl(audioItem.uri) )
                    lastBadUrl = audioItem.uri;
            }
        });
    }

    /**
     * Null is never a new bad URL. Example: lastBadUrl holds X, so X gives false and any other
     * non-null URL gives true.
     */
    private boolean isNewBadUrl(String newUrl)
    {
        boolean result;
        if(newUrl != null)
            result = !newUrl.equals(lastBadUrl);
        else
            result= false;
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds managed dialogs: 2 is the track info view, 3 is the indeterminate progress shown
        // while metadata loads.
        Dialog dialog = null;
        switch(id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(Audio542322.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
                break;

            case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running task and clears the pending item;
				// with no task it just closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
					@Override
					public void onCancel(DialogInterface dialog)
					{
                        // If the task is running, cancel it
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
					}
				});
				break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

		return dialog;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
        // Runs before every showing of a managed dialog, including after recreation: 2 fills the
        // views from the fields, 3 starts fetching metadata for pendingItem.
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if( (!showingTrackInfo) || (trackInfoView == null) )
                return;

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleView != null)
            {
                if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleView.setText(trackInfoTitle);
                else
                    titleView.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section hides its heading, line and text when its value is empty;
            // showMetadata always blanks artist, album and year, so they show only when restored
            // from the bundle.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if(artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                if(artistLine != null) artistLine.setVisibility(View.GONE);
                if(artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if(albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                if(albumLine != null) albumLine.setVisibility(View.GONE);
                if(albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if(yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                if(yearLine != null) yearLine.setVisibility(View.GONE);
                if(yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading!= null) shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(shoutcastHeading!= null) shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                    {
                        // The scroll is posted so it runs after the dialog's views have been laid
                        // out with the new text.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if(descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
        else if(id == 3)
        {
            final AudioItem audioItem = pendingItem;
            if(audioItem != null)
            {
                // A live stream already known to give no metadata skips the network and shows the
                // plain dialog.
                if(audioItem.type.isLiveStream())
                {
                    final AudioItem item = audioItem;
                    if(!isNewBadUrl(audioItem.uri))
                    {
                        showMetadata(audioItem, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = audioItem;
                    // A stream that can not be read arrives as TrackMetadata.empty().
                    MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            pendingTask = null;
                            pendingItem = null;
                            showMetadata(item, metadata);
                        }
                    };
                    // Kept in pendingTask so cancelling the progress dialog or destroying the
                    // screen can stop it.
                    MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                    pendingTask = metadataTask;
                    metadataTask.execute(audioItem.uri);
                }
                else
                {
                    final AudioItem item = audioItem;
                    pendingItem = audioItem;
                    // Assets are read through a file descriptor from the APK's assets; other items
                    // are passed by URI to FileMetadataTask.
                    boolean isAssetFile = audioItem.isAsset();
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata result)
                        {
                            // A file that can not be read arrives as TrackMetadata.empty().
                            if (result == TrackMetadata.empty())
                            {
                                onLoadFail();
                                return;
                            }
                            pendingTask = null;
                            pendingItem = null;
                            showMetadata(item, result);
                        }

                        void onLoadFail()
                        {
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Remove progress dialog
                                        removeDialog(3);

                                        String message = getString(R.string.unable_to_get_track_info, item.title, item.uri);
                                        Toast toast = Toast.makeText(Audio542322.this, message, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                        }
                    };
                    if(isAssetFile)
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.pendingTask = assetTask;
                        try
                        {
                            String trackUrl = audioItem.uri;
                            // The playlist folder prefixes the asset name. Example: folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the
                            // uri alone.
                            String assetPath = (playlist != null) ? playlist.folder : null;
                            if(assetPath != null && !"".equals(assetPath))
                            {
                                assetPath += "/" + trackUrl;
                            }
                            else
                                assetPath = trackUrl;
                            // openFd throws IOException when the asset cannot be opened, which
                            // takes the failure path below.
                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetPath);
                            assetTask.execute(assetFileDescriptor);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null)
                                this.uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Remove progress dialog
                                        Audio542322.this.removeDialog(3);

                                        String message = getString(R.string.unable_to_get_track_info, item.title, item.uri);
                                        Toast toast = Toast.makeText(Audio542322.this, message, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        this.pendingTask = fileTask;
                        fileTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to probe, so the progress dialog is
                // removed and an error shown.
                if(uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Remove progress dialog
                            removeDialog(3);

                            // Unable to probe stream
                            Toast toast = Toast.makeText(Audio542322.this, R.string.error_bad_track, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 marks the return from the write-settings screen; the stored ringtone
		// request continues only if access is now granted, otherwise it is cleared.
		if(requestCode == 50) // Returned from the write settings screen
		{
			if(canWriteSettings())
			{
				if( (passedInRingtoneType != -1) && (passedInTrackPosition != -1) )
					setRingtoneWithPermission(passedInRingtoneType, passedInTrackPosition);
			}
			else
			{
				passedInRingtoneType = -1;
				passedInTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService()
    {
        // A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager is
        // treated as having it.
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null)
        {
            int phoneType = tm.getPhoneType();

            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }

        return hasTelephony;
    }

	/**
	 * Checks mounted external storage, a playlist and a valid track before starting
	 * SetRingtoneService with the item, folder and type. Live streams are refused, and without
	 * telephony only the ringtone type is refused.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				AudioItem audioItem = null;

				if(playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);

				if(audioItem != null)
				{
                    if(audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        if(!hasPhoneService())
                        {
                            if(ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                                String format = getString(R.string.unable_to_set_ringtone_on_wifi);

                                Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
				else
				{
					Toast.makeText(Audio542322.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio542322.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else // Storage not available or read only
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String ringtoneTypeLabel = null;

		switch(ringtoneType)
        {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeLabel = Audio542322.this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeLabel = Audio542322.this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeLabel = Audio542322.this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeLabel;
	}

    /**
     * Builds the share text: title plus artist, album and year in parentheses, then the URI for
     * web URLs. Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". The
     * result always passes through R.string.listening_to, even when the message is empty.
     */
    private String getTrackDescription(AudioItem audioItem)
	{
		String message = "";

		if(audioItem != null)
        {
            if( (audioItem.title != null) && (audioItem.title.length()> 0) )
			{
                String trackTitle = audioItem.title;

                String trackArtist= audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean hasArtist = (trackArtist !=  null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum !=  null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear !=  null) && (trackYear.length() > 0);

                if( (hasArtist) || (hasAlbum) || (hasYear) )
                {
                    message = trackTitle + " (";

                    if(hasArtist)
                    {
                        message += trackArtist;

                        if(hasAlbum)
                            message += ", " + trackAlbum;

                        if(hasYear)
                            message += ", " + trackYear;
                    }
                    else if(hasAlbum)
                    {
                        message += trackAlbum;

                        if(hasYear)
                            message += ", " + trackYear;
                    }
                    else if(hasYear)
                    {
                        message += trackYear;
                    }
                    message += ")";
                }
                else
                {
                    message = trackTitle;
                }

                if(audioItem.isWebUrl())
                {
                    if(message.length() > 0)
                        message += " ";

                    message += audioItem.uri;
                }
            }
            else if( (audioItem.uri != null) && (audioItem.uri.length()> 0) )
                message = audioItem.uri;
        }

        message = getString(R.string.listening_to, message);

        return message;
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            // Play sends the shown playlist's current index to the service with player type 0;
            // pause and stop only forward the service's action.
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

					Audio542322.getEventName();
					getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if(id == R.id.prev)
            {
                // Previous and next go to the service when it holds this playlist; otherwise they
                // only move the shown playlist's index and redraw.
                if(isServicePlayingPlaylist())
                {
                    Intent skipPrevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(skipPrevIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isServicePlayingPlaylist())
                {
                    Intent skipNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipNextIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if(shuffleModeSetting == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for
                // each step.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Puts a ProgressBar in the refresh item when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it.
     */
    private void showRefreshAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            this.progressWhenReady = false;
        }
        else
        {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshAnimation()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. With no service or another playlist playing, the strip
     * is reset to idle; otherwise duration, position and title come from the service and progress
     * polling starts while playing.
     */
    private void updateServiceUi()
    {
        // Track position and service state are synced by the audio service
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if( (audioService == null) || (!isServicePlayingPlaylist()) )
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            this.seekBar.setEnabled(true);

            if(audioService.hasTrack())
            {
                this.seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was dropped or shows nothing or the
                // no-track message, so a message set by a broadcast survives.
                if( (this.titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))) )
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                // A position of -1 means unknown and shows 0:00.
                if(position != -1)
                {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                if(total != -1)
                    setTotalTime(TimeFormatter.format(total));
                else
                    setTotalTime("0:00");

                if(audioService.isPlaying())
                {
                    // Start progress update
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                this.seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each call; only user drags seek, and
            // only when the service holds this playlist.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if(fromUser)
                    {
                        if(audioService != null)
                        {
                            if(isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service every 1000 ms while playing and stops rescheduling once playback stops or
     * the seek bar has been dropped by onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService == null)
                return;

            if(seekBar == null)
                return;

            int position = audioService.getPosition();
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

	/**
	 * Asks the manager to load the saved playlist file, accepting it only up to maxAgeMillis old;
	 * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent actionIntent = new Intent("com.selratia.assil_new.Audio542322.PlaylistManager.action.LOAD", null, this, Audio542322_PlaylistManager.class);
		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542322_playlist.json");
		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(actionIntent);
	}

	private void savePlaylist()
	{
		Intent actionIntent = new Intent("com.selratia.assil_new.Audio542322.PlaylistManager.action.SAVE", null, this, Audio542322_PlaylistManager.class);
		actionIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542322_playlist.json");

		// The manager saves its current playlist, so this screen's playlist is published to it
		// before the SAVE request.
		Audio542322_PlaylistManager.setCurrentPlaylist(playlist);

		startService(actionIntent);
	}

    private void updatePlayButtons(boolean playerIsPlaying)
    {
        // Pause shows only when the service is playing this playlist; in every other case play
        // shows, so exactly one of the two is visible when both exist.
        boolean servicePlayingThisPlaylist = false;
        if(playerIsPlaying)
            if(isServicePlayingPlaylist())
                servicePlayingThisPlaylist = true;

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(servicePlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(servicePlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Sequential and unknown modes use the plain shuffle icon in the accent colour; SHUFFLE keeps
	 * the icon and switches to the primary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleBtn == null)
			return; // No such control in this view
		switch(shuffleMode)
		{
			case SEQUENTIAL:
				shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleBtn.setColorFilter(accentTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleBtn.setColorFilter(primaryTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleBtn.setColorFilter(accentTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * OFF uses the accent colour; ALL_TRACKS and ONE_TRACK use the primary colour, ONE_TRACK with
	 * the repeat-one icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage= (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage== null)
			return; // No such control in this view
		switch(repeatMode)
        {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(accentTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(primaryTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(primaryTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(accentTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

    private void showMessage(String message)
    {
        // Null and empty messages are ignored.
        if(message == null)
            return;
        if(message.length() == 0)
            return;

        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String timeString)
    {
        if(totalTimeView == null)
            totalTimeView= (TextView)findViewById(R.id.time_total);
        if(totalTimeView!= null)
            totalTimeView.setText(timeString);
    }

    private void setCurrentTime(String timeString)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * statusText is updated even when no title view exists, so the text survives into the instance
     * state.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText= trackTitle;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(trackTitle);
    }

    // Checks whether a cached file exists in the audio cache
    private boolean cacheFileExists(String fileName)
    {
        // True only when the cache service is connected, the name is non-empty and the file exists
        // at the path the cache service gives for it.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Each run flips the current-time label between visible and invisible; BlinkController decides
     * when it runs.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
	{
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops the blink and forces the label visible so it cannot stay hidden mid-blink; nothing
     * happens until the label has been looked up.
     */
    private void resetBlinker()
    {
        if(blinker != null)
        {
            if(currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

	@Override
	protected void onUserLeaveHint()
	{
	}
}
