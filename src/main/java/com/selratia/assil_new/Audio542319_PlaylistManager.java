/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and records a status both in a volatile field and
 * in private shared preferences that other components read through getStatus. A load reads a
 * PlaylistFile, rejects it if its timestamp is too old, and publishes the result as the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources and may then save it, while a save writes currentPlaylist to a file. Cancel requests
 * arrive in onStartCommand on the main thread and flag the store and expander objects that the
 * worker thread is using, which is why those fields are volatile. Expand and save need
 * currentPlaylist to have been filled first, by a load, an earlier expand or setCurrentPlaylist.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542319_PlaylistManager extends IntentService {

  
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PREF_KEY = "STATUS";
	
  /**
   * File operation in progress, replaced by each load or save; cancel paths set its state to
   * CANCELLED so the worker can see it.
   */
  private volatile Playlist.PlaylistFile store ;
  
  /**
   * Expander of the latest expand request, kept so a cancel request or onDestroy can call cancel()
   * on it.
   */
  private volatile Playlist.PlaylistExpander expander ;
  
  /**
   * Set by a cancel request; checked after a load and before an expansion starts.
   */
  private volatile boolean cancelled ;

  private LocalBroadcastManager broadcaster ;
  
  /**
   * Static, so it outlives a single service instance and other classes can reach it through the
   * two accessors below; it holds the last loaded or expanded playlist, which expand and save take
   * as input.
   */
  private static Playlist currentPlaylist ;
  
  static void setCurrentPlaylist( Playlist playlist) {
  	currentPlaylist = playlist ;
  }
  
  static Playlist getCurrentPlaylist() {
  	return currentPlaylist ;
  }
  
  /**
   * Last status given to setStatus; onDestroy reads it to leave a running save alone, and the
   * broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN  ;
  
  public Audio542319_PlaylistManager() {
    super( "Audio542319_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
  	super.onCreate();
  	
  	this.broadcaster = LocalBroadcastManager.getInstance( this);
  }
  
  /**
   * Stops unfinished work when the service goes away, except that a file operation started while
   * the status is SAVING is left to run.
   */
  @Override
  public void onDestroy() {
  	// Cancel a running file operation unless the playlist is being saved
  	if( this.status != PlaylistStatus.SAVING
  			&& this.store != null 
  			&& ( this.store.isLoading() 
  						|| this.store.isSaving()
  				)
  			) 
  	{
  		this.store.state = Playlist.PlaylistFile.FileState.CANCELLED ;
  	}
  	// Cancel a running expansion
  	if( this.expander != null 
  			&& ( this.expander.isStarted() 
  					|| this.expander.isRunning()
  					)
  			)
  	{
  		this.expander.cancel() ;
  	}
  	super.onDestroy() ;
  }
  
  /**
   * Cancel requests are caught here because onStartCommand runs on the main thread as soon as the
   * intent arrives, whereas onHandleIntent would only get it after the current request has
   * finished.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId) {
  	// check if cancel 
  	if( intent != null ) {
  		final String action = intent.getAction() ;
  		if( ACTION_CANCEL.equals(action) ) {
  			this.cancelled = true ;
  			if( this.store != null )
  				this.store.state = Playlist.PlaylistFile.FileState.CANCELLED ; 
  			if( this.expander != null )
  				this.expander.cancel() ;
  			// Asks the system to stop the service, which leads to onDestroy and its own cancel
  			// checks.
  			this.stopSelf() ;
  		}
  	}
  	// Every intent, a cancel included, is still passed on and queued, so onHandleIntent later
  	// receives ACTION_CANCEL and does nothing with it.
  	return super.onStartCommand( intent, flags, startId) ;
  }

  /**
   * @see IntentService#onHandleIntent(Intent)
   */
  @Override
  protected void onHandleIntent( Intent intent) {
    if( intent != null) {
      final String action = intent.getAction() ;
      
      if( ACTION_LOAD.equals( action)) {
      	setStatus( PlaylistStatus.LOADING) ;
      	final String playlistFilename = intent.getStringExtra( EXTRA_FILENAME) ;
      	// Defaults to 86400000 ms, one day; createLoadIntent passes 0, which loadPlaylist treats
      	// as no age limit.
      	final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L) ;
        Playlist playlist = null ;
        
        if( playlistFilename != null
            && ! "".equals( playlistFilename) 
            ) {
          playlist = this.loadPlaylist(
          								playlistFilename, 
          								maxAge
          							) ;
          
          // Cancellation is checked after the load returns, so a playlist that was read
          // successfully is still thrown away if a cancel arrived meanwhile.
          if( this.cancelled 
          		|| ( this.store != null 
          				&& this.store.isCancelled()
          		   ) 
          		|| ( this.expander != null 
          				&& this.expander.isCancelled()
          				)
          	)
          { // was cancelled
          	this.setStatus( PlaylistStatus.CANCELLED_LOADING) ;
          	this.broadcastError( playlistFilename, null) ;
          } else if( playlist != null ) { // send notification success
          	if( playlist != null ) {
	          	Intent broadcast = new Intent() ;
	            broadcast.setAction( ACTION_PLAYLIST_LOADED) ;
	            broadcast.addCategory( Intent.CATEGORY_DEFAULT) ;

	          	// Only a successful, uncancelled load replaces currentPlaylist.
	          	currentPlaylist = playlist ;
	          	broadcast.putExtra( EXTRA_FILENAME, playlistFilename) ;
	          	broadcast.putExtra( 
	          			EXTRA_PLAYLIST_ID, 
	          			playlist.id
	          		) ;
	          	this.broadcaster.sendBroadcast( broadcast) ;                    
          	}
          } else { // send notification failure
          	// Reached when loadPlaylist returned null without a cancel, for example with status
          	// STALE, NOT_FOUND or ERROR_LOADING; receivers tell these apart through EXTRA_STATUS.
          	Intent broadcast = new Intent() ;
          	broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED) ;
          	broadcast.addCategory( Intent.CATEGORY_DEFAULT) ;
          	broadcast.putExtra( EXTRA_STATUS, this.status.name()) ;
          	broadcast.putExtra( EXTRA_FILENAME, playlistFilename) ;
          	this.broadcaster.sendBroadcast( broadcast) ;
          }
        } else { // no file name given
        	// A null or empty filename is an error, and no file is opened.
        	this.setStatus( PlaylistStatus.ERROR_LOADING) ;
        	this.broadcastError( playlistFilename, null) ;
        }
        
      } else if( ACTION_EXPAND.equals( action)) {
      	
      	this.setStatus( PlaylistStatus.EXPANDING) ;
      	// Read once into a local so that a concurrent setCurrentPlaylist cannot swap the input
      	// partway through.
      	final Playlist inPlaylist = currentPlaylist ;
      	if( inPlaylist != null ) {
	      	Playlist outPlaylist = null ;
	      	final String playlistId = inPlaylist.id ;
	      	// Each id defaults to 0 when absent, and 0 never names a resource, so callers must
	      	// supply all four ids or getStringArray throws.
	      	final int trackFilesResId = intent.getIntExtra(
	      		EXTRA_FILES_RES_ID, 
	      		0
	      		) ;
	      	final int titlesResId = intent.getIntExtra(
	      		EXTRA_TITLES_RES_ID, 
	      		0
	      		) ;
	      	final int descriptionsResId = intent.getIntExtra(
	      		EXTRA_DESCRIPTIONS_RES_ID, 
	      		0
	      		) ;
	      	final int trackTypesResId = intent.getIntExtra(
	      		EXTRA_TRACK_TYPES_RES_ID, 
	      		0
	      		) ;
	      	final String playlistFilename = intent.getStringExtra( EXTRA_FILENAME) ;
	      	// Saves only when the caller asks for it; a null filename passes this test, but
	      	// savePlaylist then rejects it and reports ERROR_SAVING.
	      	final boolean storeAfterExpand = ! "".equals( playlistFilename) 
	      			&& intent.getBooleanExtra( 
	      					EXTRA_SAVE_AFTER_EXPANDING, 
	      					false
	      				) 
	      			;
	      	// Snapshot of the cancel flag taken before expanding, so the final checks can tell a
	      	// cancel that was already reported from one that came during expansion.
	      	final boolean cancelledBeforeExpand = this.cancelled ;
	      	if( cancelledBeforeExpand ) { // was cancelled
	      		this.setStatus( PlaylistStatus.CANCELLED_EXPANDING) ;
	      		this.broadcastError( null, inPlaylist.id) ;
	      	} else if( inPlaylist != null ) {
	      		Resources res = this.getResources() ;
	      		if( res != null ) {
	      			this.expander = new Playlist.PlaylistExpander( 
	      					inPlaylist.id,
	      					inPlaylist.title
	      				) ;
	      			if( this.expander != null ) {
	      				final String[] trackFiles = res.getStringArray( trackFilesResId) ;
	      				final String[] titles = res.getStringArray( titlesResId) ;
	      				final String[] descriptions = res.getStringArray( descriptionsResId) ;
	      				final String[] trackTypes = res.getStringArray( trackTypesResId) ;
	      				// The new playlist keeps the input's id, title, description, dates and
	      				// tracksFilename; only its tracks come from the resource arrays.
	      				this.expander.description = inPlaylist.description ;
	      				this.expander.endDate = inPlaylist.endDate ;
	      				this.expander.startDate = inPlaylist.startDate ;
	      				this.expander.tracksFilename = inPlaylist.tracksFilename ;
	      				outPlaylist = this.expander.addTracks( 
	      							trackFiles, 
	      							titles,
	      							descriptions, 
	      							trackTypes
	      					).build() ;
	      			}
	      		}
	      	}
	      	// Check if cancelled again
	      	if( cancelledBeforeExpand ) {
	      		// already reported above
	      	} else if( this.expander != null 
	      			&& this.expander.isCancelled() 
	      		)
	      	{ // Cancelled
	      		// A cancel that arrives during addTracks or build discards the result and leaves
	      		// currentPlaylist unchanged.
	      		this.setStatus( PlaylistStatus.CANCELLED_EXPANDING) ;
	      		this.broadcastError( null, playlistId) ;
	      	} else if( outPlaylist != null ) {
	      		this.setStatus( PlaylistStatus.EXPANDED) ;
	          // AudioService is told first, then currentPlaylist is replaced and the broadcast
	          // sent, and only after that does the optional save write outPlaylist.
	          AudioService.onPlaylistExpanded(outPlaylist) ;
	          if( outPlaylist != null ) {
		          Intent broadcast = new Intent() ;
		          broadcast.setAction( ACTION_PLAYLIST_EXPANDED) ;
		          broadcast.addCategory( Intent.CATEGORY_DEFAULT) ;
		          currentPlaylist = outPlaylist ;
		          broadcast.putExtra( EXTRA_PLAYLIST_ID, outPlaylist.id) ;
		          this.broadcaster.sendBroadcast( broadcast) ;
	          }
	          if( storeAfterExpand ) {
	          	this.savePlaylist( outPlaylist, playlistFilename) ;
	          }
	      	} else {
	      		// Reached when no playlist was built, for example when getResources returned null.
	      		this.setStatus( PlaylistStatus.ERROR_EXPANDING) ;
	      		this.broadcastError( null, playlistId) ;
	      	}
      	} else { // no playlist to expand
      		this.setStatus( PlaylistStatus.ERROR_EXPANDING) ;
      		this.broadcastError( null, null) ;
      	}
      } else if( ACTION_SAVE.equals( action)) {
      	this.setStatus( PlaylistStatus.SAVING) ;
      	final String playlistFilename = intent.getStringExtra( EXTRA_FILENAME) ;
        // Uses whatever currentPlaylist holds; if it is null or the filename is missing,
        // savePlaylist reports ERROR_SAVING.
        this.savePlaylist( currentPlaylist, playlistFilename) ;
      } else if( ACTION_CANCEL.equals(action) ) {
      	// handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only if the file loaded, was neither cancelled nor failed, and is not
   * stale; otherwise it returns null and the status says why. With maxAge 86400000 and a timestamp
   * 25 hours old, age is 90000000, more than maxAge, so the status becomes STALE; a timestamp in
   * the future gives a negative age and is also STALE, and a maxAge of 0 or less skips the check.
   */
  private Playlist loadPlaylist(
	  String playlistFilename,
		long maxAge
  ) {
  	// A new PlaylistFile for each load, kept in the field so the cancel paths can reach it.
  	this.store = new Playlist.PlaylistFile() ;
  	Playlist playlist = null ;
  	
  	if( this.store != null ) {
    	try {
    		// Taken before the load, so the time spent reading does not count toward the file's
    		// age.
    		final long now = System.currentTimeMillis() ;
    		this.store.load( this, playlistFilename) ;
				// If the store was cancelled or failed, the status stays LOADING and null is
				// returned.
				if( ! this.store.isCancelled() && ! this.store.hasFailed() ) {
					long age = now - this.store.timestamp ;
					if( maxAge > 0 
							&& ( age < 0 || age > maxAge )
							) {
						this.setStatus( PlaylistStatus.STALE) ;
					} else {
						playlist = this.store.toPlaylist( this) ;
						this.setStatus( PlaylistStatus.FRESH) ;
						AudioService.onPlaylistLoaded( playlist) ;
					}
				}
			} catch( FileNotFoundException e) {
				this.setStatus( PlaylistStatus.NOT_FOUND) ;
			} catch( IOException e) {
				e.printStackTrace() ;
				this.setStatus( PlaylistStatus.ERROR_LOADING) ;
			}
    }
  	return playlist ;
  }
  
  /**
   * On success it broadcasts ACTION_PLAYLIST_SAVED and returns early; a null playlist, a null or
   * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(
  	Playlist playlist,
  	String playlistFilename
  ) {
  	if( playlist != null
      && playlistFilename != null
      && ! "".equals( playlistFilename) 
      ) {
      // save it to a file
    	this.setStatus( PlaylistStatus.SAVING) ;
    	this.store = new Playlist.PlaylistFile( playlist) ;
      if( this.store == null ) {
      	return ;
      }
      try {
				this.store.save( this, playlistFilename) ;
				this.setStatus( PlaylistStatus.SAVED) ;
				
	        Intent broadcast = new Intent() ;
	        broadcast.setAction( ACTION_PLAYLIST_SAVED) ;
	        broadcast.addCategory( Intent.CATEGORY_DEFAULT) ;
	        broadcast.putExtra( EXTRA_FILENAME, playlistFilename) ;
	        this.broadcaster.sendBroadcast( broadcast) ;
	        return ;
			} catch( IOException e) {
				 e.printStackTrace() ;
			}
    }
  	this.setStatus( PlaylistStatus.ERROR_SAVING) ;
  	this.broadcastError( playlistFilename, null) ;
  }
  
  /**
   * Writes with commit(), which is synchronous, so the value is stored before the worker
   * continues; the preference file name must match the one getStatus reads.
   */
  private void setStatus( PlaylistStatus status) {
  	this.status = status ;
  	SharedPreferences prefs = this.getSharedPreferences(
  		PACKAGE + '.' + CLASSNAME,
  		Context.MODE_PRIVATE
  		) ;
  	if( prefs != null ) {
  		SharedPreferences.Editor editor = prefs.edit() ;
  		if( editor != null ) {
  			editor.putString( PREF_KEY, status.name()) ;
  			editor.commit() ;
  		}
  	}
  }
  
  /**
   * Returns UNKNOWN when no status has been stored; valueOf throws if the stored string is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus getStatus(
  	ContextWrapper context
  ) {
  	PlaylistStatus status = PlaylistStatus.UNKNOWN ;
  	SharedPreferences prefs = context.getSharedPreferences(
  		PACKAGE + '.' + CLASSNAME,
  		Context.MODE_PRIVATE
  	) ;
  	if( prefs != null && prefs.contains( PREF_KEY) ) {
  		status = PlaylistStatus.valueOf( prefs.getString(
  			PREF_KEY,
  			PlaylistStatus.UNKNOWN.name()
  		)) ;
  	}
  	return status ;
  }
  
  static boolean isExpanding(
  	ContextWrapper context
  ) {
  	return getStatus( context) == PlaylistStatus.EXPANDING ;
  }
  
  static boolean isLoadingOrExpanding( ContextWrapper context) {
  	PlaylistStatus status = getStatus( context) ;
  	return status == PlaylistStatus.LOADING 
  			|| status == PlaylistStatus.EXPANDING 
  			;
  }
  
  static boolean isSavingOrExpanding( ContextWrapper context) {
  	PlaylistStatus status = getStatus( context) ;
  	return status == PlaylistStatus.SAVING
  			|| status == PlaylistStatus.EXPANDING 
  			;
  }
  
  public static String getActionPrefix() { return ACTION_PREFIX ; }
  /**
   * Creates an intent that makes this service load the given playlist file,
   * whatever its age.
   */
  static Intent createLoadIntent(
  	Context context,
  	String filename
  ) {
    Intent intent = new Intent( ACTION_LOAD, null, context, Audio542319_PlaylistManager.class) ;
    intent.putExtra( EXTRA_FILENAME, filename) ;
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L) ;
    
    return intent ;
  }

	/**
	 * Action strings are built with CLASSNAME, but extras use the prefix PACKAGE plus
	 * ".PlaylistManager.", so senders and receivers must use these constants rather than build the
	 * strings themselves.
	 */
	public static final String
		PACKAGE = "com.selratia.assil_new",
		CLASSNAME = "Audio542319.PlaylistManager",
		ACTION_PREFIX = PACKAGE + '.' + CLASSNAME + '.',
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		
		ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.",
		
		ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST 
				+ "PLAYLIST_LOADED"			,
		ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST 
				+ "PLAYLIST_NOT_LOADED"			,
		ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED"			,
		ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED"			,
		ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR",
		
		EXTRA_PREFIX = PACKAGE + ".PlaylistManager.",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"
		;
  
  /**
   * Sends ACTION_ERROR carrying the current status name; the filename and playlist id are added
   * only when non-null, so receivers must treat both as optional.
   */
  private void broadcastError(
  	String filename,
  	String playlistId
	) {
  	Intent broadcast = new Intent() ;
  	broadcast.setAction( ACTION_ERROR) ;
  	broadcast.addCategory( Intent.CATEGORY_DEFAULT) ;
  	broadcast.putExtra( EXTRA_STATUS, this.status.name()) ;
  	if( filename != null )
  		broadcast.putExtra( EXTRA_FILENAME, filename) ;
		if( playlistId != null )
			broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId) ;
  	this.broadcaster.sendBroadcast( broadcast) ;
  }
}
