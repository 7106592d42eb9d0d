/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file and checks its age, EXPAND
 * builds a full playlist from four string-array resources using the current playlist's metadata,
 * and SAVE writes the current playlist to a file. Each request runs in turn on the service's
 * single worker thread through onHandleIntent, while ACTION_CANCEL is caught earlier in
 * onStartCommand so it can flag the loader and expander mid-task. Results go out as local
 * broadcasts, and every status change is also stored in private SharedPreferences so the static
 * readers can query it from other components. The static currentPlaylist links the steps: LOAD and
 * EXPAND set it, EXPAND and SAVE read it, so something must have set it before EXPAND or SAVE is
 * sent.
 */
package com.selratia.assil_new;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.support.v4.content.LocalBroadcastManager;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542321_PlaylistManager extends IntentService {	
	public static final String ACTION_PREFIX = "com.selratia.assil_new.Audio542321.PlaylistManager.";
	public static final String ACTION_LOAD              = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND            = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE              = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL            = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR          = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_PLAYLIST_ID     = "com.selratia.assil_new.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME        = "com.selratia.assil_new.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_STATUS          = "com.selratia.assil_new.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_FILES_RES_ID    = "com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID   = "com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
		
	/**
	 * Kept in volatile fields because onStartCommand and onDestroy run on the main thread and must
	 * see, and cancel, the objects the worker thread is using.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the value last passed to setStatus; the error and not-loaded broadcasts send its name
	 * so receivers can tell which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker after a load returns and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with other code in the package
	 * through the two accessors below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate, which runs before any intent is handled, so the worker thread always has a
	 * broadcaster.
	 */
	private LocalBroadcastManager broadcaster;	
		
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio542321_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	public Audio542321_PlaylistManager() {
		super("Audio542321_PlaylistManager");
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING, so a save in progress
		// is left to run while a load is stopped.
		if((status != PlaylistStatus.SAVING) && (loader != null)) {
			if(loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if((expander != null) && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}


	/**
	 * Runs on the main thread while the worker may still be busy, so a cancel takes effect at once
	 * instead of waiting its turn in the queue; the intent is still passed to super and later
	 * reaches onHandleIntent, where ACTION_CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {		
            if(ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// Once the service stops, onDestroy also cancels any loader or expander still
				// running.
				stopSelf();				
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of 86,400,000 ms is 24 hours; a value of 0 or less turns the age
            	// check off in loadPlaylist.
            	final long maxAgeMillisecs = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 86400000);
            	// A null or empty filename fails at once with ERROR_LOADING, without touching any
            	// file.
            	if((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Cancellation is checked only after loadPlaylist returns, so a cancelled load
            		// reports CANCELLED_LOADING even if a playlist was read, although AudioService
            		// was already notified inside loadPlaylist.
            		if(!cancelled && ((loader == null) || !loader.isCancelled()) &&
            				((expander == null) || !expander.isCancelled())) {
                		if(playlist != null) {
                			if(playlist != null) {                        		
                        		Intent message = new Intent();
                        		message.setAction(BROADCAST_PLAYLIST_LOADED);
                        		message.addCategory(Intent.CATEGORY_DEFAULT);
                        		
                        		setCurrentPlaylist(playlist);                        		                     		
                        		
                        		message.putExtra(EXTRA_FILENAME, filename);
                        		message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        		
                        		broadcaster.sendBroadcast(message);
                        	}                			
                		} else {
                			// A null playlist without a cancel leaves the status loadPlaylist set:
                			// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                			// failed without an exception.
                			Intent message = new Intent();
                    		message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		message.addCategory(Intent.CATEGORY_DEFAULT);                    		
                    		
                    		message.putExtra(EXTRA_STATUS, status.name());
                    		message.putExtra(EXTRA_FILENAME, filename);
                    		
                    		broadcaster.sendBroadcast(message);
                		}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
            	}
            } else if(ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = getCurrentPlaylist();
            	if(playlist != null) {            		
            		final String playlistId = playlist.id;
            		
            		// Each id defaults to 0, which is not a valid resource id, so the sender has
            		// to supply all four.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);            		
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);            		
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);            		
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);            		
            		// An empty filename turns saving off; a null one passes this test and is then
            		// rejected by savePlaylist with ERROR_SAVING.
            		final boolean saveAfterExpanding = (!"".equals(filename) &&
            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		
            		Playlist expandedPlaylist = null;
            		
            		// Captured once so the report after expansion can tell a cancel that arrived
            		// before the work from one that arrived during it.
            		final boolean cancelledBeforeStart = cancelled;
            		if(cancelledBeforeStart) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
            		} else if(playlist != null) {
            			final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before any work, so a cancel arriving during
							// addTracks can reach this expander.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Only the tracks come from the resources; the descriptive
								// metadata is copied from the current playlist.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								expander.language = playlist.language;

								expandedPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
            			}
            		} 
            		
            		if(cancelledBeforeStart) {
            			// already reported above
            		} else if(expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
            		} else if(expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);            			            			
            			// AudioService is told before currentPlaylist is replaced and before the
            			// EXPANDED broadcast goes out.
            			AudioService.onPlaylistExpanded(expandedPlaylist);            			
            			if(expandedPlaylist != null) {
                    		Intent message = new Intent();
                    		message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		message.addCategory(Intent.CATEGORY_DEFAULT);
                    		
                    		setCurrentPlaylist(expandedPlaylist);
                    		
                    		message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);                    		
                    		broadcaster.sendBroadcast(message);
                    	}
            			// Saving runs on the same worker thread after the EXPANDED broadcast and
            			// sends its own SAVED or error broadcast.
            			if(saveAfterExpanding)
            				savePlaylist(expandedPlaylist, filename);
                    } else {
                    	// Reached when getResources returned null or build produced no playlist.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                    }
            	} else {
            		// No current playlist is set, so there is nothing to expand and no id to
            		// report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if(ACTION_SAVE.equals(action)) {
            	// SAVE can only write whatever currentPlaylist holds; a null playlist or a null or
            	// empty filename ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
		}
	}
	
	
	/**
	 * Returns a playlist only when the load completes, is neither cancelled nor failed, and its
	 * stored timestamp is young enough; every other path returns null with the reason left in
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					// With a max age of 86,400,000 and a timestamp 7,200,000 ms before now, age is
					// 7,200,000 and the playlist is FRESH; a timestamp later than now gives a
					// negative age and STALE, unless the max age is 0 or less.
					if((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
	
	
	/**
	 * SAVING is set before the loader field is replaced, so onDestroy leaves this loader alone;
	 * success broadcasts SAVED and returns early, and every other path falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			if(loader == null)
				return;		
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent message = new Intent();
				message.setAction(BROADCAST_PLAYLIST_SAVED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(message);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes before returning, so a readStatus call made right after sees the new
		// value; the preferences name must match the one in readStatus.
		SharedPreferences sharedPreferences = getSharedPreferences(
			      "com.selratia.assil_new.Audio542321.PlaylistManager", MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {				
				editor.putString("STATUS", status.name());				
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN if nothing has been stored. valueOf throws if the stored name no longer
	 * matches a PlaylistStatus constant, so renaming a constant breaks values already stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			      "com.selratia.assil_new.Audio542321.PlaylistManager", MODE_PRIVATE);
		if((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * These helpers read the stored status, so they reflect the last value written by any service
	 * instance, even one already destroyed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio542321_PlaylistManager.ACTION_LOAD,
				null, context, Audio542321_PlaylistManager.class);			
		intent.putExtra(Audio542321_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio542321_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
}
