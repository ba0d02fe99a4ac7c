/*
 * Shows one playlist of audio tracks as a scrolling list with a player bar, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. Both services are
 * bound in onStart and released in onStop; between those calls four local broadcast receivers keep
 * the seek bar, the title, the buttons and the rows in step with the services and with the
 * Audio539106_PlaylistManager service. The playlist is either built at once from resource arrays
 * or, when it is expandable, loaded or expanded by the manager service and picked up from its
 * static slot when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. Long-pressing a row opens a
 * context menu whose group id picks the action, and setting a ringtone, notification or alarm
 * sound goes through the write-settings step, then the storage permission, then
 * SetRingtoneService. Shuffle and repeat modes are kept in shared preferences and copied onto both
 * the local playlist and the service's playlist whenever they change.
 */
package com.brivelio.musikdangdutoffline;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control buttons through onClick and the adapter's row clicks and long presses
 * through onItemClick and onCreateContextMenu, so the adapter is constructed with this activity as
 * all three listeners.
 */
public class Audio539106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Used to scroll back to the saved "listIndex" row in refreshPlaylistAdapter and to read the
     * first fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the cache connection connects. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected changes only serviceBound. Nearly every control checks it for null
     * before acting.
     */
    private AudioService audioService;
    /**
     * Shared by every instance of this screen and used only to decide whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing so it can be
     * saved in the bundle and compared against R.string.no_track.
     */
    private String statusText;
    /**
     * Toolbar color from onToolbarSwatchReady, painted behind the player bar.
     */
    private int toolbarColor;
    /**
     * Color for play, pause, prev, next, the title and both clocks; secondaryColor tints shuffle
     * and repeat when they are off.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true between a connect callback and onStop or a disconnect; serviceBinding
     * is true from the moment a bind is requested, so onStart does not ask twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set on cache connect and cleared on disconnect or onStop. The context menu reads cache
     * states only while it is true.
     */
    private boolean cacheBound;

    /**
     * Sound request waiting for a permission or settings result: the request code (1 ringtone, 2
     * notification, 3 alarm) and the row. Both are -1 when nothing is waiting.
     */
    private int pendingRequestCode;
    private int pendingPosition;
    /**
     * The refresh action, held only while the menu keeps it; startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Row whose track info is being fetched. It is saved in the bundle, so a recreated screen can
     * restart the lookup through onPrepareDialog(3).
     */
    AudioItem pendingItem;
    /**
     * Running track-info lookup, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * The list this screen shows. When the service already holds the same playlist, the connection
     * callback replaces this with the service's instance so both share one current index and
     * player state.
     */
    private Playlist playlist;
    /**
     * Player type read from preferences in every onStart.
     */
    private PlayerType playbackMode;
    /**
     * Reused by showToast so repeated messages replace one another.
     */
    private Toast toast;
    /**
     * These views are looked up lazily and cached; onStop drops seekBar and trackTitleView so they
     * are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content of the track-info dialog, created in onCreateDialog(2) and filled in
     * onPrepareDialog(2).
     */
    View trackInfoView;
    /**
     * The four receivers are registered in onStart only while null and unregistered and set back
     * to null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheController playlistConnection;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cache reconciliation task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Whether the track list is built through the playlist manager service; saved in the bundle
     * and checked again in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play row 0 once the playlist and service are both ready; cleared each time it is
     * consumed.
     */
    private boolean autoPlayPending;
    /**
     * True while the track-info dialog is shown; saved so a recreated screen can show the dialog
     * again.
     */
    boolean showingTrackInfo;
    /**
     * Color handed to AppTitles.getTitle for share text; -1 until onCreate resolves it.
     */
    int defaultColor;
    /**
     * Scroll offset of the track-info page, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. An empty or null value hides that section with its
     * heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream address remembered for track-info lookups. isDifferentTrackInfoHtml compares against
     * it, and when a live row's address equals it, onPrepareDialog shows empty info without
     * querying the stream. Volatile because the lookup callbacks may write it from another thread.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * A refresh animation requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean progressPending;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Repeating seek-bar update, reposted every second while the service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Blinks the current-time clock while this playlist is paused.
     */
    private BlinkTimer blinker;
    /**
     * Feature switches for the context menu and share actions; all start true in the constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the constructor on the thread that builds the activity; callbacks post to it to
     * reach the UI.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Row to start from the launching intent's "AutoPlayTrack" extra, or -1.
     */
    private int autoPlayTrack;

    /**
     * -1 marks "none" for pendingRequestCode, pendingPosition, rotation and autoPlayTrack. A
     * defaultColor of -1 means not yet resolved, and onCreate fills it in.
     */
    public Audio539106() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        // Both colors start at the same value and are replaced by applyThemeColors in onCreate and
        // again when the toolbar swatch is ready.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Runs when AudioService binds. It refreshes the player bar, restarts blinking for a
        // paused list, reconciles the two playlists, consumes any pending auto-play request, and
        // then repaints the shuffle and repeat icons.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // The binder exposes the service through serviceReference; get() may return null,
                // which the checks below allow for.
                Audio539106.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio539106.this.serviceBound = true;
                Audio539106.this.refreshPlaybackUi();
                // A paused player on this list shows the blinking clock again after the screen
                // returns.
                if (Audio539106.this.audioService != null && Audio539106.this.isPlayingThisPlaylist()
                        && Audio539106.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Audio539106.this.blinker != null) {
                        Audio539106.this.blinker.start();
                    }
                }
                // The three cases: a service with no playlist or an empty one receives ours
                // without auto start; a service holding the same playlist keeps its own instance,
                // which this screen adopts so the rows show the live current track; a service
                // playing another list is left untouched.
                if (Audio539106.this.playlist != null && Audio539106.this.audioService != null) {
                    final Playlist servicePlaylist = Audio539106.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio539106.this.audioService.setPlaylist(Audio539106.this.playlist);
                        Audio539106.this.audioService.startIndex = 0;
                        Audio539106.this.audioService.setAutoStart(false);
                    }
                    else if (Audio539106.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio539106.this.playlist = servicePlaylist;
                        Audio539106.this.audioService.startIndex = 0;
                        Audio539106.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter;
                        if ((adapter = (PlaylistAdapter) Audio539106.this.recyclerView.getAdapter()) != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the launching intent wins over autoPlayPending, and
                    // both are cleared after use so a later reconnect does not start playback
                    // again.
                    if (Audio539106.this.autoPlayTrack >= 0) {
                        Audio539106.this.playTrackAt(Audio539106.this.autoPlayTrack);
                        Audio539106.this.autoPlayTrack = -1;
                        Audio539106.this.autoPlayPending = false;
                    }
                    else if (Audio539106.this.autoPlayPending) {
                        Audio539106.this.playTrackAt(0);
                        Audio539106.this.autoPlayPending = false;
                    }
                }
                // Icons are repainted last, after any playlist adoption above, so they match the
                // saved modes.
                Audio539106.this.updateShuffleIcon(Audio539106.this.getShuffleMode());
                Audio539106.this.updateRepeatIcon(Audio539106.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                Audio539106.this.serviceBound = false;
            }
        };
        // Runs when AudioCacheService binds: it loads a cache data file, switches to this screen's
        // own file, and then starts a CacheSyncTask that checks every row against the cache.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                Audio539106.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio539106.this.cacheBound = true;
                Audio539106.this.audioCacheService.requestLoad("audio_cache.dat");
                Audio539106.this.audioCacheService.switchCurrentFile("Audio539106_cache.dat");
                // A new task is started on each bind; onStop cancels the previous one.
                Audio539106.this.cacheTask = new CacheSyncTask();
                Audio539106.this.cacheTask.activity = Audio539106.this;
                Audio539106.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                Audio539106.this.cacheBound = false;
                // The cache connection's loss also drops playlistConnection.
                Audio539106.this.playlistConnection = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each run flips the clock between VISIBLE and INVISIBLE. INVISIBLE keeps
                // the layout space, so the row does not shift while blinking.
                if (Audio539106.this.currentTimeView != null) {
                    TextView currentTimeView;
                    int visibility;
                    if (Audio539106.this.blinkVisible) {
                        currentTimeView = Audio539106.this.currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        currentTimeView = Audio539106.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    Audio539106.this.blinkVisible = !Audio539106.this.blinkVisible;
                }
            }
        });
        // Shows the service's position on the seek bar and the clock, then reposts itself one
        // second later while the service reports playing. Once it stops playing, refreshPlaybackUi
        // or a Playing broadcast starts the cycle again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio539106.this.audioService != null && Audio539106.this.seekBar != null) {
                    final int position = Audio539106.this.audioService.getPosition();
                    if (position != -1) {
                        Audio539106.this.seekBar.setProgress(position);
                        Audio539106.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        // A position of -1 means the service has no position; setProgress clamps
                        // it to the bar's minimum and the clock shows 0:00.
                        Audio539106.this.seekBar.setProgress(position);
                        Audio539106.this.setCurrentTimeText("0:00");
                    }
                    if (Audio539106.this.audioService.isPlaying()) {
                        Audio539106.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds share text for a row. A title with details becomes "Title (artist, album, year)" with
     * only the present parts; for a title "Song", artist "A" and year "1999" with no album, the
     * text is "Song (A, 1999)". A remote item then gets its address after a space. With no title
     * only the address is used, and a null item gives an empty text. The result is always wrapped
     * by the R.string.listening_to format.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // A missing title falls back to the raw address without the remote-address suffix, so
            // the address is not repeated.
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
            else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the fixed order artist, album, year, starting
                // from whichever is the first one present.
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        String withArtist = withDetails + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        withDetails = withArtist;
                    }
                    else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails += year;
                    }
                    title = withDetails + ")";
                }
                text = title;
                // Only remote items get their address appended, so the shared text carries a link
                // for streams but not for bundled files.
                if (audioItem.isRemote()) {
                    String prefix = title;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    }
                    text = prefix + audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Before Android 6.0 the write-settings right comes with installation, so only newer versions
     * need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Shared file holding REPEAT_MODE and PLAYLIST_MODE, read by getRepeatMode and getShuffleMode
     * and written by the two setters.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.brivelio.musikdangdutoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Decides whether the ringtone entry is offered and whether setAsSound accepts the ringtone
     * type.
     */
    private boolean isCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // PHONE_TYPE_NONE means no voice radio. A missing TelephonyManager
        // counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null string counts as not different, so a live row without an address is shown with empty
     * info instead of being looked up.
     */
    private boolean isDifferentTrackInfoHtml(final String s) {
        return s != null && !s.equals(this.lastTrackInfoHtml);
    }

    /**
     * Gate for the seek bar, the pause button, the service broadcasts and the row-level pause,
     * stop and restart actions: all of them act only while the service holds this same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * With preferences present, the stored name or OFF is returned; the playlist and service
     * fallbacks are reached only when preferences are null. valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (appPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (appPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Hands a newly loaded playlist to the service, keeping the current track position when it is the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. A service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service still holds this screen's previous instance, index recovery is
                // skipped and only the player state is copied below.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    // The service is playing some other playlist, so neither it nor the new list
                    // is changed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is still the one playing.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by address. Example: the service plays item X, which the stale index no
                    // longer points to, and X sits at row 6 in the new list, so row 6 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the rows show the playing or paused track right
                // after a reload.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row exists, the
     * item is not a live stream, and for the ringtone type that the device is a phone; the first
     * failing check shows a toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to install as a sound.
                    if (!item.source.isLive()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are accepted on any device.
                        if (!this.isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brivelio.musikdangdutoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brivelio.musikdangdutoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode is also the context-menu group: 1 ringtone, 2 notification, 3 alarm.
     * position is the list row. Both are stored so the permission and settings callbacks can
     * resume. Example: an alarm chosen on row 5 stores (3, 5), and once granted this calls
     * setAsSound(5, 4).
     */
    private void setAsSoundWithPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // Storage permission is the second step: callers have already checked canWriteSettings.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due, so the user is asked first. The positive button requests
            // the permission under the pending code. The negative button, any other button,
            // or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio539106.this.pendingRequestCode = -1;
                                Audio539106.this.pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio539106.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio539106.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio539106.this.pendingRequestCode = -1;
                                Audio539106.this.pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio539106.this.pendingRequestCode = -1;
                        Audio539106.this.pendingPosition = -1;
                    }
                });
            }
            else {
                // No rationale needed, so the system dialog is shown at once; its result arrives
                // in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Permission already held: the code maps straight to the RingtoneManager type. A code
            // outside 1 to 3 does nothing except clear the pending pair below.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Looks the clock up on first use and caches it; a layout without the view makes the call a
     * no-op.
     */
    private void setCurrentTimeText(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(final String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * The text is stored before the view lookup, so it survives in the bundle even when the view
     * is absent.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; cancel
     * goes to the separate cancel listener.
     */
    private void showChoiceDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Final step of a track-info lookup. It clears the pending lookup at once, then on the UI
     * thread drops the progress dialog (id 3), fills the track-info fields and shows dialog 2,
     * whose onPrepareDialog call draws them.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackInfo trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio539106.this.removeDialog(3);
                    // Identity comparison with TrackInfo.empty() means the shared empty value is
                    // treated like no result.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        // With a description the title field holds the title, a blank line and the
                        // description, joined with the platform line separator.
                        if (trackInfo.getDescription().length() > 0) {
                            Audio539106.this.trackInfoTitle = pendingItem.title + property + property + trackInfo.getDescription();
                        }
                        else {
                            Audio539106.this.trackInfoTitle = pendingItem.title;
                        }
                        // The station section is five lines: online or offline, current listeners
                        // out of the limit, peak listeners, maximum listeners and bitrate.
                        Audio539106.this.trackInfoShoutcast = Audio539106.this.getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio539106.this.getString(R.string.metadata_current_listeners, trackInfo.listeners, trackInfo.listenerLimit) + property + Audio539106.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + property + Audio539106.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + property + Audio539106.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        Audio539106.this.trackInfoTitle = pendingItem.title;
                        Audio539106.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this kind of lookup.
                    Audio539106.this.trackInfoArtist = "";
                    Audio539106.this.trackInfoAlbum = "";
                    Audio539106.this.trackInfoYear = "";
                    Audio539106.this.trackInfoDescription = pendingItem.description;
                    // Reset so the new page opens at the top instead of where the previous one was
                    // scrolled.
                    Audio539106.this.trackInfoScrollY = 0;
                    Audio539106.this.showingTrackInfo = true;
                    Audio539106.this.showDialog(2);
                    Audio539106.this.isDifferentTrackInfoHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Called once the track fields are assigned, so the new info page opens scrolled to the top.
     */
    void setTrackInfoMessage() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Called once the progress dialog is gone: the controls follow the player again.
     */
    void watchForMediaPlayerInitialized() {
        this.refreshPlaybackUi();
    }

    /**
     * Ends the finished lookup, so a cancel or a saved state does not restart it.
     */
    void playerReady() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playing and
     * the service holds this list.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean showPause = b && this.isPlayingThisPlaylist();
        // Lazily found like the clocks, and skipped when the layout has no such button.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the icon and tint for a repeat mode: the plain repeat icon in the secondary color for
     * OFF, the repeat-one icon in the primary color for ONE_TRACK, and the plain icon in the
     * primary color for ALL_TRACKS. A null mode throws NullPointerException at the switch.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the secondary color; SHUFFLE keeps whatever icon is
     * shown and only tints it with the primary color. A null mode throws NullPointerException at
     * the switch.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio539106_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the screens that can serve as parent, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return Audio539106.activityHelper.canNavigate(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. resultCode is not consulted; the right is checked again with
     * canWriteSettings, and on success the stored request moves on to the storage permission step.
     * Otherwise the request is dropped. Every code still reaches super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                        this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingPosition);
                        break;
                    }
                    break;
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingPosition = -1;
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar buttons. Play, pause and stop do nothing until the service is bound. Prev and
     * next ask the service only while it plays this list; otherwise they just move this list's
     * cursor and redraw the rows, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the service first, so the track index sent below
                    // refers to these rows; with no playlist it sends index 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.brivelio.musikdangdutoffline.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // MANUAL marks this as a user skip, passed to the playlist's advance logic.
                    this.playlist.advance(Playlist.Advance.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and announces the new one in a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the row index that onCreateContextMenu put there, so each case reads
        // the row from it.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Groups 1–4, 6 and 11–19 come from onCreateContextMenu; 11–19 are handled in the
            // nested switch. Unknown groups go to super, and everything handled here returns true.
            switch (groupId) {
                default: {
                    switch (groupId) {
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                        // Delete download: a direct call when the cache service is bound,
                        // otherwise a DELETE intent carrying the address, which also starts the
                        // cache service.
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(item.uri);
                                    }
                                    else {
                                        final Intent intent = new Intent("com.brivelio.musikdangdutoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", item.uri);
                                        this.startService(intent);
                                    }
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Restart: when the service holds this list and the row is playable,
                        // playback seeks to 0 and the row's saved progress is reset; otherwise
                        // only the saved progress is reset, and that only with the cache service
                        // bound. Rows are redrawn only if something changed.
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean b;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
                                    b = true;
                                }
                                else {
                                    b = false;
                                }
                                boolean b2 = false;
                                if (b) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    b2 = true;
                                }
                                else if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                    b2 = true;
                                }
                                if (b2) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Stop for a row: acts only when the service holds this list and the row
                        // is playable, and then sends the service's stop action.
                        case 17: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean b3;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
                                    b3 = true;
                                }
                                else {
                                    b3 = false;
                                }
                                if (b3) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Pause for a row, with the same condition as stop, sending the service's
                        // pause action.
                        case 16: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean b4;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
                                    b4 = true;
                                }
                                else {
                                    b4 = false;
                                }
                                if (b4) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Play and play from cache take the same path; playTrackAt lets the
                        // service choose between the cached file and the network.
                        case 14:
                        case 15: {
                            this.playTrackAt(itemId);
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // Cancel download needs the bound cache service; without it the choice
                        // does nothing.
                        case 13: {
                            if (this.playlist != null && this.audioCacheService != null) {
                                final AudioItem item2 = this.playlist.getItem(itemId);
                                if (item2 != null) {
                                    this.audioCacheService.cancelDownload(item2.uri);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Download without playing: the item must be cacheable and not live. The
                        // AUTOPLAY extra is false on the intent route.
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem item3 = this.playlist.getItem(itemId);
                                if (item3 != null && item3.isCacheable() && !item3.source.isLive()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.queueDownload(item3.uri);
                                    }
                                    else {
                                        final Intent intent2 = new Intent("com.brivelio.musikdangdutoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", item3.uri);
                                        intent2.putExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY", false);
                                        this.startService(intent2);
                                    }
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Download and play builds a PendingIntent for AudioService's PLAY action
                        // carrying the row index, player type, playlist id, manager prefix, the
                        // title when present, and a nested PendingIntent that reloads the saved
                        // playlist file. The cache service receives it with the download and can
                        // fire it later without this screen.
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem item4 = this.playlist.getItem(itemId);
                                if (item4 != null && item4.isCacheable() && !item4.source.isLive()) {
                                    final int next = RequestCodes.next();
                                    final Playlist playlist = this.playlist;
                                    final String title = item4.title;
                                    final Intent intent3 = new Intent("com.brivelio.musikdangdutoffline.audio.action.PLAY", null, this, AudioService.class);
                                    intent3.putExtra("com.brivelio.musikdangdutoffline.extra.TRACK_INDEX", itemId);
                                    intent3.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        intent3.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    intent3.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio539106_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent3.putExtra("com.brivelio.musikdangdutoffline.extra.TITLE", title);
                                    }
                                    final Intent loadIntent = Audio539106_PlaylistManager.createLoadIntent(this, "Audio539106_playlist.json");
                                    // Each of the two PendingIntents gets its own request code
                                    // from RequestCodes.next(). With flags 0, an existing
                                    // PendingIntent matching the same intent and code is reused.
                                    intent3.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    final PendingIntent service = PendingIntent.getService(this, next, intent3, 0);
                                    if (service != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.startDownload(item4.uri, false, true, service);
                                        }
                                        else {
                                            final Intent intent4 = new Intent("com.brivelio.musikdangdutoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent4.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", item4.uri);
                                            intent4.putExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY", true);
                                            intent4.putExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY_INTENT", service);
                                            this.startService(intent4);
                                        }
                                        getEventKey();
                                        this.getActivityTitleForAnalytics();
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Share for one row: the text comes from buildNowPlayingText, with a fallback
                // built from the app title when that text is empty. A missing playlist or row
                // shows a toast and nothing is sent.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent5 = null;
                        if (this.playlist != null) {
                            final AudioItem item5 = this.playlist.getItem(itemId);
                            if (item5 != null) {
                                final String buildNowPlayingText = this.buildNowPlayingText(item5);
                                final String s = (buildNowPlayingText.length() == 0) ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.defaultColor)) : buildNowPlayingText;
                                intent5 = new Intent("android.intent.action.SEND");
                                intent5.setType("text/plain");
                                intent5.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent5 != null) {
                            this.startActivity(intent5);
                            break;
                        }
                    }
                    break;
                }
                // Sound choices check the write-settings right first. Without it, the system
                // settings screen is opened and onActivityResult later continues with the storage
                // permission step using the same code and row.
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
                // Track info only stores the row and shows the progress dialog (id 3).
                // onPrepareDialog(3) then starts the lookup for pendingItem.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(itemId);
                        if (item6 != null) {
                            item6.source.isLive();
                            this.pendingItem = item6;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        else {
            // Entries without an item id are left to the base class.
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Resolved before anything below can register or unregister receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio539106_activity_title);
        // The player bar lives in a ViewStub that is inflated here with R.layout.music_controls
        // before any of its buttons are looked up.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id. If inflation yields
            // nothing, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need their listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton viewById = (ImageButton) this.findViewById(R.id.prev);
        if (viewById != null) {
            viewById.setOnClickListener(this);
        }
        final ImageButton viewById2 = (ImageButton) this.findViewById(R.id.next);
        if (viewById2 != null) {
            viewById2.setOnClickListener(this);
        }
        final ImageButton viewById3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (viewById3 != null) {
            viewById3.setOnClickListener(this);
        }
        final ImageButton viewById4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (viewById4 != null) {
            viewById4.setOnClickListener(this);
        }
        final View viewById5 = this.findViewById(R.id.stop);
        if (viewById5 != null) {
            viewById5.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; the calls that follow use the view without a null
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the color as unresolved, so it is resolved only once per instance.
        if (this.defaultColor == -1) {
            this.defaultColor = AppTitles.getDefaultColor(this);
        }
        // Becomes 1 when the saved state was showing track info or had a lookup in progress; that
        // choice makes the playlist load below use a max age of 0 instead of one day.
        int showingTrackInfo = 0;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = (this.showingTrackInfo ? 1 : 0);
            // Restores the track-info fields, the title text and the refresh flags that
            // onSaveInstanceState wrote under the same keys.
            this.lastTrackInfoHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = 1;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // Restores the title before the service connects, so the bar does not flash the
                // placeholder.
                this.setTrackTitleText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager service is not already loading, an expandable list is requested from it
        // and arrives later through PlaylistManagerReceiver, while a fixed list is built at once
        // from the resource arrays. When it is loading, only the flags are restored and the result
        // is awaited.
        if (!Audio539106_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio539106_track_types, R.array.Audio539106_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis;
                // Example: a cold start requests a list no older than one day
                // (DateUtils.DAY_IN_MILLIS); a restart that was showing track info asks with max
                // age 0.
                if (!this.showingTrackInfo && showingTrackInfo == 0) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // The key, expand mode and playlist id match those in expandPlaylist, so both
                // routes produce lists with the same identity.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio539106/playlist_980367_612866_539106";
                final Playlist.PlaylistExpander trackExpander = expander.setTracks(this, R.array.Audio539106_track_files, R.array.Audio539106_track_titles, R.array.Audio539106_track_descriptions, R.array.Audio539106_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The saved shuffle and repeat modes are applied before build, so the first list
                // already uses them.
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.playlistId = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // With a saved bundle these flags were restored above; only a cold start computes
            // them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio539106_track_types, R.array.Audio539106_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // A load already in progress for an expansion shows the refresh spinner right away.
            if (Audio539106_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in the rotation field.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors read the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        // Two dialogs are managed here: 3 is the spinner shown while track info loads, and 2 is
        // the track-info page. Their contents are filled in onPrepareDialog.
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the lookup, clears the pending fields and removes
                // the dialog, so the info page is not shown when the task would have finished.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio539106.this.pendingTask != null) {
                            Audio539106.this.pendingTask.cancel(true);
                            Audio539106.this.pendingTask = null;
                            Audio539106.this.pendingItem = null;
                            Audio539106.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing with OK or cancelling clears showingTrackInfo, so a recreated screen
                // does not show the dialog again.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio539106.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio539106.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Share is pinned to the toolbar when shareVisible and removed otherwise. The refresh item
     * stays only for expandable lists; a refresh requested earlier through progressPending starts
     * its animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        // The group ids set here (6 info, 1–3 sounds, 4 share, 11–19 row actions) are the
        // ones onContextItemSelected switches on. The item id is the row index n. An invalid index
        // adds no entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setAsSound.
            if (this.ringtoneEnabled && this.isCellularPhone()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // Download entries (11, 12, 13, 15, 19) follow the track's cache state. Without the
            // cache service only download and download & play are offered.
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                CacheItem cacheItem = null;
                // A cache record is consulted only while the cache service is bound and knows the
                // address; otherwise the row counts as not downloaded.
                if (this.cacheBound && this.audioCacheService != null && this.audioCacheService.hasItem(item.uri)) {
                    cacheItem = this.audioCacheService.getCacheItem(item.uri);
                }
                if (cacheItem != null && (cacheItem.state == CacheItem.Status.QUEUED || cacheItem.state == CacheItem.Status.DOWNLOADING)) {
                    contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem != null && (cacheItem.state == CacheItem.Status.DOWNLOADED || cacheItem.pinned)) {
                    contextMenu.add(19, n, 0, R.string.audio_context_menu_delete_download);
                    contextMenu.add(15, n, 0, R.string.audio_context_menu_play_from_cache);
                }
                else {
                    contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                    contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                }
            }
            // Pause, stop and restart (16–18) act on this list's row while the service plays or
            // pauses it; otherwise the row can be played (14).
            if (this.isPlayingThisPlaylist() && this.playlist.isPlayableAt(n)
                    && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, n, 0, R.string.audio_context_menu_restart);
            }
            else {
                contextMenu.add(14, n, 0, R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads arriving late are attached to the same content layout used in onCreate.
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a finished lookup from calling back into a destroyed screen.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; every other id, including the two shuffle choices, falls through
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean onOptionsItemSelected = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String s = "";
                // Share text comes first from the service's current track, skipping its no-track
                // placeholder and appending the address for remote items, then from this list's
                // current row, and finally from the app title. Example: a title "Song" on a remote
                // item becomes the listening_to text followed by a space and the address.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String s2 = s;
                        if (s.length() > 0) {
                            s2 = s + " ";
                        }
                        s = s2 + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrent());
                }
                String s3 = s;
                if (s.length() == 0) {
                    s3 = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.defaultColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s3);
                this.startActivity(intent);
                onOptionsItemSelected = true;
                break;
            }
            case R.id.goto_current_track: {
                // Reports that there is no current track, whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                onOptionsItemSelected = true;
                break;
            }
            // The scroll position and current track are saved before the manager rebuilds the
            // list.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                onOptionsItemSelected = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                onOptionsItemSelected = true;
                break;
            }
            // The shuffle choices leave the handled flag false, so the base class's
            // onOptionsItemSelected still runs for them.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    onOptionsItemSelected = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    onOptionsItemSelected = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    onOptionsItemSelected = true;
                    break;
                }
                break;
            }
        }
        if (onOptionsItemSelected) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll row and current track survive even if the process is
        // killed.
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section (artist, album, year, station, description) shows its heading,
        // divider and text only when its field is non-empty; the title falls back to
        // R.string.track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text is not laid out yet and
                        // scrollTo needs the final height. It is applied only when a description
                        // is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio539106.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3 && this.pendingItem != null) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem.source.isLive()) {
                if (this.isDifferentTrackInfoHtml(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new TrackInfoCallbacks() {
                        @Override
                        public final void onPostExecute(final TrackInfo trackInfo) {
                            // A failed lookup is remembered, so the same stream is not queried
                            // again.
                            final Audio539106_TrackInfoListener listener = new Audio539106_TrackInfoListener(Audio539106.this, pendingItem);
                            if (trackInfo == null) {
                                listener.onTrackInfoFailed(pendingItem.uri, DialogInterface.BUTTON_POSITIVE);
                            }
                            listener.onTrackInfoLoaded(trackInfo);
                        }
                    });
                    this.pendingTask = streamTask;
                    streamTask.execute(new String[] { pendingItem.uri });
                }
                else {
                    this.showTrackInfo(pendingItem, TrackInfo.empty());
                }
            }
            else {
                this.pendingItem = pendingItem;
                final TrackInfoCallbacks trackInfoCallbacks = new TrackInfoCallbacks() {
                    @Override
                    public final void onPostExecute(final TrackInfo trackInfo) {
                        // Metadata, when present, goes to the metadata callback; otherwise a
                        // runnable showing the track without metadata is posted to the UI thread.
                        if (trackInfo != null && trackInfo.metadata != null) {
                            new Audio539106_MetadataCallback(Audio539106.this, pendingItem).onResult(trackInfo.metadata);
                        }
                        else {
                            Audio539106.this.handler.post(new Audio539106_TrackInfoWithoutMetadata(Audio539106.this, pendingItem));
                        }
                    }
                };
                if (pendingItem.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallbacks);
                    this.pendingTask = assetTask;
                    try {
                        String assetPath;
                        final String folder = this.playlist.folder;
                        // The asset path is the playlist folder joined with the item address:
                        // folder "music" and address "a.mp3" give "music/a.mp3". An empty folder
                        // uses the address alone.
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + pendingItem.uri;
                        }
                        else {
                            assetPath = pendingItem.uri;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    new Audio539106_TrackInfoError(Audio539106.this).run();
                                }
                            });
                        }
                        return;
                    }
                }
                final UrlTrackInfoTask urlTask = new UrlTrackInfoTask(trackInfoCallbacks);
                this.pendingTask = urlTask;
                urlTask.execute(new String[] { pendingItem.uri });
            }
        }
        else if (id == 3 && this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio539106.this.removeDialog(3);
                }
            });
        }
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the current saved
     * shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any mode without its own entry check R.id.repeat_mode_off.
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1–3 come from setAsSoundWithPermission. pendingPosition holds the row
        // position, so the sound type comes from the code: 3 gives alarm type 4. An empty
        // grantResults array, which an interrupted request produces, counts as denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after any result, including codes this screen did not issue.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reconsidered. EXPANDED asks the manager to expand again, and
        // SAVED reloads the file if it is at most one day old.
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio539106_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The row is written only while a lookup is pending, so onCreate reads null otherwise and
        // does not restart one.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live page only while it is showing; otherwise the
        // last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start so a change made in preferences applies on return.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while one bind is in flight.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.brivelio.musikdangdutoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; onStop unbinds it only when the connection has
        // already reported in.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        // All receivers use the local broadcast manager, so only broadcasts from inside the app
        // reach them.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brivelio.musikdangdutoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.brivelio.musikdangdutoffline.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.brivelio.musikdangdutoffline.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DOWNLOADED");
            intentFilter4.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DELETED");
            intentFilter4.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter4);
        }
        // Draws the bar from whatever service state exists before the connect callback runs.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is written back when leaving the screen unless the manager is already saving
        // it.
        if (this.playlistExpandable && !Audio539106_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also clears serviceBinding, letting the next onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cached views are dropped here and looked up again on the next use.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // Reconnecting in onStart starts the blinking again for a paused player.
        this.stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(final int n, int n2) {
        // n is the toolbar color, or -1 for none; n2 goes to applyThemeColors, where -1 again
        // means using the theme's own primary color.
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 reads the primary color from the toolbar theme, and any other value is used as given. The
     * secondary color starts equal to the primary and is then blended through the toolbar theme.
     * Primary tints play, pause, prev, next, the title and both clocks; secondary tints shuffle
     * and repeat.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            final int styleAttr = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
            if (styleAttr != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(this, styleAttr));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        primaryColor = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
        if (primaryColor != 0) {
            this.secondaryColor = ThemeUtils.getBlendedColor(ThemeUtils.getStyledTheme(this, primaryColor), this.primaryColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Label for the sound type in toasts; only the three RingtoneManager types are valid, and any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver expand the list.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.action.LOAD", null, this, Audio539106_PlaylistManager.class);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", "Audio539106_playlist.json");
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Moves this list's cursor to the row, then plays it only if the adapter returns an item and
     * the service is bound. The service receives this list without auto start and a play intent
     * with the row index.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brivelio.musikdangdutoffline.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the title from the
            // service for the new track.
            this.trackTitleView = null;
            // Without a binding the same play intent is also used to bind, and the connect
            // callback refreshes the bar.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Puts an empty list with this screen's key, modes and id into the manager's static slot, then
     * sends EXPAND with the resource arrays for files, titles, descriptions and types.
     * SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The result arrives as
     * PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio539106_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio539106/playlist_980367_612866_539106";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio539106_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539106_track_files);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539106_track_titles);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539106_track_descriptions);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539106_track_types);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", "Audio539106_playlist.json");
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later loads only swap its playlist so the view keeps its
        // scroll state.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio539106));
        }
        else {
            final PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The row saved by savePlaybackState, or 0 when nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play happens only once both list and service exist: it starts when the service
            // reports active or is paused on another list. The request is cleared either way, so
            // it runs at most once.
            if (this.autoPlayTrack >= 0) {
                if (this.audioService.isActive() || (this.audioService.isPaused() && !this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending) {
                if (this.audioService.isActive() || (this.audioService.isPaused() && !this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package under
     * request code 50; onActivityResult continues from there. Declining or cancelling clears the
     * stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio539106.this.pendingRequestCode = -1;
                        Audio539106.this.pendingPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brivelio.musikdangdutoffline"));
                        Audio539106.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio539106.this.pendingRequestCode = -1;
                        Audio539106.this.pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio539106.this.pendingRequestCode = -1;
                Audio539106.this.pendingPosition = -1;
            }
        });
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleRow;
            // NO_POSITION appears when no row is fully visible, as with an empty list, and is
            // saved as row 0.
            if ((firstVisibleRow = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                firstVisibleRow = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleRow);
                    if (this.playlist != null) {
                        // The player state name and current index are saved too, but only when a
                        // playlist exists.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.action.SAVE", null, this, Audio539106_PlaylistManager.class);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", "Audio539106_playlist.json");
        // The manager reads the list from its static slot, so the slot is filled before the SAVE
        // intent is sent.
        Audio539106_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies the mode to this list and to the service's list and shuffles both when turning
     * shuffle on, then updates the icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When isSameContent reports that the service list matches this list, the service
                // list is not shuffled a second time.
                boolean sameContent = false;
                if (this.playlist != null) {
                    sameContent = playlist.isSameContent(this.playlist);
                }
                if (!sameContent) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The service, this list, the icon and the stored preference all receive the new mode, so the
     * next getRepeatMode returns it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Redraws the player bar from the service. The seek bar is enabled only while the service
     * holds this list; its maximum is the track duration, and the one-second updater starts when
     * the service is playing. Otherwise the bar is reset to 0:00 and the no-track title, blinking
     * stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not cached, no title is set, or
                    // the placeholder is showing, so a title set by a broadcast is not
                    // overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh. Only user drags seek, and
                // only while the service still holds this list; the clock follows the thumb either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio539106.this.audioService != null) {
                            if (Audio539106.this.isPlayingThisPlaylist()) {
                                Audio539106.this.audioService.seekTo(progress);
                            }
                            Audio539106.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Without the menu item the request is parked in progressPending, and onCreateOptionsMenu
     * starts the animation when the menu is built.
     */
    private void startRefreshAnimation() {
        boolean progressPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
        this.progressPending = progressPending;
    }

    private void stopBlinking() {
        // The clock is made visible again so a stop during an invisible blink phase does not leave
        // it hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Clearing the action view shows the plain refresh icon again.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brivelio.musikdangdutoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings cache records in line with the files and the player, off the UI thread. It returns
     * whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio539106 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean b = false;
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    final AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
            }
            else {
                // connected reflects Wi-Fi only, and a pinned or downloaded record counts as
                // usable only with Wi-Fi on and the file present at the cache service's path.
                final boolean connected = NetworkUtils.isWifiConnected();
                final boolean mobileDataAllowed = NetworkUtils.isMobileDataAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list, an empty item stands in for the
                        // current track, so no row here is treated as playing.
                        currentItem = AudioItem.empty();
                    }
                    // Checked for cancellation on each row, so onStop ends the loop early.
                    for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned record that is not usable loses its pin. A downloaded
                                // record is pinned when usable and reset to NONE when not.
                                // Example: a downloaded row whose file exists, with Wi-Fi on, gets
                                // its pin set.
                                if (cacheItem.pinned) {
                                    boolean b2;
                                    if (connected && this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.audioCacheService.getFilePath(uri)).exists()) {
                                        b2 = true;
                                    }
                                    else {
                                        b2 = false;
                                    }
                                    if (!b2) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean b3;
                                    if (connected && this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.audioCacheService.getFilePath(uri)).exists()) {
                                        b3 = true;
                                    }
                                    else {
                                        b3 = false;
                                    }
                                    if (b3) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.Status state = cacheItem.state;
                                // Queued records are queued again when mobile data is allowed;
                                // records marked playing or streaming that are not the current
                                // track of this list are set to STOPPED.
                                if (mobileDataAllowed && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    b = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (samePlaylist) {
                                if (!sameTrack) {
                                    continue;
                                }
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                    }
                                    b = true;
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the pin and download checks run; queue and play states
                    // are not touched.
                    for (int size2 = this.activity.playlist.size(), j = 0; j < size2; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item2 = this.activity.playlist.getItem(j);
                        if (item2 != null) {
                            final String uri2 = item2.uri;
                            if (!this.activity.audioCacheService.hasItem(uri2)) {
                                continue;
                            }
                            final CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(uri2);
                            if (cacheItem2.pinned) {
                                boolean b4;
                                if (connected && this.activity.audioCacheService != null && cacheItem2.filePath != null && cacheItem2.filePath.length() > 0 && new File(this.activity.audioCacheService.getFilePath(uri2)).exists()) {
                                    b4 = true;
                                }
                                else {
                                    b4 = false;
                                }
                                if (!b4) {
                                    this.activity.audioCacheService.setItemFlag(uri2, false);
                                    b = true;
                                }
                            }
                            else {
                                if (cacheItem2.state != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                boolean b5;
                                if (connected && this.activity.audioCacheService != null && cacheItem2.filePath != null && cacheItem2.filePath.length() > 0 && new File(this.activity.audioCacheService.getFilePath(uri2)).exists()) {
                                    b5 = true;
                                }
                                else {
                                    b5 = false;
                                }
                                if (b5) {
                                    this.activity.audioCacheService.setItemFlag(uri2, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemState(uri2, CacheItem.Status.NONE);
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            // A cancelled task redraws nothing, even if it changed records before stopping.
            if (!this.isCancelled()) {
                if (b) {
                    if (this.activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The rows show the cache state, so any cache change redraws them.
            final RecyclerView.Adapter adapter = Audio539106.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Follows the audio service's broadcasts, ignoring all of them while the service holds another
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio539106.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brivelio.musikdangdutoffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.STATE");
                intent.getIntExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState: valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when it is
                // missing.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button early, stops blinking and resets the bar
                    // and clock for the new track.
                    case Preparing: {
                        if (Audio539106.this.audioService != null) {
                            Audio539106.this.setTrackTitleText(Audio539106.this.audioService.getTitle());
                        }
                        Audio539106.this.updatePlayPauseButtons(true);
                        Audio539106.this.stopBlinking();
                        if (Audio539106.this.seekBar != null) {
                            Audio539106.this.seekBar.setProgress(0);
                        }
                        Audio539106.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and clock, shows play, stops blinking and blanks the
                    // title unless the placeholder is already shown.
                    case Stopped: {
                        if (Audio539106.this.seekBar == null) {
                            Audio539106.this.seekBar = (SeekBar) Audio539106.this.findViewById(R.id.seekbar);
                        }
                        if (Audio539106.this.seekBar != null) {
                            Audio539106.this.seekBar.setProgress(0);
                        }
                        Audio539106.this.setCurrentTimeText("0:00");
                        Audio539106.this.updatePlayPauseButtons(false);
                        Audio539106.this.stopBlinking();
                        if (Audio539106.this.statusText != null && !Audio539106.this.statusText.equals(Audio539106.this.getString(R.string.no_track))) {
                            Audio539106.this.setTrackTitleText("");
                            break;
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the one-second updater.
                    case Playing: {
                        Audio539106.this.refreshPlaybackUi();
                        Audio539106.this.updatePlayPauseButtons(true);
                        Audio539106.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the clock blinking; onStop and the Playing case
                    // stop it.
                    case Paused: {
                        Audio539106.this.updatePlayPauseButtons(false);
                        if (Audio539106.this.blinker != null) {
                            Audio539106.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so the playing marker moves with it.
                final RecyclerView.Adapter adapter = Audio539106.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brivelio.musikdangdutoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and clock at once, between the updater's
                // one-second ticks.
                if (Audio539106.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.brivelio.musikdangdutoffline.extra.SEEK_POSITION", 0);
                    Audio539106.this.seekBar.setProgress(seekPosition);
                    Audio539106.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.brivelio.musikdangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a new text that arrives while the player is
                // stopped and a real title is showing becomes an empty title instead.
                if (s == null || s.length() == 0) {
                    s = Audio539106.this.getString(R.string.no_track);
                }
                else if (Audio539106.this.audioService != null && Audio539106.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio539106.this.statusText != null && !Audio539106.this.statusText.equals(Audio539106.this.getString(R.string.no_track))) {
                    s = "";
                }
                Audio539106.this.setTrackTitleText(s);
            }
            else if (!"com.brivelio.musikdangdutoffline.broadcast.TRACK_CHANGED".equals(action) && "com.brivelio.musikdangdutoffline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio539106.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results: a loaded or expanded list is adopted, a missing file
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b;
                // The service gets the new list afterwards only when it is bound and either has no
                // playlist or holds this same playlist.
                if (Audio539106.this.audioService == null || (Audio539106.this.audioService.getPlaylist() != null && !Audio539106.this.audioService.getPlaylist().isSamePlaylist(Audio539106.this.playlist))) {
                    b = false;
                }
                else {
                    b = true;
                }
                // The modes are read before the list is replaced, so getRepeatMode and
                // getShuffleMode cannot fall back to the old list's values.
                final Playlist.RepeatMode repeatMode = Audio539106.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio539106.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio539106_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio539106.this.playlist = loadedPlaylist;
                    Audio539106.this.playlist.repeatMode = repeatMode;
                    Audio539106.this.playlist.shuffleMode = shuffleMode;
                    Audio539106.this.syncServicePlaylist(Audio539106.this.playlist);
                    Audio539106.this.refreshPlaylistAdapter();
                    Audio539106.this.updateShuffleIcon(Audio539106.this.getShuffleMode());
                    Audio539106.this.updateRepeatIcon(Audio539106.this.getRepeatMode());
                    // The adopted list is written back at once, including the modes just applied.
                    Audio539106.this.savePlaylist();
                    if (b) {
                        Audio539106.this.audioService.setPlaylist(Audio539106.this.playlist);
                        Audio539106.this.audioService.startIndex = 0;
                    }
                    Audio539106.this.refreshPlaybackUi();
                    // A paused player on this list keeps blinking after the reload.
                    if (Audio539106.this.audioService != null && Audio539106.this.isPlayingThisPlaylist() && Audio539106.this.audioService.getState() == AudioService.PlayerState.Paused && Audio539106.this.blinker != null) {
                        Audio539106.this.blinker.start();
                    }
                }
            }
            else if ("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                Audio539106.this.expandPlaylist();
            }
            else if ("com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without a separate save here because
                // expandPlaylist asked the manager to save after expanding.
                boolean b2;
                if (Audio539106.this.audioService == null || (Audio539106.this.audioService.getPlaylist() != null && !Audio539106.this.audioService.getPlaylist().isSamePlaylist(Audio539106.this.playlist))) {
                    b2 = false;
                }
                else {
                    b2 = true;
                }
                final Playlist.RepeatMode repeatMode2 = Audio539106.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio539106.this.getShuffleMode();
                final Playlist loadedPlaylist2 = Audio539106_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio539106.this.playlist = loadedPlaylist2;
                    Audio539106.this.playlist.repeatMode = repeatMode2;
                    Audio539106.this.playlist.shuffleMode = shuffleMode2;
                    Audio539106.this.syncServicePlaylist(Audio539106.this.playlist);
                    Audio539106.this.refreshPlaylistAdapter();
                    Audio539106.this.updateShuffleIcon(Audio539106.this.getShuffleMode());
                    Audio539106.this.updateRepeatIcon(Audio539106.this.getRepeatMode());
                    if (b2) {
                        Audio539106.this.audioService.setPlaylist(Audio539106.this.playlist);
                        Audio539106.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no list came back.
                Audio539106.this.stopRefreshAnimation();
            }
            else if (!"com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.brivelio.musikdangdutoffline.Audio539106.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here, since it is the one that started
                // the spinner; load and save errors change nothing. The status name must be a
                // PlaylistStatus constant, otherwise valueOf throws IllegalArgumentException.
                final String statusName = intent.getStringExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus value = PlaylistStatus.valueOf(statusName);
                    switch (value) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio539106.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
