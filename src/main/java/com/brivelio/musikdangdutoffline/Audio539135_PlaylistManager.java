/*
 * Loads, expands and saves one playlist on the IntentService worker thread, choosing the work by
 * the intent action (LOAD, EXPAND or SAVE) and reporting each outcome as a local broadcast.
 * Progress is kept in the volatile status field and also written to SharedPreferences, so the
 * static helpers can read it from other components. The playlist last loaded or expanded sits in a
 * static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL
 * is caught in onStartCommand on the main thread, where it flags the running loader or expander
 * and stops the service.
 */
package com.brivelio.musikdangdutoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539135_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and kept after the service is destroyed while the process lives;
	 * LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is never cleared for this instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields, volatile, so onStartCommand and onDestroy on the main thread can cancel the
	 * work that onHandleIntent is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor required by Android framework.
	 */
	public Audio539135_PlaylistManager() {
		super("Audio539135_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAge > 0), so a
	 * saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio539135_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio539135_PlaylistManager.class);
		intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed; the status
	 * set here tells which, except that a cancel without an exception leaves it at LOADING for
	 * the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			// The clock is read before loading, so the age is measured from when the request
			// started.
			long currentMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!(loader.isCancelled() || loader.hasFailed())) {
				// Example: with the 24 h default, a file saved 30 minutes ago has age 1,800,000 ms
				// and is read; a timestamp in the future gives a negative age and counts as stale.
				long age = currentMillis - loader.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing is stored yet; the stored text comes from setStatus as an enum
	 * name, and valueOf throws IllegalArgumentException for any other text.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brivelio.musikdangdutoffline.Audio539135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String enumValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(enumValue);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.brivelio.musikdangdutoffline.Audio539135.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The do-while(false) lets each failure break out to the shared ERROR_SAVING path; a null
	 * playlist, or a null or empty filename, reaches it without SAVING ever being set.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		do {
			if (playlist == null || filename == null || "".equals(filename)) break;
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(Audio539135_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(saved);
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
				break;
			}
		} while (false);
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.brivelio.musikdangdutoffline.Audio539135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(Audio539135_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, not a live service, so if the process dies mid-load LOADING
	 * stays stored until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every sendBroadcast call in this class relies on this being set first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left running so a save is not marked cancelled; the expander
		// is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action has its own do-while(false) block: a matching block returns, a non-matching
		// one breaks to the next test.
		if (intent == null) return;
		String action = intent.getAction();
		do {
			if (!(Audio539135_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) break;
			// LOADING is stored before the filename is checked, so a bad request still passes
			// through LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 24 h.
			long maxAge = intent.getLongExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel that arrives after loadPlaylist has read the file still ends here, so
			// currentPlaylist is not replaced and PLAYLIST_LOADED is not sent; an expander
			// cancelled earlier in this instance also counts.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction(Audio539135_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loaded.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", filename);
					loaded.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loaded);
				}
			} else {
				// The STATUS extra carries the reason loadPlaylist stored, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent notLoaded = new Intent();
				notLoaded.setAction(Audio539135_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.STATUS", status.name());
				notLoaded.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notLoaded);
			}
			return;
		} while (false);
		do {
			if (!(Audio539135_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) break;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist source = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Resource IDs of the four string arrays handed to the expander; a missing extra
			// leaves 0, which getStringArray rejects with Resources.NotFoundException.
			int resIds[] = new int[4];
			resIds[0] = intent.getIntExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			resIds[1] = intent.getIntExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			resIds[2] = intent.getIntExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			resIds[3] = intent.getIntExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME");
			// Saving needs SAVE_AFTER_EXPANDING; an empty filename blocks it here, while a null
			// one gets through and savePlaylist reports ERROR_SAVING.
			boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			String playlistId = source.id;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the source id and name and is given its folder,
					// source, description and extra, so the expanded playlist keeps them.
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						String files[] = res.getStringArray(resIds[0]),
								titles[] = res.getStringArray(resIds[1]),
								descriptions[] = res.getStringArray(resIds[2]),
								trackTypes[] = res.getStringArray(resIds[3]);
						expander.folder = source.folder;
						expander.source = source.source;
						expander.description = source.description;
						expander.extra = source.extra;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel takes precedence over a playlist that was already built, which is then
			// dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent expanded = new Intent();
					expanded.setAction(Audio539135_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expanded.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(expanded);
				}
				// Saving runs after the broadcast, so the stored status moves EXPANDED, SAVING,
				// then SAVED or ERROR_SAVING.
				if (save) savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} while (false);
		do {
			if (!(Audio539135_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) break;
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME");
			// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			return;
		} while (false);
		// A CANCEL intent is still queued by super.onStartCommand and lands here, where nothing
		// further is done.
		if ((Audio539135_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			// CANCEL is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it takes effect at once while onHandleIntent may still be
		// busy on the worker; the loader is stopped by setting its state directly.
		if (intent != null && (Audio539135_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The intent is passed on and queued for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
}
