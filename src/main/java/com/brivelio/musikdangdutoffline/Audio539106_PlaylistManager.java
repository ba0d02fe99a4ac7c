/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through in-process local broadcasts. Every step writes a PlaylistStatus name into
 * private shared preferences, so other components can poll progress with getStatus, isLoading,
 * isSaving and isExpanding without binding to the service. A successful load or expansion is kept
 * in the static loadedPlaylist, which the expand and save actions then read, so those actions rely
 * on an earlier load. A cancel request is seen in onStartCommand on the main thread, which sets
 * volatile flags and loader/expander state that the worker checks between steps.
 */
package com.brivelio.musikdangdutoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// -----------------------------------------------------------------------------
// Allows the caller to load a playlist from file to memory, and to save to a 
// file.
//
// The state of the load/save operation is stored in the shared preferences.
// The caller should use the isLoading(), isSaving() and isExpanding() class
// operations to query the loading/saving/expansion state, and the
// getLoadedPlaylist() to obtain the loaded playlist.
//
// To use this class, create an explicit intent identifying the action to be 
// taken.
//
// [Load]
//
// Intent.putExtra(FILENAME_EXTRA, "test_playlist");
// Intent.setAction(ACTION_LOAD);
//
// [Save]
//
// Intent.putExtra(FILENAME_EXTRA, "test_playlist_save");
// Intent.setAction(ACTION_SAVE);
//
// [Expand]
//
// Expand the currently loaded playlist. The expanded playlist can then be
// obtained by a call to getLoadedPlaylist().
//
// This assumes that a playlist has been loaded. The contents for each item are
// taken from the four string array resources (files, titles, descriptions and
// track types) specified by the caller.
//
// [Cancel]
//
// Intent.setAction(ACTION_CANCEL);
// -----------------------------------------------------------------------------
public class Audio539106_PlaylistManager
	extends IntentService
{
	private static final String PACKAGE_NAME = "com.brivelio.musikdangdutoffline.Audio539106";
	static final String ACTION_PREFIX                   		= PACKAGE_NAME + ".PlaylistManager.";
	private static final String PREFS_NAME                  	= PACKAGE_NAME + ".PlaylistManager";
	/**
	 * Extra keys use a different prefix from the action, broadcast and preference names, so
	 * receivers must use these constants rather than building keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX                	= "com.brivelio.musikdangdutoffline.PlaylistManager.";

	/**
	 * Every action and broadcast name below is built from this prefix, so an IntentFilter can
	 * match them by these constants.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	final static String ACTION_LOAD                     		= getActionPrefix() + "action.LOAD";
	final static String ACTION_SAVE                     		= getActionPrefix() + "action.SAVE";
	final static String ACTION_EXPAND                   		= getActionPrefix() + "action.EXPAND";
	final static String ACTION_CANCEL                   		= getActionPrefix() + "action.CANCEL";
	public final static String PLAYLIST_LOADED_ACTION			= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED_ACTION		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED_ACTION 		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED_ACTION			= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String ERROR_ACTION						= getActionPrefix() + "broadcast.ERROR";
	final static String FILENAME_EXTRA						    = EXTRA_PREFIX + "extra.FILENAME";
	public final static String STATUS_EXTRA 					= EXTRA_PREFIX + "extra.STATUS";
	public final static String PLAYLIST_ID_EXTRA 				= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String FILES_RES_ID_EXTRA				= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String TITLES_RES_ID_EXTRA				= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_EXTRA		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID_EXTRA			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA                = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * 24 hours, or 86,400,000 ms. It applies when a load intent carries no max-age extra; a file
	 * older than this is reported as STALE instead of being read.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so it outlives a single service instance. Load and expand results replace it, and
	 * expand and save read it as their input.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				                   Audio539106_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load started through this
		// helper accepts the file however old it is.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	// -----------------------------------------------------------------------------
	// Default constructor
	// -----------------------------------------------------------------------------
	public Audio539106_PlaylistManager()
	{
		super("Audio539106_PlaylistManager");
	}
	
	// -------------------------------------------------------------------------
	// Load the playlist from file.
	// -------------------------------------------------------------------------
	private Playlist loadPlaylist(final String playlistFile, 
							      final long maxAgeMilliSecs)
	{
		// Returns null for every outcome except a fresh, successful read. The reason is left in
		// the stored status for onHandleIntent to put in its broadcast.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
    		try
    		{
                // The start time is taken before the load, so the age is measured from when the
                // request began, not from when reading finished.
                final long started = System.currentTimeMillis();
    			playlistLoader.load(this, playlistFile);
    			
    			// A cancelled or failed load returns null. A cancel leaves the stored status for the
    			// caller to replace; a failure stores ERROR_LOADING.
    			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
    			{
    				final long lastModified = playlistLoader.timestamp;
                    // Example: a file written 30 hours before the start gives an age of
                    // 108,000,000 ms. That exceeds the 86,400,000 ms default, so the status
                    // becomes STALE and null is returned. A timestamp after the start gives a
                    // negative age, which is also stale unless the limit is zero or less.
                    final long ageMilliSecs = started - lastModified;
    				if ((maxAgeMilliSecs <= 0) ||
                        ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs)))
    				{
    					// The contents are read only after the age check has passed, and
    					// AudioService is told about the playlist before onHandleIntent stores and
    					// broadcasts it.
    					playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
    					
                        // Inform the AudioService that a playlist has been successfully loaded.
                        AudioService.onPlaylistLoaded(playlist);
    				}
    				else
    				{
                        setStatus(PlaylistStatus.STALE);
                    }
    			}
    		}
    		catch(FileNotFoundException e)
    		{
    			// FileNotFoundException is a subclass of IOException, so this catch must come
    			// first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		
		return playlist;
	}

	// -------------------------------------------------------------------------
	// Accessor for the playlist manager status.
	// Note: getSharedPreferences() may wait for disk I/O to complete.
	// -------------------------------------------------------------------------
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	// -------------------------------------------------------------------------
	// Used to inform the Playlist Manager that the playlist loaded has changed.
	// -------------------------------------------------------------------------
	static void setLoadedPlaylist(final Playlist thePlaylist)
	{
		loadedPlaylist = thePlaylist;
	}

	// -------------------------------------------------------------------------
	// Save the specified playlist to file.
	// -------------------------------------------------------------------------
	private void savePlaylist(final Playlist playlist, final String playlistFile)
	{
		// A null playlist, such as a save requested before any load, or a null or empty filename
		// ends with ERROR_SAVING and an error broadcast, without touching any file.
		if ((playlist == null) || (playlistFile == null) || "".equals(playlistFile))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The loader is kept in the shared field while saving. onDestroy does not cancel it while
		// the status is SAVING, so a save in progress is not cut off there.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader != null)
		{
    		try
    		{
    			playlistLoader.save(this, playlistFile);
    			// SAVED is stored before the broadcast is sent, so a receiver that polls the
    			// status sees the finished state.
    			setStatus(PlaylistStatus.SAVED);
    			
    			final Intent intent = new Intent();
    	                
    	        intent.setAction(PLAYLIST_SAVED_ACTION);
    	        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	        intent.putExtra(FILENAME_EXTRA, playlistFile);
    			broadcastManager.sendBroadcast(intent);
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();

    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(playlistFile, null);
    		}
		}
	}

	// -------------------------------------------------------------------------
	// Set the status of the playlist manager.
	// -------------------------------------------------------------------------
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;

		// commit() writes synchronously. The new status is therefore on disk before the worker
		// moves on, so another component calling getStatus sees the same step the service has
		// reached.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();			
			}
		}
	}
	
	// -------------------------------------------------------------------------
	// Inform the caller of the error.
	// -------------------------------------------------------------------------
	private void broadcastError(final String playlistFile, String playlistId)
	{
		final Intent intent = new Intent();
        
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status tells receivers which failure or cancel occurred, for example
        // ERROR_SAVING or CANCELLED_LOADING. The filename and playlist id are added only when
        // known.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (playlistFile != null) intent.putExtra(FILENAME_EXTRA, playlistFile);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	// -------------------------------------------------------------------------
	// Accessor for the most recently loaded playlist.
	// -------------------------------------------------------------------------
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	// -------------------------------------------------------------------------
	// Accessor for the playlist manager expanding state. A flag that indicates
	// whether an expansion operation is currently in place. 
	// -------------------------------------------------------------------------
	static boolean isExpanding(final ContextWrapper context)
	{
		// This is true only while an expansion is under way. isLoading and isSaving also count
		// EXPANDING as busy.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// -------------------------------------------------------------------------
	// Accessor for the playlist manager loading state. A flag that indicates
	// whether a playlist loading/expansion operation is currently in place. 
	// -------------------------------------------------------------------------
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	// -------------------------------------------------------------------------
	// Accessor for the playlist manager saving state. A flag that indicates
	// whether a playlist saving/expansion operation is currently in place. 
	// -------------------------------------------------------------------------
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The manager is created in onCreate, so it exists before the first onHandleIntent call.
		// Every broadcast from this service stays inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// -------------------------------------------------------------------------
	// Necessary clean-up.
	// -------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish. A pending or running load is marked CANCELLED
    	// directly, and an expander is cancelled through its own method.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
    	{
    		if (playlistLoader.isRunning() || playlistLoader.isPending()) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (playlistExpander != null)
    	{
    		if (playlistExpander.isRunning() || playlistExpander.isPending()) playlistExpander.cancel();
    	}

		super.onDestroy();
    }

	// -------------------------------------------------------------------------
	// Handle intents passed in to the IntentService.
	// -------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(final Intent intent)
	{
    	// The worker may be handed a null intent; there is nothing to do then, and the stored
    	// status is left as it was.
    	if (intent == null) return;

    	final String action = intent.getAction();

    	if (ACTION_LOAD.equals(action))
    	{
    		// LOADING is stored first so that isLoading reports true for the whole of the request.
    		setStatus(PlaylistStatus.LOADING);

            String playlistFile = intent.getStringExtra(FILENAME_EXTRA);
            long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS); 

	    	Playlist playlist = null;

	    	if ((playlistFile != null) && !"".equals(playlistFile))
	    	{
	    		playlist = loadPlaylist(playlistFile, maxAgeMilliSecs);
	    	}
	    	else
	    	{
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(playlistFile, null);
	    		return;
	    	}

			// The cancel flag or a cancelled loader or expander overrides any result. Such a
			// request ends as CANCELLED_LOADING with an error broadcast, not as a loaded or
			// not-loaded broadcast.
			if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
				((playlistExpander == null) || !playlistExpander.isCancelled()))
			{
    			// Broadcast results of playlist loading.
        		if (playlist != null)
        		{
    				if (playlist != null)
    				{
    	    			final Intent loaded = new Intent();
    	                
    					loaded.setAction(PLAYLIST_LOADED_ACTION);
    					loaded.addCategory(Intent.CATEGORY_DEFAULT);
    
    					// The playlist is stored before the broadcast so that a receiver calling
    					// getLoadedPlaylist gets this playlist.
    					setLoadedPlaylist(playlist);
        						
    					loaded.putExtra(FILENAME_EXTRA, playlistFile);
    					loaded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
    	
    					broadcastManager.sendBroadcast(loaded);
    				}
        		}
	    		else
	    		{
	    			final Intent notLoaded = new Intent();
	                
	    			notLoaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
	    			notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	
					// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING. It lets receivers tell an old file from a missing or
					// unreadable one.
					notLoaded.putExtra(STATUS_EXTRA, status.name());
	    			notLoaded.putExtra(FILENAME_EXTRA, playlistFile);
			
					broadcastManager.sendBroadcast(notLoaded);
	    		}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
			}
    	}
    	else if (ACTION_EXPAND.equals(action))
    	{
    		setStatus(PlaylistStatus.EXPANDING);

	    	// Expansion works on whatever playlist the last load or expansion stored. Without one,
	    	// the request ends as ERROR_EXPANDING with neither filename nor id.
	    	Playlist baseList = loadedPlaylist;
    		Playlist expandedPlaylist = null;

	    	if (baseList != null)
	    	{
	    		final String id = baseList.id;
	    		
	    		// The four string array ids must name resources in this app, because each one is
	    		// read with getStringArray below.
	    		int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	    		int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	    		int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	    		int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
		
	    	    // Check to see whether we need to save the newly expanded playlist to file.
	    		String playlistFile = intent.getStringExtra(FILENAME_EXTRA);
	    	    // A null filename passes this empty-string test. With the save flag set,
	    	    // savePlaylist then rejects it and stores ERROR_SAVING after the expansion has
	    	    // succeeded.
	    	    final boolean saveAfterExpanding = (!"".equals(playlistFile) &&
	    	    		                	        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

	    	    if (!cancelled)
	    	    {
					if (baseList != null)
					{
						Resources res = getResources();
		    			
						if (res != null)
						{
							// The new playlist keeps the base id and name. The folder, source,
							// description and extra fields are copied from the base just below.
							playlistExpander = new Playlist.PlaylistExpander(baseList.id, baseList.name);
							if (playlistExpander != null)
							{
				    			String files[] = res.getStringArray(filesResId);
				    			String titles[] = res.getStringArray(titlesResId);
				    			final String descriptions[] = res.getStringArray(descriptionsResId);
				    			final String trackTypes[] = res.getStringArray(trackTypesResId);
				    			
				    			playlistExpander.folder = baseList.folder;
				    			playlistExpander.source = baseList.source;
				    			playlistExpander.description = baseList.description;
				    			playlistExpander.extra = baseList.extra;
		
				    			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	    	    }
	    	    else
	    	    {
	    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    	// A cancel that arrives before expansion starts stops the request here, and
	    	    	// the error broadcast carries the base playlist's id.
	    	    	broadcastError(null, baseList.id);
	    	    	return;
	    	    }

	    	    // Cancellation is checked before success, so an expander cancelled mid-way is
	    	    // reported as cancelled even if it returned a playlist.
	    	    if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
	    	    else if (expandedPlaylist != null)
	    	    {
	    	    	setStatus(PlaylistStatus.EXPANDED);

	    	        // Inform the AudioService that a playlist has been successfully expanded.
	    	        AudioService.onPlaylistExpanded(expandedPlaylist);
	    	        
	    	    	if (expandedPlaylist != null)
	    	    	{
						final Intent expanded = new Intent();
				                
				        expanded.setAction(PLAYLIST_EXPANDED_ACTION);
				        expanded.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one before the broadcast, so
						// later save and expand requests use it.
						setLoadedPlaylist(expandedPlaylist);
					    	
						expanded.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
				
						broadcastManager.sendBroadcast(expanded);
	    	    	}

					// The save overwrites the EXPANDED status with SAVING and then SAVED or
					// ERROR_SAVING, so pollers see the outcome of the save.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, playlistFile);
	    	    }
	    	    else
	    	    {
	    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	    	broadcastError(null, id);
	    	    }
	    	}
	    	else
	    	{
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);	    		
	    		broadcastError(null, null);
	    	}
    	}
    	else if (ACTION_SAVE.equals(action))
    	{
    		setStatus(PlaylistStatus.SAVING);
            // Saves the playlist last stored by a load or expansion. savePlaylist stores SAVING
            // again or fails with ERROR_SAVING when nothing is loaded.
            savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
    	}
    	else if (ACTION_CANCEL.equals(action))
    	{
    		// Cancelling is handled in onStartCommand().
    	}
	}
	
	// -------------------------------------------------------------------------
	// Called at start of each command.
	// -------------------------------------------------------------------------
    @Override
	public int onStartCommand(final Intent intent,
							  final int flags,
							  final int startId)
	{
	    // This runs on the main thread before the intent joins the worker's queue. A cancel
	    // therefore takes effect while an earlier request is still running, instead of waiting its
	    // turn.
	    if (intent != null)
	    {
	    	if (ACTION_CANCEL.equals(intent.getAction()))
	    	{
	    		cancelled = true;
	    		
	    		if (playlistLoader != null)
	    		{
	    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    		if (playlistExpander != null)
	    		{
	    			playlistExpander.cancel();
	    		}

				// stopSelf() without a start id stops the service even if more requests are
				// queued. onDestroy then cancels any loader or expander still active.
				stopSelf();
	    	}
	    }
		
		// The superclass queues every intent, cancel included, for onHandleIntent; a cancel intent
		// does nothing more there.
		return super.onStartCommand(intent,  flags,  startId);
	}
}
