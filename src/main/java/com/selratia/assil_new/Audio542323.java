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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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

import java.io.IOException;

public class Audio542323 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean enabled = true;

    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Up navigation is offered only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classArray = getResources().getStringArray(R.array.activity_000_classes);
        return classArray;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the stored shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selratia.assil_new.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist playlist;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private int indicatorColor = -536870913;

    private String statusText;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * "Audio" lowercased gives the key "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    int listenerId = -1;
    int trackInfoScrollY;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the controls and list, restores dialog and title state, and either loads the
     * playlist, builds it, or waits for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542323_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without null checks here and in several
        // handlers.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);
        if (listenerId == -1) {
            listenerId = AppUtils.getAppNameId(this);
        }

        // Also true when a tag load was still running when state was saved.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. It is consumed in setupAdapter or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart = false;

        // When the manager is not running, an expandable list is loaded from its saved file and
        // arrives through PlaylistManagerReceiver. A fixed list is built from resource arrays
        // right away.
        if (!Audio542323_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542323_track_types,
                    R.array.Audio542323_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, 24 × 60 × 60 × 1000 = 86400000 ms. 0 is used instead while the track
                // info dialog is being restored.
                long maxAge = !showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The same id literal as in expandPlaylist; keep the two equal.
                String shuffleTag = "Audio542323/playlist_983673_841869_542323";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = shuffleTag;
                builder = builder.addTracks(this, R.array.Audio542323_track_files, R.array.Audio542323_track_titles,
                        R.array.Audio542323_track_descriptions, R.array.Audio542323_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                Class<?> clazz = getClass();
                String activityName = clazz.getName();
                builder.ownerClassName = activityName;
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // With the manager running, the list arrives by broadcast. Only a fresh start
            // recomputes the flags; a restore keeps them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542323_track_types,
                        R.array.Audio542323_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still running.
            if (Audio542323_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    private int accentColor = -536870913;

    private int swatchColor;

    /**
     * -1 derives the accent from the toolbar theme's foreground; any other value is used as given.
     * Opaque white is also -1 as an int, so it cannot be passed as a color. Inactive shuffle and
     * repeat icons get indicatorColor, which is a dimmed accent when a toolbar theme exists. With
     * no theme, the accent keeps its previous value.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = swatchColor;
        }

        indicatorColor = this.accentColor;

        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.accentColor);
        }

        ImageView playview = (ImageView) findViewById(R.id.play);
        if (playview != null) {
            playview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseview = (ImageView) findViewById(R.id.pause);
        if (pauseview != null) {
            pauseview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleview = (TextView) findViewById(R.id.track_title);
        if (titleview != null) {
            titleview.setTextColor(this.accentColor);
        }

        TextView timeview = (TextView) findViewById(R.id.time_current);
        if (timeview != null) {
            timeview.setTextColor(this.accentColor);
        }

        ImageView prevview = (ImageView) findViewById(R.id.prev);
        if (prevview != null) {
            prevview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextview = (ImageView) findViewById(R.id.next);
        if (nextview != null) {
            nextview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleview != null) {
            shuffleview.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatview = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatview != null) {
            repeatview.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalview = (TextView) findViewById(R.id.time_total);
        if (totalview != null) {
            totalview.setTextColor(this.accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none, so the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        boolean hasSwatchColor;
        hasSwatchColor = swatchColor != -1;
        if (hasSwatchColor) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection serviceConnection = makeServiceConnection();

    volatile String lastBadHtml;

    AudioItem pendingItem;
    TrackInfoTask metadataTask;

    private View trackInfoView;
    private final Handler uiHandler = new Handler();

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    boolean showingTrackInfo;

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Pause shows only while playing this playlist, and exactly one of the two buttons is visible.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean showPause;
        if(playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queueing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * OFF uses the dimmed indicatorColor; active modes use the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private boolean blinkVisible = false;

    // Toggles the current time label while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time once a second and reschedules itself only while the service
     * plays. A position of -1 shows 0:00, and SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio542323.this.audioService != null) {
                if (Audio542323.this.seekBar != null) {
                    int ms = Audio542323.this.audioService.getPosition();
                    if (ms != -1) {
                        Audio542323.this.seekBar.setProgress(ms);
                        Audio542323.this.setCurrentTime(formatTime(ms));
                    } else {
                        Audio542323.this.seekBar.setProgress(ms);
                        Audio542323.this.setCurrentTime("0:00");
                    }

                    if (Audio542323.this.audioService.isPlaying()) {
                        Audio542323.this.seekBar.postDelayed(Audio542323.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoAlbum;
    private boolean playlistExpandable;
    boolean pendingAutoStart;
    private boolean retainingInstance;

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
     * radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Makes index current and asks AudioService to play it. Acts only when the adapter has an item
     * at that index and a service reference exists. When not bound, it binds with the same play
     * intent and leaves the UI update to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                serviceBinding = true;
                // serviceBinding keeps onStart from binding a second time before the connection
                // callback arrives.
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private int displayRotation = -1;
    /**
     * Creates the list adapter on first use and afterwards only swaps the playlist. It then
     * restores the scroll row saved by savePlaylistState and handles a pending auto start. Does
     * nothing without the recycler.
     */
    private void setupAdapter() {
        if(this.playlistRecycler == null) {

        } else {
            if(this.playlistRecycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542323);
                this.playlistRecycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistRecycler.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if(pref != null) {
                // listIndex is the first fully visible row saved on pause; 0 when nothing was
                // saved.
                int firstVisibleItem = pref.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            // Auto start needs both a playlist and a bound service; otherwise the pending values
            // stay for onServiceConnected.
            if(this.playlist != null && this.audioService != null) {
                boolean isPlaying = false;
                int autoTrack = 0;
                if(this.autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    isPlaying = this.audioService.isStopped();
                    // && binds tighter than ||. Playback starts when the service is stopped,
                    // whatever list it holds, or when it is paused on another playlist. The local
                    // isPlaying holds the isStopped() result.
                    if(isPlaying || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // The requested track is consumed whether or not playback started, so it is
                    // tried only once.
                    this.autoPlayTrack = -1;
                } else {
                    // Without an explicit track, only a pending auto start plays anything, and it
                    // always starts from track 0.
                    if(!this.pendingAutoStart) {
                        return;
                    }

                    boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    isPlaying = this.audioService.isStopped();
                    if(isPlaying || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                        this.playTrack(autoTrack);
                    }
                }

                // Reached only after one of the two branches above ran; the early return skips it.
                this.pendingAutoStart = false;
            }

        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Below API 23 the write-settings grant does not exist and is treated as given.
	 */
	private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The refresh item exists only for expandable lists. A spinner requested before the menu was
     * built starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        MenuItem shareItem;
        if (this.showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the sub menu items that match the stored shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleSubMenu.findItem(mode);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu repeatSubMenu = shuffleItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                shuffleItem = repeatSubMenu.findItem(repeatId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave processed false, so super also receives them. Repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll row before the list is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                String shareText = "";
                String title;
                // Share prefers the service's now-playing text, skipping the no-track placeholder,
                // and adds the uri for web tracks. Without a loaded track it describes the list's
                // current item. With nothing at all, it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, listenerId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.stop:
                Intent stopIntent;
                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int listID) {
        if (listID < 0) {
            return;
        }
        playTrack(listID);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the list position;
     * onContextItemSelected decodes both. The ringtone entry needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listID) {
        if (playlist != null && playlist.isValidIndex(listID)) {
            AudioItem audioItem = playlist.getItem(listID);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, listID, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, listID, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, listID, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, listID, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, listID, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups: 1 to 3 sound types, 4 share, 6 track info, 11 download and play, 12 download, 13
     * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete the cached copy.
     * Other groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        int listID = item.getItemId();
        if (listID != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings grant comes first, then the storage permission.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, listID);
                        } else {
                            requestWriteSettings(1, listID);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, listID);
                        } else {
                            requestWriteSettings(2, listID);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, listID);
                        } else {
                            requestWriteSettings(3, listID);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listID);
                            if (audioItem != null) {
                                shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, listenerId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText( this ,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }

                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(listID);
                        if(selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            this.pendingItem = selectedItem;
                            // Track info starts with the spinner; onPrepareDialog(3) then loads
                            // the tags for pendingItem.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listID);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. PendingIntent matching
                            // ignores extras, so reusing a code could hand back an earlier request
                            // carrying its old track index.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.selratia.assil_new.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", listID);
                            playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio542323_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio542323_PlaylistManager.createLoadIntent(this,
                                    "Audio542323_playlist.json");
                            // Sends a way to reload this list from its saved file along with the
                            // play request.
                            playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // Without a bound cache service, the same download-and-play
                                // request goes out as a DOWNLOAD intent with autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent autoPlayIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    autoPlayIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                    autoPlayIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", true);
                                    autoPlayIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(autoPlayIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listID);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.selratia.assil_new.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(listID);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(listID);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(listID);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingThisItem = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                // Pause and stop act only when this row is the current item of the
                                // service's list.
                                if (playlist.isCurrentIndex(listID)) {
                                    isPlayingThisItem = true;
                                }
                            }

                            if (isPlayingThisItem) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingThisItem = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(listID)) {
                                    isPlayingThisItem = true;
                                }
                            }

                            if (isPlayingThisItem) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingThisItem = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(listID)) {
                                    isPlayingThisItem = true;
                                }
                            }

                            if (isPlayingThisItem) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // Rewinds the playing item in the player. For any other item only
                                // its stored progress is reset, and the flag is set just so the
                                // list is redrawn.
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(listID), 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(listID), 0);
                                    isPlayingThisItem = true;
                                }
                            }

                            if (isPlayingThisItem) {
                                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listID);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.selratia.assil_new.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Sets a ringtone, notification or alarm sound (types 1, 2 and 3) once storage write access
     * exists. Type and list position are kept in fields because the answer arrives later in
     * onRequestPermissionsResult. Every path resets them to -1 when done or declined.
     */
    private void requestStoragePermission(final int requestType, final int listId) {
        pendingRequestCode = requestType;
        pendingRequestArg = listId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, matching the 1 to
                                        // 3 cases of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio542323.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // Already granted, so act now. pendingRequestArg equals listId here, set at the top.
            switch (requestType) {
                case 1:
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types, and only the first grant result is read. Pending
     * values are cleared for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * From API 23 on, changing sounds needs the system write-settings grant, which the user gives
     * on a system screen. That screen returns with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettings(final int requestType, final int listId) {
        pendingRequestCode = requestType;
        pendingRequestArg = listId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the grant page for this application
                                // directly.
                                intent.setData(Uri.parse("package:com.selratia.assil_new"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // fall through
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no useful result code, so the grant is checked again instead
        // of trusting resultCode. Once granted, the flow goes on to the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs mounted external storage. Refuses live streams and, for the ringtone type, devices
     * without a phone radio. The work itself is done by SetRingtoneService, which receives the
     * item, folder and type.
     */
    private void setAsRingtone(int listId, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(listId)) {
                audioItem = playlist.getItem(listId);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds share text from the title and tags. Example: title "Song", artist "A", year "1999",
     * album "B" gives "Song (A, 1999, B)"; only an album gives "Song (B)". A web URL is appended
     * after a space. Without a title, the uri alone is used.
     */
    private String describeItem(AudioItem ai) {
        String shareText = "";
        if (ai != null) {
            String listeningTo = ai.title;
            if ((listeningTo != null) && (listeningTo.length() > 0)) {
                String artist = ai.artist;
                String year = ai.year;
                String album = ai.album;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                if (hasArtist || hasYear || hasAlbum) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                    } else {
                        if (hasYear) {
                            listeningTo += year;
                            if (hasAlbum) {
                                listeningTo += ", " + album;
                            }
                        } else {
                            if (hasAlbum) {
                                listeningTo += album;
                            }
                        }
                    }
                    listeningTo += ")";
                }
                if (ai.isWebUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += ai.uri;
                }
                shareText = listeningTo;
            } else {
                String url = ai.uri;
                if ((url != null) && (url.length() > 0)) {
                    shareText = ai.uri;
                }
            }
        }
        // Always formatted through listening_to, including when nothing was found.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the spinner shown while tags load. Both are filled
     * in or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both the button and cancel clear the flag saved in the bundle, so a
                        // rotation does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the load and removes the dialog, so the
                        // next showDialog(3) builds it again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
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

    /**
     * Runs on every showDialog. For 2 it fills each section, hiding heading, divider and text when
     * the value is null or empty. For 3 it starts the metadata load for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View textHead = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (textHead != null) {
                            textHead.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHead != null) {
                            textHead.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    textHead = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (textHead != null) {
                            textHead.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHead != null) {
                            textHead.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    textHead = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (textHead != null) {
                            textHead.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHead != null) {
                            textHead.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    textHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (textHead != null) {
                            textHead.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHead != null) {
                            textHead.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    textHead = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (textHead != null) {
                            textHead.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll offset is applied after layout; a scrollTo before the
                                // text is laid out has no room to move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textHead != null) {
                            textHead.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams are read through MetadataLoadTask. A repeat request for the uri
                    // held in lastBadHtml shows the dialog with unavailable metadata instead of
                    // fetching again.
                    if (audioItem.type.isLiveStream()) {
                        // Only fetch stream metadata again when the track differs from the last one shown
                        if (isNewTrack(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataLoadTask loadTask = new MetadataLoadTask(new AudioTrackLoadListener(this, audioItem));
                            metadataTask = loadTask;
                            loadTask.execute(new String[] { audioItem.uri });
                            return;
                        }
                        showTrackInfo(audioItem, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = audioItem;
                    // The tags fill the dialog under the item's own title; shoutcast stats are
                    // blanked so stats from an earlier stream do not carry over to a file track.
                    InfoCallback listener = new TrackInfoLoadedHandler(this, audioItem);

                    // Assets are opened relative to the playlist folder. Example: folder "audio"
                    // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri as
                    // it is.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        metadataTask = assetMetadataTask;
                        try {
                            String file = audioItem.uri;
                            String storagePath = playlist != null ? playlist.folder : null;
                            String path = (storagePath != null) && (!"".equals(storagePath)) ? storagePath + "/" + file : file;
                            assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the info dialog still opens, showing
                            // the item's title and description.
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ResetTrackInfoRunnable(this, audioItem));
                            }
                            return;
                        }
                    }

                    // Anything that is not an asset is read from its uri.
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                    metadataTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[] { audioItem.uri });
                    return;
                }
                // With no pending item, the spinner is removed and the failure reported on a later
                // message rather than from inside this callback.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Clears the load state, then swaps the spinner for the info dialog through uiHandler, which
     * belongs to the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (metadata == TrackMetadata.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Compares against lastBadHtml, the value restored from the bundle. A null uri is never new.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * With stream metadata, the title becomes the item title, a blank line, then the stream's
     * current title. The stats block lists status, listeners, peak, maximum and bitrate, one per
     * line. Without metadata, or with the unavailable() sentinel (compared by reference), only the
     * item title shows. Tag fields are always blanked.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero streamStatus reads as online.
            int statusId = metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            StringBuilder builder = new StringBuilder();
            builder.append(getString(statusId));
            builder.append(nl);
            builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            builder.append(nl);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            builder.append(nl);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            builder.append(nl);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field playlist just before calling, so playlist and newPlaylist
        // are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.matches(playlist)) {
                    // A service playlist that neither matches this one nor has the same identity
                    // is left alone, and the new list is not handed over.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise the item is looked up in the new list, first as an item
                    // and then by uri. With no current item the index is -1, which is not valid,
                    // so the new list keeps its own index.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state before it replaces the service's
                // list. When the service holds no playlist at all, the new list is handed over
                // directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the activity's
     * list, keeps the stored shuffle and repeat modes, and goes to the service when the service
     * was on this list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisListing = true;

            if ("com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old list. A null service forces false, so
                // the setPlaylist below only runs with a service. A service with no playlist
                // counts as playing this one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlayingThisListing = false;
                }

                Playlist.RepeatMode repeatMode = Audio542323.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542323.this.getShuffleMode();
                Playlist newPlaylist = Audio542323_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list's own modes are replaced by the stored ones.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back at once. The expand request already carries
                    // SAVE_AFTER_EXPANDING, so the expanded branch does not save.
                    savePlaylistAsync();
                    if (isPlayingThisListing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshOnPlay();
                    updatePlayerUi();
                    isDebugEnabled();
                    // Restarts the blink when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is built again by expansion.
                Audio542323.this.expandPlaylist();
            } else if ("com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlayingThisListing = false;
                }

                Playlist.RepeatMode repeatMode = Audio542323.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542323.this.getShuffleMode();
                Playlist newPlaylist = Audio542323_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisListing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCachingEnabled();
                }
                // Runs even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // Enum.valueOf throws on a name that PlaylistStatus lacks. Only expansion
                    // errors stop the spinner; save and load errors are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Service broadcasts are ignored while the service is unbound or playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selratia.assil_new.extra.STATE");
                    intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // While preparing, the pause button already shows and the position resets
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisibility(true);
                            resetBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            shouldRefreshOnPlay();
                            updatePlayerUi();
                            setPlayPauseVisibility(true);
                            resetBlink();
                            break;
                        case Paused:
                            setPlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // When stopped, the title is cleared unless it is already null or the
                            // no-track placeholder.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            setPlayPauseVisibility(false);
                            resetBlink();
                            if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                                break;
                            }
                            setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so row states follow the player.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                } else if ("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int ms = intent.getIntExtra("com.selratia.assil_new.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(ms);
                        setCurrentTime(formatTime(ms));
                        return;
                    }
                    isDebugEnabled();
                } else if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String nowPlayingText = intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder. A stopped player whose title is real text
                    // gets a blank title instead.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.selratia.assil_new.broadcast.TRACK_CHANGED".equals(action)) {
                    // do nothing
                } else if ("com.selratia.assil_new.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Binds AudioService with START and player type 0, unless already bound or binding. Receivers
     * are registered once and dropped in onStop. The UI shows the idle state until the connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selratia.assil_new.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.assil_new.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.assil_new.Audio542323.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * For expandable lists, runs expansion again when the manager last finished one, or reloads
     * the saved list when it was last saved. The age limit 86400000 ms is one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio542323_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll row and player state for the next setupAdapter. The retain flag is reset on
     * every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Saves an expanded list the manager reports as out of date, stops the cache pass, unbinds and
     * unregisters. Clearing seekBar also ends the progress loop, because progressUpdater stops
     * rescheduling once it finds seekBar null.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio542323_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistAsync();
            }
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner pending for a menu not yet built is
        // dropped.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. pendingItem is written only when set, so a restore
     * sees null otherwise. The scroll offset is taken from the live view only while the info
     * dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestArg", pendingRequestArg);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Asks the playlist manager to expand the track list and save it afterwards.
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.assil_new.Audio542323.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542323_PlaylistManager.class);
        // The same id literal as in onCreate, so the built and expanded lists share it.
        String playlistId = "Audio542323/playlist_983673_841869_542323";

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = playlistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager gets the empty list with its id and modes before the intent goes out, so it
        // is in place when EXPAND is handled.
        Audio542323_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542323_track_files);
		intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542323_track_titles);
		intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542323_track_descriptions);
		intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542323_track_types);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542323_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * statusText mirrors the shown title. It is saved in the bundle and compared to the no-track
     * placeholder elsewhere.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Before the options menu exists, the request is remembered in startProgressWhenReady and
     * started in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks seekBar up again on each call, since onStop clears it. Without a service on this
     * playlist, everything resets to the idle state with the placeholder title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is replaced only when there is no cached view or the current text is
                // null or the placeholder, so a message set by the receiver stays.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int pos = audioService.getPosition();
                // A position or duration of -1 shows as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // The one-second progress loop starts only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this playlist; the time label follows the
                    // drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Stops the blink and leaves the time visible. Does nothing until currentTimeView has been
     * looked up.
     */
    private void resetBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selratia.assil_new.Audio542323.PlaylistManager.action.LOAD", null, this,
                Audio542323_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542323_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistAsync() {
        Intent intent = new Intent("com.selratia.assil_new.Audio542323.PlaylistManager.action.SAVE", null, this,
                Audio542323_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542323_playlist.json");
        Audio542323_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Connection for AudioService. On connect the UI is refreshed, the blink restarts for a paused
     * track of this list, and the activity and service settle on one playlist object.
     */
    private ServiceConnection makeServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ServiceBinder localBinder = (ServiceBinder)iBinder;
                audioService = (AudioService)localBinder.serviceRef.get();
                serviceBound = true;
                updatePlayerUi();
                isDebugEnabled();
                if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty list with the same identity, the
                    // activity adopts the service's object, so both share one current index and
                    // order. A missing or empty service list is replaced by the activity's list
                    // instead.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            // isCachingEnabled() returns false, so auto play is always set to
                            // false here.
                            audioService.setAutoPlay(isCachingEnabled());
                            isCachingEnabled();
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCachingEnabled());
                    }
                    isCachingEnabled();
                    // An explicit track from the intent wins over a pending auto start. Both are
                    // cleared once used.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoStart = false;
                    } else if (pendingAutoStart) {
                        playTrack(0);
                        pendingAutoStart = false;
                    }
                }
                // Icons are redrawn from the stored modes, not from the service.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.assil_new.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private Toast toast = null;

    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Play hands the activity's list to the service and plays its current index. Prev and next
     * command the service while it plays this list; otherwise they only move this list's cursor
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if ( view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent play = new Intent(audioService.getPlayAction(), null, Audio542323.this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", track);
                    play.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    startService(play);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                final Intent pause;
                if (audioService != null) {
                    pause = new Intent(audioService.getPauseAction(), null, Audio542323.this, audioService.getClass());
                    startService(pause);
                }
            } else if (id== R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio542323.this, audioService.getClass());
                    startService(stop);
                }
            } else if (id== R.id.prev) {
                Intent prev;
                if (isPlayingThisPlaylist()) {
                    prev = new Intent(audioService.getPrevAction(), null, Audio542323.this, audioService.getClass());
                    startService(prev);
                } else if (playlist !=null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio542323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id== R.id.next)  {
                Intent next;
                if (isPlayingThisPlaylist()) {
                    next = new Intent(audioService.getNextAction(), null, Audio542323.this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio542323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // shuffle and repeat indicators
                if (id==R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id==R.id.indicator_repeat ) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Uses per-activity preferences, not the file from getPrefs. When no row is fully visible, -1
     * is stored as 0. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager!=null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem== -1) {
                firstVisibleItem=0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shuffles the activity's list, then the service's list only when its order differs from this
     * one, which avoids shuffling twice when both refer to one list. The mode is stored. The toast
     * appears only with text, and menu choices pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * The service, the list, the icon and the stored mode all take the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Preferences decide, defaulting to SEQUENTIAL. valueOf throws on a stored name the enum
     * lacks. The fallbacks run only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Preferences decide, defaulting to OFF. valueOf throws on a stored name the enum lacks. The
     * fallbacks run only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
}
