/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file, checks its age and
 * stores the result as the process-wide current playlist. An expand rebuilds that current playlist
 * with tracks from four string-array resources and may then save it, while a save writes the
 * current playlist to a file. Each step records its status in a field and in shared preferences,
 * so the static helpers can query it from any context. A cancel request arrives on the main thread
 * and marks the file or expander the worker is using.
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

public class Audio542320_PlaylistManager extends IntentService
{
	/**
	 * Shared by every request and every instance: set after a successful load or expand, and read
	 * as the input of the expand and save actions, so those need a prior load or expand.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each holds the object of the latest load/save or expand so that a cancel can
	 * reach it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Once set by a cancel request it is never cleared, so any later load or expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio542320_PlaylistManager()
	{
		// The name given to IntentService labels its worker thread.
		super("" + Audio542320_PlaylistManager.class.getSimpleName());
		
		// Set only in memory: shared preferences keep whatever status an earlier instance wrote
		// until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio542320_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be ready before any request is handled, since every outcome is sent through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// With status SAVING the file is left alone, so a save in progress is not marked cancelled
		// on destroy; a load or save under any other status is.
		if (status != PlaylistStatus.SAVING)
		{
			if (   (playlistFile != null)
			    && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, as long as it has started or is still
		// running.
		if (   (playlistBuilder != null)
		    && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before IntentService queues the intent, so a cancel takes effect
		// while the worker is still busy with an earlier request; the cancel intent is still
		// queued afterwards, and onHandleIntent matches no branch for it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; //Cancel loading or saving.
				}
				
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel(); //Cancel expanding.
				}
				
				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// file and expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 1000*60*60*24 = 86,400,000 ms, when the extra is absent;
				// createLoadIntent sends 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				
				Playlist playlist = null;
				
				// A null or empty filename is reported as ERROR_LOADING without touching any file.
				if ((playlistFilename != null) && ! "".equals(playlistFilename))
				{
					playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					
					return;
				}
				
				// Any of the three cancel marks wins over a loaded playlist, and the current
				// playlist is then not replaced, although loadPlaylist has already passed a fresh
				// playlist to AudioService.
				if (   cancelled
				    || ((playlistFile != null) && playlistFile.isCancelled())
				    || ((playlistBuilder != null) && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					
					return;
				}
				
				// The playlist is stored as current before the broadcast, so receivers of
				// PLAYLIST_LOADED can fetch it with getCurrentPlaylist; the broadcast carries the
				// filename and the playlist id.
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(playlist);
						
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS tells
					// receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expansion starts from the current playlist; without one it ends at once with
				// ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
				final Playlist inPlaylist = getCurrentPlaylist();
				final String inPlaylistId;
				int filesArrResId;
				int titlesArrResId;
				int descriptionsArrResId;
				int trackTypesArrResId;
				String playlistFilename = "";
				boolean saveAfterExpanding = false;
				
				if (inPlaylist != null)
				{
					inPlaylistId = inPlaylist.id;
					Resources resources = getResources();
					
					// Each of the four ids must name a string-array resource, because
					// getStringArray throws Resources.NotFoundException for the default 0.
					filesArrResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsArrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the extra set to true; a null filename
					// passes this test, and savePlaylist then ends with ERROR_SAVING.
					saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						//Returns here: the checks below are skipped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						
						return;
					}
					else if (inPlaylist != null)
					{
						if (resources != null)
						{
							// The expander takes the input playlist's id and name, and below its
							// type, flags, version and extras, so the result keeps the input's
							// identity and settings.
							playlistBuilder = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
							
							if (playlistBuilder != null)
							{
								final String[] files = resources.getStringArray(filesArrResId);
								final String[] titles = resources.getStringArray(titlesArrResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrResId);
								
								playlistBuilder.type = inPlaylist.type;
								playlistBuilder.flags = inPlaylist.flags;
								playlistBuilder.version = inPlaylist.version;
								playlistBuilder.extras = inPlaylist.extras;
								
								// A cancel from onStartCommand or onDestroy that arrives during
								// this call is picked up by the isCancelled check below.
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else
				{
					inPlaylistId = null;
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				if (   (playlistBuilder != null)
				    && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylistId);
					
					return;
				}
				
				// On success AudioService is told first, then the playlist becomes current and
				// PLAYLIST_EXPANDED carries its id; the optional save runs last and moves the
				// status on to SAVING and then to SAVED or ERROR_SAVING.
				if (playlist != null)
				{
	    			setStatus(PlaylistStatus.EXPANDED);
	    			
	    			// Receives the expanded playlist.
	    			AudioService.onPlaylistExpanded(playlist);
	    			
	    			if (playlist != null)
					{
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				
	    				setCurrentPlaylist(playlist);
	    				
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    			}
					
	    			if (saveAfterExpanding) {
	    				savePlaylist(playlist, playlistFilename);
	    			}
				}
				else
				{
					// A null result, e.g. when resources is null, is reported as ERROR_EXPANDING
					// with the input playlist's id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, inPlaylistId);
	    			
	    			return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the current playlist as it is; with no current playlist, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist inPlaylist = getCurrentPlaylist();
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(inPlaylist, playlistFilename);
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded without cancel or failure and is fresh, and
	 * null in every other case with the status saying why; FileNotFoundException is caught before
	 * IOException because it is a subclass of it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so the age compares the file's timestamp with
				// the moment the load began.
				final long time = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				boolean ok = (! playlistFile.isCancelled() && ! playlistFile.hasFailed());
				
				if (ok)
				{
					long age = (time - playlistFile.timestamp);
					
					// A max age of 0 or less accepts any age. Example: with a max of 86,400,000
					// ms, a file written 3,600,000 ms ago has age 3,600,000 and is fresh, while a
					// timestamp in the future gives a negative age and counts as stale.
					if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent makes its cancel check
						// and sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Every path that does not return after the success broadcast (null playlist, null or empty
	 * filename, or IOException) falls through to ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist inPlaylist, String playlistFilename)
	{
		if (   (inPlaylist != null)
		    && (playlistFilename != null)
		    && ! "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Storing the new file in playlistFile lets a cancel request reach the save, though
			// onDestroy skips it while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(inPlaylist);
			
			if (playlistFile != null) {
				try
				{
					playlistFile.save(this, playlistFilename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
		
		return;
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a getStatus call made after this
	 * returns sees the new value; mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus statusValue)
	{
		status = statusValue;
		
		final SharedPreferences settings = this.getSharedPreferences(PREFS_FILENAME, 0);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_STATUS, statusValue.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the value stored by setStatus rather than the field, so it works without a service
	 * instance; returns UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, 0);
		
		if (   (settings != null)
		    && settings.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True for LOADING or EXPANDING, while isWorking pairs EXPANDING with SAVING instead.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return    (status == PlaylistStatus.LOADING)
		       || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isWorking(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return    (status == PlaylistStatus.SAVING)
		       || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Shared-preference file and key that keep the status across service instances.
	 */
	final static String PREFS_FILENAME      = "com.selratia.assil_new.Audio542320.PlaylistManager";
	final static String PREF_STATUS         = "STATUS";
	
