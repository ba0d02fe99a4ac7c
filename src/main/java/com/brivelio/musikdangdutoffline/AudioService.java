/*
 * Runs playback as a started service. Commands arrive as intents in onStartCommand and become
 * play, pause, stop, previous or next. Each state change is broadcast locally and copied to the
 * playlist and the foreground notification. A PLAY for a list that is not loaded fires the list's
 * load PendingIntent and waits; the list then arrives through the static onPlaylistLoaded, which
 * moves to the main thread and finds the service through a weak static reference. Each track gets
 * a new MediaPlayer, fed from the assets, a pinned cached file or the network and prepared
 * asynchronously; completion advances the playlist and errors stop the service.
 */
package com.brivelio.musikdangdutoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

// The background player: plays the tracks of one playlist with MediaPlayer and reports through
// local broadcasts.
public class AudioService extends Service {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.brivelio.musikdangdutoffline.audio.action.";
    private static final String BROADCAST = "com.brivelio.musikdangdutoffline.broadcast.";
    private static final String EXTRA = "com.brivelio.musikdangdutoffline.extra.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the managers' static calls; they come on a worker thread.
    private static WeakReference<AudioService> instance = new WeakReference<>(null);

    // With setAutoStart(true), the index the playlist starts at.
    public int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set only by the prepared listener and cleared by releasePlayer; position, duration and seek
     * are answered only while it is true.
     */
    private boolean prepared;
    /**
     * True when the data source is the item's own uri, meaning neither an asset nor a cached copy.
     */
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Kept from the last PLAY intent that carried it and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    // A PLAY waiting for its playlist to be loaded by a playlist manager.
    private String pendingId;
    /**
     * The TRACK_INDEX of the waiting PLAY; it may be -1, which play turns into the current or
     * first track.
     */
    private int pendingIndex;
    /**
     * Registered only when the PLAY carried a manager prefix; clearPending unregisters it.
     */
    private BroadcastReceiver loadReceiver;

