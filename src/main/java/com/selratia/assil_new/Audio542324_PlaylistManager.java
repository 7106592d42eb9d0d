/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by action strings that share one prefix. Each step records a
 * PlaylistStatus twice: in a volatile field and in private SharedPreferences, so the static
 * helpers can report progress to other components. Results go out as local broadcasts that carry
 * the status name, the file name or the playlist id. A loaded or expanded playlist is kept in a
 * static field, and later expand and save intents read it, so they depend on an earlier successful
 * load or expansion. Cancel intents are handled on the main thread in onStartCommand and set flags
 * that the worker checks after its long steps.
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

public class Audio542324_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.selratia.assil_new.Audio542324.PlaylistManager.";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.selratia.assil_new.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.assil_new.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.selratia.assil_new.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFS_NAME = "com.selratia.assil_new.Audio542324.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * A cancel intent sets this on the main thread and the worker thread reads it, hence volatile;
	 * the shown code never clears it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept in fields so a cancel intent or onDestroy, running on the main thread, can reach the
	 * expander or file the worker is using.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Mirrors the value last persisted by setStatus; broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a single intent and service instance within the process;
	 * load and expand set it, expand uses it as a template and save writes it.
	 */
	private static Playlist currentPlaylist;

	public Audio542324_PlaylistManager() {
		super("Audio542324_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file is left alone, so a write in progress is not flagged
		// as cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Cancel is handled here rather than in onHandleIntent because IntentService queues
			// intents, and a cancel would otherwise wait behind the work it means to stop; the
			// intent still reaches super and is queued, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which turns the age check off; the one-day default
				// applies only when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L /* one day */);

				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

					// Any of the three cancel signals beats the result, even if a playlist was
					// loaded, and is reported as an error broadcast carrying the file name.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers of PLAYLIST_LOADED
							// can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME,
									fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist without a cancel means loadPlaylist set STALE, NOT_FOUND
						// or ERROR_LOADING, and the status name tells receivers which one.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty file name; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is the template, so a load or expansion must have set it
				// earlier in this process.
				final Playlist template = getCurrentPlaylist();
				String templateId;
				final int filesResId;
				final int titlesResId;
				final int descrResId;
				final int genreResId;
				final String fileName;
				final boolean saveAfterExpanding;

				if (template != null) {
					templateId = template.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					genreResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check, but savePlaylist then rejects it
					// and broadcasts ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;

				// This check runs only once, before expansion; a cancel that arrives during
				// addTracks or build is caught through the expander's own flag below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes the template's id and title, then its description,
						// category, author and artwork, and gets its tracks from the four string
						// arrays named by the intent's resource ids.
						playlistExpander = new Playlist.PlaylistExpander(
								template.id, template.title
						);
						if (playlistExpander != null) {
							final String[] pathsInGallery = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descrResId);
							final String[] trackTypes = resources.getStringArray(genreResId);

							playlistExpander.description = template.description;
							playlistExpander.category = template.category;
							playlistExpander.author = template.author;
							playlistExpander.artwork = template.artwork;

							expandedPlaylist = playlistExpander.addTracks(
									pathsInGallery, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the result, so a playlist built just before a
				// cancel is thrown away.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before any save.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on the same worker thread after the broadcast, so on this path
					// PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED or the save error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templateId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, fileName);
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded without cancel or failure and passed the age
	 * check; every other outcome returns null and leaves a status that says why.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;

		// Assigned to the field before loading so a cancel on the main thread can flag it during
		// the read.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is taken before the read, so age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, fileName);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					final long fileReadTime = playlistFile.timestamp;

					// For example, with the one-day limit a timestamp 25 hours old gives 90000000
					// > 86400000 and STALE; a timestamp in the future gives a negative difference
					// and is STALE too.
					final long diffMillis = now - fileReadTime;

					// A maximum age of 0 or less disables the age check
					if (maxAgeMilliSecs > 0) {
						if (diffMillis < 0 || diffMillis > maxAgeMilliSecs) {
							setStatus(PlaylistStatus.STALE);
						} else {
							loadedPlaylist = playlistFile.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(loadedPlaylist);
						}
					} else {
						loadedPlaylist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty name,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel intent can reach the file during the write.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so getStatus called elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads what setStatus last committed, so it reports the last step even after the service has
	 * stopped; it returns UNKNOWN when nothing was stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Passing 0 disables the age check, so loads started this way accept a file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542324_PlaylistManager.class);
		intent.putExtra(Audio542324_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio542324_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L /* no age limit */);
		return intent;
	}

	/**
	 * The status name is always included; the file name and playlist id are added only when
	 * non-null, so receivers must allow for missing extras.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