	public static String getActionPrefix() {
		return "com.selratia.assil_new.Audio542320.PlaylistManager.";
	}
	
	public     final static String EXTRA_FILENAME             = "com.selratia.assil_new.PlaylistManager.extra.FILENAME";
	public     final static String EXTRA_PLAYLIST_ID          = "com.selratia.assil_new.PlaylistManager.extra.PLAYLIST_ID";
	public     final static String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public     final static String EXTRA_FILES_RES_ID          = "com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID";
	public     final static String EXTRA_TITLES_RES_ID         = "com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID";
	public     final static String EXTRA_DESCRIPTIONS_RES_ID   = "com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public     final static String EXTRA_TRACK_TYPES_RES_ID    = "com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public     final static String EXTRA_STATUS                = "com.selratia.assil_new.PlaylistManager.extra.STATUS";
	public     final static String EXTRA_MAX_AGE_MILLISECS     = "com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS";
	                  
	/**
	 * Action names are built from getActionPrefix, whose literal differs from the prefix the extra
	 * keys use.
	 */
	final      static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public     final static String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final      static String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final      static String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public     final static String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";
	
	final private static String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	final private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final private static String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	public     final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Builds an explicit intent for the load action; a max age of 0 turns off the freshness check,
	 * so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542320_PlaylistManager.class);
		
		if (intent != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		}
		
		return intent;
	}
	
	/**
	 * Reports the status field as it stands when called, so setStatus must run first; the filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}
