package com.selratia.assil_new;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and announces
 * the results through local broadcasts.
 */
public class Audio542323_PlaylistManager extends IntentService
{
	/** 
	 * Base name of the intent actions and broadcasts, and of the
	 * SharedPreferences file.
	 */
	private static final String packageName = "com.selratia.assil_new.Audio542323.PlaylistManager";
	/** 
	 * Name of the SharedPreferences file in which this class stores
	 * its status during its working life as a service, so that other
	 * components may ask this service whether it is, e.g., expanding.
	 */
	private static final String sharedPreference = packageName; 
	/** Shared Extras. */
	private static final String extraPrefix = "com.selratia.assil_new.PlaylistManager.extra"; 
	private static final String extraFilename     = extraPrefix + ".FILENAME";
	/**
	 * The length of time, in milliseconds, for which a saved Playlist
	 * is considered to be "fresh" and is used as it is.
	 */
	private static final String extraMaxAge = extraPrefix + ".MAX_AGE_MILLISECS";

	private static final String extraExpand      = extraPrefix + ".FILES_RES_ID";
	private static final String extraTitles      = extraPrefix + ".TITLES_RES_ID";
	private static final String extraDescriptions= extraPrefix + ".DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypes  = extraPrefix + ".TRACK_TYPES_RES_ID";
	private static final String extraPlaylistId  = extraPrefix + ".PLAYLIST_ID";
	private static final String extraStatus      = extraPrefix + ".STATUS";
	private static final String extraSave        = extraPrefix + ".SAVE_AFTER_EXPANDING";

	/** Shared Broadcasts. */
	private static final String broadcastPrefix = packageName; 

	private static final String broadcastError           = broadcastPrefix + ".broadcast.ERROR";
	private static final String broadcastLoaded          = broadcastPrefix + ".broadcast.PLAYLIST_LOADED";
	private static final String broadcastNotLoaded       = broadcastPrefix + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastExpanded        = broadcastPrefix + ".broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastSaved           = broadcastPrefix + ".broadcast.PLAYLIST_SAVED";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * This value represents the type of operation -- load, expand, etc.;
	 * it records what the system has most recently been doing, although
	 * after it completes it no longer so much records as announces: at
	 * that point the system is done, and the status is no longer so much
	 * a status for a now-complete operation, as information about what
	 * sort -- e.g., expansion -- of operation the system has completed.
	 * The status gets saved in a private SharedPreference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set true once a cancel request has been received.
	 */
	private volatile boolean cancelled = false;

	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private volatile Playlist.PlaylistFile playlistStore = null;

	private volatile Playlist.PlaylistExpander playlistBuilder = null;


