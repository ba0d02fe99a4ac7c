/*
 * Runs playlist work on a background worker: it loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves a playlist to a file. Each request arrives as an
 * intent whose action name is built from getPrefix(), and onHandleIntent dispatches it to
 * loadPlaylist, the inline expand code, or savePlaylist. Progress goes into the status field and
 * is also written to shared preferences, so the static isLoading, isSaving and isExpanding checks
 * can read it through any ContextWrapper without a service instance. Outcomes are reported through
 * local broadcasts, and a successfully loaded or expanded playlist becomes the static
 * currentPlaylist. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after each step.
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

/**
 * An intent service that manages playlists.
 */
public class Audio539161_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix, so changing it renames all of
     * them, and receivers must match the new names.
     */
    public static String getPrefix() {
        return "com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.";
    }

    /**
     * ACTION_CANCEL is acted on in onStartCommand before queuing; the other actions are handled on
     * the worker in onHandleIntent.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * The status is stored under this file and key so getStatus can read it from outside the
     * service, for example from an activity.
     */
    private static final String PREFS_NAME = "com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Extra keys use a different prefix from getPrefix() (no Audio539161 segment), so senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brivelio.musikdangdutoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it is shared with the rest of the app: load and expand replace it on success, and
     * expand and save both read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts put its name in
     * their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would apply its 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio539161_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A new loader replaces the field on each call, so a cancel from onStartCommand reaches the
     * loader now in use. The age is now minus the file's stored timestamp. With maxAge 86,400,000
     * and a timestamp 90,000,000 ms old, age exceeds the limit, so the result is STALE and null. A
     * negative age, where the timestamp lies in the future, is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = (time - playlistLoader.timestamp);
                    if (maxAgeMillisecs > 0) {
                        if ((age < 0) || (age > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // the loaded broadcast.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Returns null when the file is stale, missing, or unreadable. A cancelled or failed read
        // also returns null; a cancel leaves the status to the caller, a failure gives
        // ERROR_LOADING.
        return playlist;
    }

    /**
     * Lets other components choose the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent; the load and expand paths check it after their work.
     */
    private volatile boolean cancelRequested;

    public Audio539161_PlaylistManager() {
        super("Audio539161_PlaylistManager");
    }

    /**
     * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING. A null
     * filename leaves the filename extra out of the error broadcast. On success, PLAYLIST_SAVED
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so the broadcasts built next see it. commit() writes synchronously,
     * so getStatus readers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The current status name tells receivers which failure or cancel happened; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcastManager is set before the
        // handlers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; other loader work is cancelled
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a null or empty filename
                // moves it on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int; this default applies
                // only when the intent has no max-age extra.
                long defaultMaxAgeMillisecs = 24 * 60 * 60 * 1000;  // 24 hours
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel signal turns the result into CANCELLED_LOADING, replacing
                    // whatever status loadPlaylist set, even if a playlist was read.
                    if (cancelRequested || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = null;
                            broadcast = new Intent();
                            if (broadcast != null) {
                                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist here means loadPlaylist already stored STALE,
                            // NOT_FOUND or ERROR_LOADING, and that status name lets receivers tell
                            // these cases apart.
                            Intent broadcast = new Intent();
                            if (broadcast != null) {
                                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra(EXTRA_STATUS, status.name());
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from currentPlaylist; if none is set, the error broadcast has
                // neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist newPlaylist = null;
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so senders must supply all
                    // four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander =
                                        new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copying these fields lets the expanded playlist keep the
                                    // current playlist's folder, source, description and extra.
                                    playlistExpander.folder = playlist.folder;
                                    playlistExpander.source = playlist.source;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.extra = playlist.extra;
                                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion wins over a built result: newPlaylist is discarded
                    // and CANCELLED_EXPANDING is reported.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // The order is status EXPANDED, AudioService notified, currentPlaylist
                            // replaced, broadcast sent, then an optional save that moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            Intent broadcast = null;
                            if (newPlaylist != null) {
                                broadcast = new Intent();
                                if (broadcast != null) {
                                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = newPlaylist;
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            }
                            boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                            // An empty filename cancels the save. A null filename leaves the save
                            // requested, and savePlaylist then reports ERROR_SAVING.
                            if ("".equals(filename)) {
                                saveRequested = false;
                            }
                            if (saveRequested) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist once its arguments pass the
                // checks.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so a cancel takes effect while the
        // worker is still busy. It sets the flag, marks the loader cancelled, cancels the expander
        // and stops the service. The intent still goes to super and is queued, where
        // onHandleIntent does nothing with it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