    // The cache service, for the downloaded copy of a remote track.
    private AudioCacheController cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Only a ServiceBinder is accepted; anything else leaves cache null, so getCachedPath
            // finds nothing and remote tracks are streamed.
            cache = service instanceof ServiceBinder ? (AudioCacheController) ((ServiceBinder<?>) service).serviceReference.get() : null;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cache = null;
        }
    };

    public static void onPlaylistLoaded(final Playlist playlist) {
        // The post moves the call to the main thread, where the lifecycle callbacks and player
        // listeners of this service also run.
        new Handler(Looper.getMainLooper()).post(() -> {
            final AudioService service = instance.get();
            if (service != null && playlist != null) {
                service.playlistLoaded(playlist);
            }
        });
    }

    // An expanded list is adopted as a freshly loaded copy is, so playback goes on with its tracks.
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts the cache service if needed; until onServiceConnected runs,
        // cache is null and remote tracks are streamed.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The waiting receiver is unregistered first, so a late PLAYLIST_LOADED cannot reach play
        // on a destroyed service.
        clearPending();
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        // Cleared only if it still points here, so a newer instance that has replaced it is kept.
        if (instance.get() == this) {
            instance = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // A null intent gives a null action, which matches no branch, so the call only returns.
        if (getPlayAction().equals(action)) {
            // Without the extra the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load is requested only when both id and load intent are given and no list with
            // that id is held; otherwise the held list is played, e.g. PLAY with id X while list X
            // is held goes straight to play(index).
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                requestPlaylist(id, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), load, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // previous and advance move the playlist's index themselves; startTrack then loads
            // whatever index they chose.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL wraps from the last track to the first, so NEXT on the last track of a
            // 3-track list plays track 0.
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it; a new PLAY intent is needed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Only true, with a playlist already set, starts playback; false does not stop a playing
     * track.
     */
    public void setAutoStart(final boolean autoStart) {
        if (autoStart && playlist != null) {
            play(startIndex);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * -1 while no track is prepared, e.g. during Preparing or after stop.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    // The now-playing text: the track title, or its uri when it has none.
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the uri, which may itself be null.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void seekTo(final int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    // Preparing a track, or waiting for its playlist to load.
    public boolean isActive() {
        return state == PlayerState.Preparing || pendingId != null;
    }

    // The current track comes over the network, not from the assets or the cache.
    public boolean isStreaming() {
        // False after releasePlayer too, which nulls the player and clears the flag.
        return streaming && player != null;
    }

    public boolean hasTrack() {
        return player != null && prepared;
    }

    // Plays the track at index, or resumes it when it is the paused current track. An invalid
    // index means the playlist's current track, or the first one.
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with 5 tracks and current index 2, play(-1) or play(7) plays index 2; with no
        // valid current index it plays 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track with a live player is resumed, not restarted: a prepared paused one
        // starts again, and one paused before it was prepared returns to Preparing so the prepared
        // listener starts it. A track already playing is left alone.
        if (player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(final int index) {
        // The old player is released first, so its listeners can no longer fire for the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An invalid index gives no item; the state goes to Stopped and no player is created.
        if (currentItem == null) {
            setState(PlayerState.Stopped);
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // The player starts only if the state is still Preparing, so a pause during preparation
        // keeps it silent once prepared.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (state == PlayerState.Preparing) {
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(mp -> {
            // Repeat-one returns true without moving, so the same index is restarted with a new
            // player.
            if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            fail();
            return true;
        });
        player.setOnSeekCompleteListener(mp -> broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition())));
        // Set before the source is opened, so a failure below goes from Preparing to Stopped and
        // the notification is removed.
        setState(PlayerState.Preparing);
        try {
            // Looked up before the branches; it is always null for assets and live streams, which
            // are not cacheable.
            final String cachedPath = getCachedPath(currentItem);
            streaming = false;
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
                // folder the uri alone is the asset path.
                final String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset and a rejected uri both end in fail, which stops the service and
            // broadcasts the error text.
            fail();
        }
    }

    // The downloaded copy of a remote, non-live track, or null.
    private String getCachedPath(final AudioItem item) {
        if (cache == null || !item.isCacheable()) {
            return null;
        }
        final CacheItem cacheItem = cache.getCacheItem(item.uri);
        // Only a pinned entry whose non-empty file still exists on disk is used; any other entry
        // leaves the track to be streamed.
        if (cacheItem != null && cacheItem.pinned && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                && new File(cacheItem.filePath).exists()) {
            return cacheItem.filePath;
        }
        return null;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
        }
        // A pause during Preparing only changes the state; the prepared listener then sees Paused
        // and does not start.
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the service; a later command has to start it again.
        stopSelf();
    }

    private void fail() {
        stop();
        // The STATE_CHANGED for Stopped goes out before the error broadcast, so receivers see the
        // stop first.
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so a track that never prepared is not reported as
        // prepared.
        prepared = false;
        streaming = false;
    }

    // Broadcasts the new state; the notification is in the foreground while a track plays or
    // prepares, stays after a pause and goes on stop.
    private void setState(final PlayerState newState) {
        state = newState;
        // The state is also copied to the playlist, and playlistLoaded carries it over to a
        // replacement list.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            // Calling startForeground again with the same id refreshes the notification, e.g. with
            // the new title after a track change.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // A pause keeps the notification but leaves the foreground; Stopped removes it.
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    private android.app.Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle());
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as an activity class name, so tapping the notification opens
            // that screen with fromNotification set.
            final Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(final Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT too, as the filter in requestPlaylist
        // does, or the broadcast does not match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Fires the manager's LOAD and plays index once the playlist id arrives, either through
    // onPlaylistLoaded or the manager's PLAYLIST_LOADED broadcast.
    private void requestPlaylist(final String id, final String prefix, final PendingIntent load, final int index) {
        // A newer PLAY replaces any earlier wait and its receiver.
        clearPending();
        pendingId = id;
        pendingIndex = index;
        // Without a prefix no receiver is registered, and the wait ends only through
        // onPlaylistLoaded.
        if (prefix != null) {
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // LOADED and NOT_LOADED both end the wait; playPending plays only if the
                    // awaited list has become the held playlist, so NOT_LOADED just drops the
                    // request.
                    playPending();
                }
            };
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no list will come, so the wait is dropped at once.
            clearPending();
        }
    }

    private void playPending() {
        // The id is copied before clearPending nulls the field and unregisters the receiver.
        final String id = pendingId;
        clearPending();
        if (id != null && playlist != null && id.equals(playlist.id)) {
            play(pendingIndex);
        }
    }

    private void clearPending() {
        pendingId = null;
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    // A fresh copy of a list: it serves a waiting PLAY, or replaces the list being played,
    // keeping the current track.
    private void playlistLoaded(final Playlist loaded) {
        // A waiting PLAY for this id takes the list as it is and starts at the waiting index.
        if (pendingId != null && pendingId.equals(loaded.id)) {
            playlist = loaded;
            playPending();
        } else if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded)) {
            // The playing track is looked up by source, uri and title, then by uri alone, e.g.
            // when its title changed in the new copy.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            if (index == -1 && currentItem != null) {
                index = loaded.indexOfUri(currentItem.uri);
            }
            // If the track is missing from the new copy, its current index stays as loaded.
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = state;
            playlist = loaded;
        }
    }
}