	public Audio542323_PlaylistManager()
	{
		super("Audio542323_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy ()
	{
		// Skips cancelling the store while a save is under way, so the file being written is not
		// marked CANCELLED when the service is destroyed.
		if ((Audio542323_PlaylistManager.this.status == PlaylistStatus.SAVING)
			|| (playlistStore == null))
		{
		}
		else if (playlistStore.isLoading()
			|| playlistStore.isSaving())
		{
			// Only a store that is loading or saving is marked cancelled.
			playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		else
		{/* The instance exists and is neither loading nor saving */}

		// The builder is cancelled only while it is started or running.
		if (playlistBuilder == null
			|| (!playlistBuilder.isStarted() && !playlistBuilder.isRunning()))
		{
		}
		else {playlistBuilder.cancel();}

		super.onDestroy();
	}
	/** This is what gets called when commands are sent via an Intent. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches running work at once instead of waiting behind it.
			if (Audio542323_PlaylistManager.actionCancel.equals(action))
			{
				// This flag is never reset, so later LOAD and EXPAND intents handled by this
				// instance also report cancellation.
				cancelled = true;

				if (playlistStore == null)
				{
				}
				else
				{
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder == null)
				{
				}
				else
				{
					playlistBuilder.cancel();
				}
				this.stopSelf();
			}
			else
			{
			}
		}
		else
		{
		}
		// The cancel intent is still queued; onHandleIntent receives it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	/** Each Intent passed to this Service is handled -- acted upon -- here. */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (action == null)
			{
				;
			}
			else if (actionLoad.equals(action))
			{
				/*
				 * Try to load a saved Playlist from the named file.
				 */
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(extraFilename);
				/**
				 * The Intent specifies the maximum age in milliseconds for the
				 * loaded Playlist.
				 */
				final long maxAge = intent.getLongExtra(extraMaxAge, Audio542323_PlaylistManager.defaultMaxAge);

				// A null or empty filename gives ERROR_LOADING, and the error broadcast carries no
				// filename.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if ((cancelled)
						|| ((playlistStore == null) ? false : playlistStore.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((playlistBuilder == null) ? false : playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The status set by loadPlaylist, such as NOT_FOUND or STALE, goes out
						// with the broadcast so receivers can tell why nothing was loaded.
						if (playlist == null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(broadcastNotLoaded);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(extraStatus, status.name());
							broadcast.putExtra(extraFilename, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(broadcastLoaded);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast is sent, so a receiver calling
								// getCurrentPlaylist finds the playlist named by the id.
								Audio542323_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(extraFilename, filename);
								broadcast.putExtra(extraPlaylistId, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							else
							{
							}
						}
					}
				}
			}
			else if (actionExpand.equals(action))
			{
				/*
				 * This data processing action "expands" the current playlist
				 * by using the string arrays provided in Resources.
				 */
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = Audio542323_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				String oldPlaylistId = null;

				// With no current playlist, expanding fails with ERROR_EXPANDING and no filename
				// or id.
				if (oldPlaylist != null)
				{
					oldPlaylistId = oldPlaylist.id;
					final int filesResourceID       = intent.getIntExtra(extraExpand, 0);
					final int titlesResourceID      = intent.getIntExtra(extraTitles, 0);
					final int descriptionsResourceID= intent.getIntExtra(extraDescriptions, 0);
					final int trackTypesResourceID  = intent.getIntExtra(extraTrackTypes, 0);

					final String filename = intent.getStringExtra(extraFilename);
					// A missing filename also passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding =
						((!"".equals(filename)))
							&& (intent.getBooleanExtra(extraSave, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, /*Playlist*/oldPlaylist.id);
						return;
					}
					else
					{
						if (oldPlaylist
							== null)
						{
						}
						else
						{
							final Resources resources = this.getResources();

							if (resources != null)
							{
								playlistBuilder = null;
								// A fresh builder replaces any earlier one and keeps the old id
								// and title, so the expanded playlist has the same id.
								playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

								if (playlistBuilder
									== null)
								{
								}
								else
								{
									/* Get the four string arrays from Resources. */
									final String [] files        = resources.getStringArray(filesResourceID);
									final String [] titles       = resources.getStringArray(titlesResourceID);
									final String [] descriptions = resources.getStringArray(descriptionsResourceID);
									final String [] trackTypes   = resources.getStringArray(trackTypesResourceID);
									/* Use the string arrays to expand the playlist. */
									playlistBuilder.description = oldPlaylist.description;
									playlistBuilder.imageUrl = oldPlaylist.imageUrl;
									playlistBuilder.author = oldPlaylist.author;
									playlistBuilder.source = oldPlaylist.source;
									newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
							else
							{
							}
						}
					}
					// Cancellation of the builder takes precedence over a built playlist, and the
					// old id is reported.
					if ((playlistBuilder == null) ? false : playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, /*Playlist*/oldPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						/* Tell the AudioService about the playlist. */
						AudioService.onPlaylistExpanded(newPlaylist);
						{
							if (newPlaylist == null)
							{
								;
							}
							else
							{
								Intent broadcast = new Intent();
								broadcast.setAction(broadcastExpanded);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast, as for loading.
								Audio542323_PlaylistManager.currentPlaylist = newPlaylist;

								broadcast.putExtra(extraPlaylistId, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						// Saving follows the EXPANDED broadcast, so status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							/**
							 * Save the expanded playlist if requested.
							 */
							savePlaylist(newPlaylist, filename);
						}
						else
						{
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(/*filename*/null, /*Playlist*/oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (actionSave.equals(action))
			{
				/*
				 * Save the playlist to the named file.
				 */
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audio542323_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(extraFilename);

				savePlaylist(playlist, filename);
			}
			else if (actionCancel.equals(action))
			{
				/* Cancelling is handled in onStartCommand. */
			}
			else
			{
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistStore = null;
		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore == null)
		{
		}
		else
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// On cancellation or a load error, the playlist stays null and the status is left
				// unchanged.
				if ((playlistStore.isCancelled()) || (playlistStore.hasFailed()))
				{
				}
				else
				{
					// Example: a file stamped 25 hours ago has an age of 90,000,000 ms, which
					// exceeds the default 86,400,000 and so is STALE.
					final long age = now - playlistStore.timestamp;

					// A maxAge of zero or less turns off the freshness check. A negative age, from
					// a timestamp in the future, counts as stale.
					if (
						(maxAge > 0L)
						&& ((age < 0L) || (age > maxAge)) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						/* Tell the AudioService about the playlist. */
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one.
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist == null
			|| ((filename == null) || ("".equals(filename)))
			)
		{
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistFile(playlist);

			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(broadcastSaved);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(extraFilename, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here keeps a successful save out of the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	/** Records the status and stores it in the SharedPreferences file. */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Mode 0 is MODE_PRIVATE.
		final SharedPreferences sharedPrefs = this.getSharedPreferences(sharedPreference, 0);

		if (sharedPrefs == null)
		{
		}
		else
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor == null)
			{
			}
			else
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus in any component sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}
	/**
	 * Retrieves this Service's current status -- whatever we did most
	 * recently.
	 * @param contextWrapper
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(sharedPreference, 0);

		if (sharedPrefs == null)
		{
		}
		else
		{
			if (sharedPrefs.contains("STATUS"))
			{
				// valueOf throws on an unknown name, so renaming a PlaylistStatus constant breaks
				// any status already stored.
				result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Reads the stored status rather than the field, so it works without a reference to the
	 * service. The value persists until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		final PlaylistStatus s = Audio542323_PlaylistManager.getStatus(contextWrapper);

		if (s == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		else
		{
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		final PlaylistStatus s = Audio542323_PlaylistManager.getStatus(contextWrapper);

		if (
			(s == PlaylistStatus.LOADING)
			|| (s == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		else
		{
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		final PlaylistStatus s = Audio542323_PlaylistManager.getStatus(contextWrapper);

		if (
			(s == PlaylistStatus.SAVING)
			|| (s == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		else
		{
		}
		return result;
	}
	/** Action Strings used in Intents. */
	private static final String actionPrefix = packageName + ".";

	private static final String actionLoad       = actionPrefix + "action.LOAD";
	private static final String actionExpand     = actionPrefix + "action.EXPAND";
	private static final String actionSave       = actionPrefix + "action.SAVE";
	private static final String actionCancel     = actionPrefix + "action.CANCEL";
	/**
	 * @param playlistFileName
	 */
	static Intent createLoadIntent(Context context, final String playlistFileName)
	{
		final Intent intent = new Intent(Audio542323_PlaylistManager.actionLoad, (android.net.Uri)null,
			(Context)context, Audio542323_PlaylistManager.class);
		intent.putExtra(extraFilename, playlistFileName);
		// A max age of 0 turns off the freshness check, so any saved playlist is accepted.
		intent.putExtra(extraMaxAge, 0L);
		return intent;
	}
	/**
	 * Broadcasts an error carrying the current status and, where given,
	 * the filename of the playlist being loaded or saved and the id of
	 * the playlist concerned.
	 * @param filename null, or the file which was being loaded or saved
	 * @param oldPlaylistId null, or the id of the playlist concerned
	 */
	private void broadcastError(String filename, String oldPlaylistId)
	{
		/** Used at once, broadcast, then discarded. */
		final Intent broadcast = new Intent();

		broadcast.setAction(broadcastError);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before this method.
		broadcast.putExtra(extraStatus, status.name());

		if (filename == null)
		{
		}
		else
		{
			broadcast.putExtra(extraFilename, filename);
		}
		if (oldPlaylistId == null)
		{
		}
		else
		{
			broadcast.putExtra(extraPlaylistId, oldPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * @return the prefix of this service's action strings
	 */
	public static String getActionPrefix()
	{
		return actionPrefix;
	}


	/**
	 * Default maximum age, in milliseconds, of a loaded playlist: one day.
	 */
	private static final long defaultMaxAge = 24L * 60L * 60L * 1000L;


}
