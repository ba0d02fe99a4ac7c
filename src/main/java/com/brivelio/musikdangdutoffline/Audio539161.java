package com.brivelio.musikdangdutoffline;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
 * Implements the transport button listener and the adapter's row click and context menu callbacks,
 * which is why refreshPlaylistView passes this activity to the PlaylistAdapter constructor three
 * times; the adapter then calls onItemClick and onCreateContextMenu with a row position.
 */
public class Audio539161 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener {

    private static boolean sEnabled = true;

    // Used to determine if parent activity is reachable
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Action bar and control colors
    private int controlColor = -536870913;       // color of audio controls in toolbar
    private int indicatorColor = -536870913;     // color of shuffle and repeat "indicators" in toolbar
    /**
     * The value -1 means no theme color has been resolved yet; onCreate replaces it with
     * AppTitles.getDefaultColor, and the share actions pass it to AppTitles.getTitle when they
     * fall back to the app title as the shared text.
     */
    int themeColor = -1;
    /**
     * Holds the status bar color delivered to onToolbarSwatchReady, which also paints it as the
     * background of the music controls; it keeps its default value when that callback reports -1.
     */
    private int toolbarColor;

    /**** STATUS TEXT ****/

    // Current status text shown as the track title
    private String statusText;

    /**** AUDIO SERVICE DATA ****/

    // Audio service
    private AudioService audioService;
    /**
     * audioBinding is set when a bind is requested and audioBound when the connection arrives;
     * onStart binds only while both are false, which keeps a second bind from starting while the
     * first is pending, and onStop clears both after unbinding a bound connection.
     */
    private boolean audioBound = false;
    /**
     * playTrack also sets this before rebinding, so an onStart during that bind does not bind a
     * second time.
     */
    private boolean audioBinding = false;

    // Receiver to process broadcast messages from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    /**** AUDIO CACHE SERVICE DATA ****/

    private AudioCacheService cacheService;

    // Cache service binder
    private boolean cacheBound;

    // Controller for audio cache UI widgets
    private AudioCacheController cacheController;

    // Receiver to process broadcast messages from AudioCacheService
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**** SET RINGTONE DATA ****/

    // Permission request when user chooses a ringtone or alarm sound
    private int pendingType = -1;
    /**
     * pendingType is the context menu group (1 ringtone, 2 notification sound, 3 alarm sound) and
     * pendingPosition the row; together they carry the request across the rationale dialog, the
     * write-settings screen and the permission result, and -1 in either means nothing is pending.
     */
    private int pendingPosition = -1;

    // Receiver to process broadcast messages from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    /**** PLAYLIST MANAGER DATA ****/

    // Receiver to process broadcast messages from PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Variables for managing and showing playlist
    private Playlist playlist;
    /**
     * True when the track resources call for the playlist manager to expand the list; it chooses
     * between the manager path and the built-in path in onCreate, enables saving in onStop and
     * reloading in onRestart, and is saved in the instance state as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first point where both a playlist and a connected service exist starts track 0
     * and clears it; an autoPlayTrack of zero or more takes precedence and clears this flag as
     * well.
     */
    private boolean autoPlayPending;

    /**** UI DATA ****/

    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on each cache service connection; onStop cancels and forgets it so it
     * stops walking the playlist once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    // Toggles visibility of the current time while paused
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here
     * (track info results, removal of the progress dialog) run on the main thread whichever thread
     * posts them.
     */
    private final Handler mainHandler = new Handler();

    // Main user interface (play/pause/stop etc.)
    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, the manager supplies the first fully visible row that
     * savePlaybackState stores as listIndex and refreshPlaylistView scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    // Seek bar and time display
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * These views are looked up lazily on first use; playTrack and onStop set trackTitleView to
     * null so the next setTrackTitle finds it again, and a null trackTitleView also makes
     * updatePlaybackControls take the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is created lazily by showToast and reused for every message it shows.
     */
    private Toast toast = null;

    // Player type from preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**** AUTO PLAY ON START DATA ****/

    // Indicates an item to autoplay on activity start
    private int autoPlayTrack = -1;

    /**** OTHER DATA ****/

    // Display rotation
    private int displayRotation = -1;

    // True while the activity instance is retained for a configuration change
    private boolean retainingInstance;

    // Pending MenuItem that will show a spinner while loading new remote playlist
    private MenuItem refreshItem;
    /**
     * refreshItem exists only after onCreateOptionsMenu; a spinner requested earlier sets
     * refreshPending instead, onCreateOptionsMenu shows it when the menu is built, and the flag is
     * saved as StartProgressWhenActionReady so the request survives recreation.
     */
    private boolean refreshPending;

    // True if the refresh menu option is shown
    private boolean refreshEnabled;

    // Show ringtone option on context menu
    private boolean ringtoneAllowed = true;

    // Show notification sound option on context menu
    private boolean notificationAllowed = true;

    // Show alarm sound option on context menu
    private boolean alarmAllowed = true;

    // Show share option on context menu
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu forces the share item onto the toolbar as an icon; when false
     * it removes the item from the menu.
     */
    private boolean shareIconEnabled = true;

    /**** SAVED INSTANCE STATE ****/

    // Get track info on stream or asset
    AudioItem pendingTrackItem;

    // Track info task and other track info data
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the instance state key LastBad7Html; isNewHtml compares a live stream's uri
     * with it, and a matching uri makes onPrepareDialog show empty info at once instead of
     * starting a stream lookup. The field is volatile so a value written on one thread is seen by
     * others.
     */
    volatile String lastBadHtml;
    /**
     * Text for the track info dialog; onPrepareDialog hides the heading, divider and text of each
     * section whose value is null or empty, and all six are saved and restored with the instance
     * state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * True from just before showDialog(2) until the dialog's OK button or cancel; onPrepareDialog
     * fills the view only while it is true, and onSaveInstanceState reads the scroll position only
     * then.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The inflated dialog content from onCreateDialog(2), kept so onPrepareDialog and
     * onSaveInstanceState can find its child views.
     */
    private View trackInfoView;

    /**** SERVICE CONNECTIONS ****/

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread when binding succeeds. The service is read from the binder's
        // reference, the controls are refreshed, and then the two playlists are reconciled before
        // any pending autoplay, so playTrack works on the list the service already holds.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            updatePlaybackControls();
            // A paused player on this screen's playlist makes the current time label blink, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a list that isSamePlaylist matches, the
                    // activity drops its own copy and uses the service's object, so the current
                    // index and player state seen here are the ones playback uses, and the adapter
                    // is switched to that object too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list or an empty one is given the activity's list. Each
                    // setPlaylist in this class is followed by startIndex = 0; keep the two
                    // together when adding another hand-off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An AutoPlayTrack index from the launching intent wins over autoPlayPending; both
                // are cleared after the first play so a later reconnection does not start the
                // track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs last because the modes can depend on the playlist adopted above when no
            // preferences are available.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy sets it to null.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection the cache service is asked to load audio_cache.dat and then to switch its
        // current file to this screen's own Audio539161_cache.dat, and a new CacheSyncTask is
        // started with this activity so it can read the playlist and both service fields.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("audio_cache.dat");
            cacheService.switchCurrentFile("Audio539161_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio539161.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time label between visible and invisible; resetBlink
            // stops the timer and forces the label visible so a stopped or playing track never
            // leaves it hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**** MAIN CLASS-SPECIFIC METHODS ****/

    private String buildListeningText(AudioItem item) {
        // Builds the share text for one item: the title, then the non-empty album, artist and year
        // in parentheses, comma separated. For title Song, no album, artist Ani and year 1999 the
        // text is Song (Ani, 1999); with none of the three it is just Song. The result is passed
        // through the listening_to format string.
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    listeningTo = title + " (";
                    if (haveAlbum) {
                        listeningTo += album;
                        if (haveArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (haveYear) {
                            listeningTo += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            listeningTo += artist;
                            if (haveYear) {
                                listeningTo += ", " + year;
                            }
                        } else if (haveYear) {
                            listeningTo += year;
                        }
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = title;
                }

                // Remote items get their uri appended after a space, so a shared stream carries
                // its address; an untitled item takes the uri branch below instead and gets it
                // once, not twice.
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither title nor uri, or a null
                // item, an empty string goes into the listening_to format.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime grant for changing system settings, so
        // the answer is true; from API 23 on Settings.System.canWrite decides whether the settings
        // screen must be shown before setting a sound.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Starts the playlist manager with the LOAD action for this screen's JSON file. The answer
     * comes back later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which
     * in the second case starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Load saved playlist if needed
        Intent intent = new Intent("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.action.LOAD", null, this,
                Audio539161_PlaylistManager.class);
        // The file name must match the one used by savePlaylist and expandPlaylist, since all
        // three read or write the same saved playlist; maxAgeMillis goes along as the
        // MAX_AGE_MILLISECS extra.
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", "Audio539161_playlist.json");
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A swatchColor of -1 means no palette color: the control color then comes from the toolbar
     * theme's primary color, and keeps its previous value when no toolbar theme is set. Indicators
     * default to the control color but, with a toolbar theme, use a blend of it, so active shuffle
     * and repeat modes (drawn in controlColor) differ from inactive ones (drawn in
     * indicatorColor). Each view is skipped if the layout lacks it.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getStyleAttr(this,
                    com.brivelio.musikdangdutoffline.R.attr.toolbar_theme);
            if (themeResId != 0) {
                // There are no toolbar colors if no toolbar theme
                Context themeContext = ThemeUtils.getStyledTheme(this, themeResId);
                controlColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        } else {
            controlColor = swatchColor;
        }

        // Set default indicator color to control color
        indicatorColor = controlColor;

        // Use custom secondary color if toolbar theme defined
        int themeResId = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
        // The theme attribute is looked up a second time here because the blend applies even when
        // a swatch color was supplied.
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getStyledTheme(this, themeResId);
            indicatorColor = ThemeUtils.getBlendedColor(themeContext, controlColor);
        }

        // Play and pause buttons
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(controlColor);
        }
    }

    // True if the cache service has a file for the given cache name.
    private boolean isCachedFile(String filename) {
        // A null or empty name gives false without touching the disk, and so does an unbound cache
        // service, since the file path comes from that service.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri gives false, which makes
     * onPrepareDialog show empty info for a live item without a uri.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    // Track info
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clears the task and pending item first so that neither a later spinner cancel nor a
        // saved state refers to the finished lookup. The view work is posted to mainHandler, which
        // moves it onto the main thread whichever thread calls this; there it drops the progress
        // dialog (3) and opens the info dialog (2), whose onPrepareDialog reads the fields set
        // here.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";

                    // info is compared by reference with TrackInfo.empty(). A real result adds its
                    // description two line breaks under the title and builds the stream status
                    // block: online or offline, current listeners out of the limit, peak, maximum
                    // and bitrate, one per line. Otherwise only the item title is kept and the
                    // status block stays empty, which hides its section.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator +
                                    info.getDescription();
                        }
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.listeners, info.listenerLimit) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those three sections for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Show track info
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the view only while it is true; trackInfoScrollY was reset just above
                    // so the page opens at the top.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Called once the track fields are assigned, so the new info page opens at the top.
    void setTrackInfoMessage() {
        trackInfoScrollY = 0;
    }

    // Called once the spinner is gone: the controls follow the player again.
    void watchForMediaPlayerInitialized() {
        updatePlaybackControls();
    }

    // Ends the finished lookup, so a spinner cancel or a saved state does not restart it.
    void playerReady() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Storage permission step for setting a sound. With the permission held, the sound is set at
     * once and the pending pair cleared. Otherwise either a rationale dialog comes first, whose OK
     * button asks for the permission and whose other buttons or cancel clear the pending pair, or
     * the system prompt is shown directly; onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        // The request code passed to requestPermissions is the type (1, 2 or 3), which
        // onRequestPermissionsResult maps back to ringtone, notification and alarm sound.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType is used rather than the parameter because this
                                    // runs later from the dialog; it was set to the same value at
                                    // the start of the method.
                                    ActivityCompat.requestPermissions(Audio539161.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                        WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Same mapping as onRequestPermissionsResult: 1 ringtone, 2 notification sound, 3
            // alarm sound; any other type sets nothing but still clears the pending pair.
            switch (type) {
                case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Shown when the app cannot change system settings. OK opens the platform's write-settings
     * page for this package with request code 50, and onActivityResult checks the grant again and
     * continues with the storage step; cancel, back or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri makes the settings screen open on this app's own
                            // entry rather than a list of apps.
                            intent.setData(Uri.parse("package:com.brivelio.musikdangdutoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or a touch outside goes to the
     * cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Null or empty messages show nothing. The toast is created once with empty text and then
     * given each message with setText before show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases the literal, so the result is the fixed string audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Returns the role name for a given ringtone type.
    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to the label used in the error toasts of setAsSound; any
        // other value throws IllegalArgumentException, so callers pass only TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    // Use this instead of simply assigning to statusText in case the status text is displayed.
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, because onSaveInstanceState saves it
        // and other code compares it with the no_track text to decide whether to replace or clear
        // the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label is looked up once and cached; when the layout has no such view the text is
     * dropped. setTotalTimeText below follows the same pattern for the total time.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * This named preference file holds REPEAT_MODE and PLAYLIST_MODE; it is a different file from
     * the per-activity getPreferences file that savePlaybackState writes listIndex, playerState
     * and currentTrack to.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brivelio.musikdangdutoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Called from onPause and before a manual refresh. Nothing is written before onCreate has made
     * the layout manager; refreshPlaylistView reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        // Save position of first visible item in case user returns to this activity
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition counts only rows fully on screen, so a list
            // scrolled half a row down records the next row.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no
            // row is fully visible, for example when the list is empty. 0 is stored in that case.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the row as current in the activity's playlist, hands that playlist to the service and
     * starts the service with its play action and the TRACK_INDEX extra. The current index is
     * changed even when nothing is sent, which happens when the adapter has no item at that index
     * or the service has not connected yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        // recyclerView must already exist here; onCreate creates it before any path that can call
        // this method.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.brivelio.musikdangdutoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Refresh the track title display
            trackTitleView = null;

            // trackTitleView was cleared just above so the title is read from the service again.
            // Without a live connection the same intent is used to bind, and onServiceConnected
            // refreshes the controls; with one, they are refreshed at once.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up by setCurrentTimeText; otherwise it
     * stops the blink and leaves the label visible.
     */
    private void resetBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control panel from the service. With no service, or with the service holding
     * another playlist, the seek bar is disabled and reset, both times read 0:00, the title shows
     * no_track and the rows are redrawn. Otherwise the bar's maximum is the track duration and its
     * progress the position, both in the units TimeFormat.format takes, and a value of -1 shows
     * 0:00.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // No audio active, so disable seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Enable seek bar if audio plays
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, no status is set, or the status is the no_track text, so a
                    // now-playing text or error message already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ?
                            TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop of progressUpdater, which keeps
                        // rescheduling itself while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Update progress and time as user seeks
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        // The listener is installed again on every refresh. Only changes made by
                        // touch seek, and only while this screen's playlist is the one playing;
                        // the time label follows the thumb either way, so dragging with another
                        // playlist playing moves the label without seeking.
                        if (fromTouch && audioService != null) {
                            // Only allow seek during current playlist
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update playpause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs on the main thread through seekBar.postDelayed. The loop ends when the service field is
     * null, when onStop has cleared seekBar, or when the service stops reporting playing; a
     * position of -1 goes to setProgress as it is while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Update timer if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Show either play or pause button, depending on whether user is playing
    private void updatePlayPauseButtons(boolean state) {
        // Exactly one of play and pause is visible: pause appears only when state is true and this
        // screen's playlist is the one the service holds, so playback started from another screen
        // shows play here.
        boolean enabled = state && isPlayingPlaylist();

        // Play
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }

        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    // Show a playlist refresh indicator.
    private void showRefreshAction() {
        // The spinner is an action view on the refresh menu item. If the menu has not been built
        // yet, the request is kept in refreshPending and onCreateOptionsMenu shows the spinner
        // later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    // Hide a playlist refresh indicator.
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // The pending request is cleared even without a menu item, so a later menu build does not
        // show a spinner for a refresh that has already ended.
        refreshPending = false;
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. Does nothing before onCreate has made the RecyclerView.
     */
    private void refreshPlaylistView() {
        // Initialize or update list which is bound view
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio539161));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay if requested
        if (playlist != null && audioService != null) {
            // Autoplay from here needs both a playlist and a connected service, and plays only
            // when the service is active or is paused on some other playlist. The request is
            // consumed whether or not it plays, so it is not retried when the condition is false.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored name decides, defaulting to OFF; the fallbacks to the playlist, the service and
     * OFF apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First try to get repeat mode from prefs (which has latest setting from user)
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode name, so setRepeatMode must keep writing repeatMode.name().
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Get from current or desired playlist if prefs did not define
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: PLAYLIST_MODE decides, defaulting to SEQUENTIAL, and the
     * playlist, service and SEQUENTIAL fallbacks apply only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // First try to get play mode from prefs (which has latest setting from user)
        Playlist.ShuffleMode playMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Get from current or desired playlist if prefs did not define
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    // True if the audio service is playing this activity's playlist.
    private boolean isPlayingPlaylist() {
        // AudioServiceReceiver drops each event for which this returns false, and the controls
        // show a stopped state, so broadcasts about another screen's playlist leave this one
        // unchanged.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Starts the manager's SAVE action for this screen's JSON file. Called after a loaded playlist
     * is installed and from onStop for expandable playlists.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.action.SAVE", null, this,
                Audio539161_PlaylistManager.class);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", "Audio539161_playlist.json");
        // The playlist object goes to the manager through its static current-playlist slot, not
        // the intent, so it must be set before startService; only the file name travels as an
        // extra.
        Audio539161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
     * is phone-less, which removes the ringtone entry from the context menu and makes setAsSound
     * refuse ringtones.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (
            telMgr == null ||
            telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
        );
    }

    // Changes icon of shuffle indicator in player control panel.
    private void updateShuffleIcon(Playlist.ShuffleMode playMode) {
        // SHUFFLE keeps the current drawable and tints it with the control color; SEQUENTIAL and
        // any other value set the shuffle drawable and tint it with the indicator color. playMode
        // must not be null, since a switch on a null enum throws NullPointerException.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets the shuffle mode to the specified value.
    private void setShuffleMode(Playlist.ShuffleMode playMode, String message) {
        // Shuffling reorders the activity's playlist. The service's list is shuffled too when its
        // content differs from the activity's or the activity has none; when both hold the same
        // content only the activity's list is shuffled here. Turning shuffle off only changes the
        // mode field in this method.
        if (playlist != null) {
            playlist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isSameContent(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playMode);
        // The choice is stored as PLAYLIST_MODE, which getShuffleMode reads before any playlist,
        // so the setting outlives both playlist objects.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Updates icon in player control panel after repeat mode changed.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat drawable in the indicator color; ONE_TRACK shows the
        // repeat-one drawable and ALL_TRACKS the plain one, both in the control color, which marks
        // them as active.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the colorPrimary filter set on the line before,
                    // so ALL_TRACKS ends up drawn in the control color.
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to the service and to the activity's playlist separately, since they can
     * be two objects, then stored as REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Updates the shuffle and repeat icons from the current settings.
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track.
    private void mergePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded list to the service. If the service has a list and
        // isSameAs(playlist) is false, the method returns without a hand-off when that list is not
        // isSamePlaylist with the new one; otherwise it looks for the playing track in the new
        // list and makes it current. Whenever the service holds a list, the new list takes over
        // the service's player state before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                if (!current.isSameAs(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the item is searched by identity and then by uri.
                    // Example: the service's index is 4 but that row no longer holds the playing
                    // item, which sits at row 7 of the new list, so row 7 becomes current. No
                    // match leaves -1, which isValidIndex rejects, so the new list's index stays
                    // as loaded.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps the new list's playerState in line with the running
                // player, which savePlaybackState later stores by name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts the manager's EXPAND action and shows the refresh spinner. The result comes back as
     * PLAYLIST_EXPANDED or as an ERROR whose status is ERROR_EXPANDING; PlaylistManagerReceiver
     * hides the spinner in both cases.
     */
    private void expandPlaylist() {
        // Start downloading playlist
        Intent intent = new Intent("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539161_PlaylistManager.class);
        // Unlike the built-in path in onCreate, this expander is given no tracks; it carries the
        // key, the expand mode, the current modes and the class name as playlist id, and its
        // playlist is parked in the manager's static slot for the service to work on.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio539161/playlist_980367_612866_539161";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio539161_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource array ids rather than the arrays, plus the file name and
        // SAVE_AFTER_EXPANDING set to true so the expanded list is written to the same JSON file
        // that loads read.
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539161_track_files);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539161_track_titles);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539161_track_descriptions);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539161_track_types);
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME", "Audio539161_playlist.json");
        intent.putExtra("com.brivelio.musikdangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**** HANDLE AUDIO SERVICE EVENTS ****/

    // Handle events from the Audio Service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the audio service's local broadcasts on the main thread. Events are dropped
         * unless this screen's playlist is the one the service holds. STATE_CHANGED maps the
         * player state onto the controls and then redraws the rows; POSITION_CHANGED moves the bar
         * and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if not current playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.brivelio.musikdangdutoffline.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI to match state
                String playStateName = intent.getStringExtra(
                        "com.brivelio.musikdangdutoffline.extra.STATE");
                intent.getIntExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown STATE extra, so the service must
                // send a PlayerState name with every STATE_CHANGED broadcast.
                switch (AudioService.PlayerState.valueOf(playStateName)) {
                    // A new track is being prepared: its title is shown, pause is visible, the
                    // blink is cleared and position and time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused keeps the position and starts the blinking time label; Playing and
                    // Stopped both stop the blink through resetBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // seekBar is looked up again here because onStop clears it and a stop can
                    // arrive before updatePlaybackControls runs on the next start.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Clear title unless no track is selected
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is emptied on stop, but a no_track text is kept so an idle
                            // screen still reads no track.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brivelio.musikdangdutoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.brivelio.musikdangdutoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.brivelio.musikdangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "com.brivelio.musikdangdutoffline.extra.NOW_PLAYING_TEXT");
                // An empty text means no track. A real text is replaced by an empty title while
                // the player is stopped and a title is showing, which matches the Stopped branch
                // above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.brivelio.musikdangdutoffline.broadcast.ERROR".equals(action)) {
                // An ERROR without a message leaves the title as it was.
                String msg = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**** HANDLE AUDIO CACHE SERVICE EVENTS ****/

    // Handles events from AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for STATUS_CHANGE, DOWNLOADED, DELETED and ALREADY_IN_CACHE; the
         * intent's action and extras are not read, so each of them triggers the same full redraw.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state, so any cache change redraws them.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**** HANDLE SET RINGTONE SERVICE EVENTS ****/

    // Receives events from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if ("com.brivelio.musikdangdutoffline.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }

    /**** HANDLE PLAYLIST MANAGER SERVICE EVENTS ****/

    // Receives events from PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Completes the manager's asynchronous requests. LOADED and EXPANDED install the manager's
         * playlist with the user's modes from preferences, merge it into the service, redraw the
         * rows and mode icons, and pass it to the service if the service held no list or the one
         * shown until now. LOADED also saves the list and refreshes the controls; NOT_LOADED
         * starts an expansion; EXPANDED and ERROR_EXPANDING stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before the playlist field is replaced below, because the
                // comparison is with the list this screen showed until now.
                boolean playingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                // The loaded list comes from the manager's static slot, not from the intent; if
                // the slot is empty, nothing is installed.
                final Playlist loadedPlaylist = Audio539161_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving right after a load writes the list with the modes just applied back
                    // to the JSON file.
                    savePlaylist();
                    // This second hand-off also covers a service that held no list, which
                    // mergePlaylist handed the new list to already.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded, for example a missing saved file, is built
                // again from the resource arrays by expansion.
                expandPlaylist();
            } else if ("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio539161_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot is empty, so a failed
                // expansion does not leave it spinning.
                hideRefreshAction();
            } else if ("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect; save and load errors leave the screen
                // unchanged.
                String playlistStatusName = intent.getStringExtra(
                        "com.brivelio.musikdangdutoffline.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    switch (PlaylistStatus.valueOf(playlistStatusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**** AUDIO PLAYLIST CONTROL ****/

    @Override
    public void onClick(View v) {
        // Routes the toolbar buttons by view id. Play hands the activity's list to the service and
        // resumes at its current index (0 without a playlist); pause and stop only send service
        // actions. Previous and next drive the service when it plays this list, and otherwise only
        // move the current row of the local list and redraw.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play passes the list even when the service already holds it, so pressing play
                // after browsing another screen switches the service to this playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.brivelio.musikdangdutoffline.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moving the local current row without playing changes which track play or the
                // share menu use next.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; each change shows a toast through
            // setShuffleMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Play item in list view
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row already removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**** ADMOB OVERRIDES ****/

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**** ACTIVITY LIFECYCLE OVERRIDES ****/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control stub is inflated before the buttons are looked up, and
        // recyclerView and layoutManager exist before refreshPlaylistView or any playlist callback
        // uses them. Saved state restores the track info and refresh fields, then the intent's
        // AutoPlayTrack extra is read, and finally the playlist is loaded or expanded through the
        // manager, built from resources at once, or picked up from a manager that is already
        // loading.
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(
                this);

        setToolbarTitle(R.string.Audio539161_activity_title);

        // Initialize music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in the music_controls layout instead
            // of taking an id from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Enable logic for shuffle/unshuffle button
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Enable logic for repeat/unrepeat button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Enable logic for stop button
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain a RecyclerView with this id; the following calls dereference it
        // without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get theme color
        if (themeColor == -1) {
            // A color set before this point, other than -1, is kept.
            themeColor = AppTitles.getDefaultColor(this);
        }

        // Restore state
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState, including the
            // exact spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A lookup that was running when the activity was destroyed is restarted: the managed
            // progress dialog is shown again and its onPrepareDialog starts a new lookup for this
            // item.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore extra state
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back into the view at once, so a rotation keeps a
            // now-playing or error text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack of -1 or a missing extra means no track is started automatically.
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay a track if needed
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        /**** CREATE OR RESTORE DATA ****/

        // Reload cached playlist if saved
        if (!Audio539161_PlaylistManager.isLoading(this)) {
            // Whether the list needs the manager is decided from the track type and file resource
            // arrays; an expandable list enables the refresh menu item and asks the manager for
            // the saved copy.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio539161_track_types, R.array.Audio539161_track_files);
            if (playlistExpandable) {
                /**** GET REMOTE PLAYLIST ****/

                refreshEnabled = true;
                // The maximum age is 0 while the info page is showing or being restored, and
                // one day otherwise.
                startPlaylistLoad((showingTrackInfo || restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                /**** BUILT-IN PLAYLIST ONLY ****/

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The built-in list is built synchronously from the four resource arrays with the
                // stored modes, so it is shown at once with no manager round trip and the refresh
                // item stays disabled.
                expander.key = "Audio539161/playlist_980367_612866_539161";
                Playlist.PlaylistExpander resourceExpander = expander.setTracks(this,
                        R.array.Audio539161_track_files, R.array.Audio539161_track_titles,
                        R.array.Audio539161_track_descriptions, R.array.Audio539161_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                // Refresh adapter
                refreshPlaylistView();
            }
        } else {
            // With saved state present, playlistExpandable and refreshEnabled keep the values
            // restored above instead of being recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio539161_track_types, R.array.Audio539161_track_files);
                refreshEnabled = playlistExpandable;
            }
            // A status left by a process that ended mid-load has no manager or list behind it, so
            // the load starts again.
            if (Audio539161_PlaylistManager.getCurrentPlaylist() == null) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            } else if (Audio539161_PlaylistManager.isExpanding(this)) {
                // A manager that is still expanding gets its spinner back; the menu shows it once
                // it is built.
                showRefreshAction();
            }
        }

        /*** SETTINGS ***/

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*** ADS ***/

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Read initial display rotation
        Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Let UI color defaults be set
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info page; its view is kept in trackInfoView so onPrepareDialog
        // and onSaveInstanceState can reach its children. Dialog 3 is an indeterminate spinner
        // shown while a lookup runs; managed dialogs are created once per id, and showTrackInfo
        // removes dialog 3 so the next showDialog(3) builds a fresh one and starts another lookup.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio539161.this);
                return builder.setCancelable(true)
                         .setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog,
                                                 int which) {
                                 // The OK button and cancel both clear showingTrackInfo, so a
                                 // later recreation does not fill the page again.
                                 showingTrackInfo = false;
                             }
                         })
                         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialogInterface) {
                                 showingTrackInfo = false;
                             }
                         })
                         .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup and forgets the item; when no
                        // lookup is running, the dialog is dismissed by the cancel without further
                        // work.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog, including the one the framework repeats
        // after recreation. For 2 it copies the track fields into the view; for 3 it starts the
        // lookup for pendingTrackItem with a stream, asset or URL task, or, with no pending item,
        // removes the spinner on the next turn of the main loop.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Set track title
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        titleTextView.setText((trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    // Set track artist
                    View heading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View line = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    // Each section follows the same rule: heading, divider and text are shown only
                    // for a non-empty value and hidden otherwise. showTrackInfo empties artist,
                    // album and year, so for its results only the title, status and description
                    // can appear.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set album name
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // The description's scroll position is restored only when a
                            // description is shown; the scroll is posted so it runs after layout,
                            // when the text's height is known.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scroll != null) {
                                Runnable scroller = new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scroll.post(scroller);
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // pendingTrackItem set by the track info menu entry or restored in onCreate
                // decides which lookup runs; the same item is kept as pending until showTrackInfo
                // or a cancel clears it.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.source.isLive()) {
                        // Live streams are fetched only when their uri differs from lastBadHtml; a
                        // matching uri shows the dialog with empty info at once.
                        if (isNewHtml(item.uri)) {
                            // Try to get new info from the stream
                            pendingTrackItem = item;
                            TrackInfoCallbacks listener = new TrackInfoCallbacks(item) {
                                @Override
                                public void onPostExecute(TrackInfo info) {
                                    // A failed lookup is remembered, so the same stream is not
                                    // fetched again.
                                    Audio539161_TrackInfoListener dialogListener =
                                            new Audio539161_TrackInfoListener(Audio539161.this, item);
                                    if (info == null) {
                                        dialogListener.onTrackInfoFailed(item.uri,
                                                DialogInterface.BUTTON_POSITIVE);
                                    }
                                    dialogListener.onTrackInfoLoaded(info);
                                }
                            };
                            // The task is kept in trackInfoTask so the spinner's cancel and
                            // onDestroy can stop it.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // If same as last failed, show no info
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallbacks listener = new TrackInfoCallbacks(item) {
                            @Override
                            public void onPostExecute(TrackInfo info) {
                                // Tags read from the file fill artist, album and year.
                                if (info != null && info.metadata != null) {
                                    new Audio539161_MetadataCallback(Audio539161.this, item).onResult(
                                            info.metadata);
                                } else {
                                    mainHandler.post(new Audio539161_TrackInfoWithoutMetadata(Audio539161.this, item));
                                }
                            }
                        };
                        // Asset tracks are opened from the app's assets, prefixed by the playlist
                        // folder when it has one: uri song.mp3 in folder audio opens
                        // audio/song.mp3. This reads playlist.folder, so a playlist must be
                        // present.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed, which lands in the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the lookup is forgotten at once and an error helper
                                // runs on the main thread through mainHandler.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Audio539161_TrackInfoError(Audio539161.this).run();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remaining items, which are neither live nor assets, are looked up by
                            // their uri.
                            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    // The spinner is removed through a post, so the removal runs after the current
                    // showing has finished.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its result is not delivered to a destroyed activity;
        // the services are unbound in onStop, not here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Dropping the reference here ends the period in which the service field can outlive the
        // connection.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The player type is read from preferences at each start. The audio service is bound only
        // when neither bound nor binding; the cache service is bound on each start. Each receiver
        // is registered only while its field is null, and onStop unregisters it and sets the field
        // back to null, so each start registers it once.
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to Audio Service
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // The START action and the PLAYER_TYPE extra go with the bind intent, which only
            // identifies the service here.
            Intent intent = new Intent("com.brivelio.musikdangdutoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to Audio Cache Service
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        // Initialize and register Audio Service receiver
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is part of this filter along with the actions AudioServiceReceiver
            // handles.
            IntentFilter intentFilter = new IntentFilter(
                    "com.brivelio.musikdangdutoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.Audio539161.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // Register audio cache service receiver
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brivelio.musikdangdutoffline.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(
                    cacheServiceReceiver, intentFilter);
        }

        // Until the audio service connects, this shows the no-track state; onServiceConnected
        // refreshes the controls again.
        updatePlaybackControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the running lookup, the track info page and the refresh flags for onCreate to
        // restore. The scroll offset is saved only while the info page shows; otherwise no offset
        // is written and onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        // Save trackInfoTask data
        if (pendingTrackItem != null) {
            // A lookup still running is saved as its item, which onCreate restores as
            // pendingTrackItem to start it again.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether the track info page is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view, so it reflects where the user scrolled
        // rather than the value set when the page opened.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Save extra state
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, returning to a stopped activity asks the manager again based
        // on its last status: EXPANDED starts a new expansion, SAVED a load with a one-day age
        // limit, and other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio539161_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Start downloading playlist
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position and player state are written before the activity can be killed in the
        // background.
        super.onPause();

        // Update shared prefs with latest track position
        savePlaybackState();

        // Consume one-time retain
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Stops background work and all connections while the activity is not visible: the sync
        // task is cancelled, both services are unbound only if their connections arrived, and each
        // receiver is unregistered and set to null so onStart registers it again.
        super.onStop();

        // Save playlist if needed
        if (playlistExpandable && !Audio539161_PlaylistManager.isSaving(this)) {
            // A save already in progress is not started a second time.
            savePlaylist();
        }

        // Stop syncing with downloads
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audio service
        if (audioBound) {
            // audioService keeps its reference after unbinding; the flags are cleared so onStart
            // binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Disconnect from audio cache service
        if (cacheBound) {
            // A cache bind that was requested but had not connected yet is not unbound here.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister audio service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone service receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager service receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Unregister audio cache service receiver
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Ensure track title recreated for current play status
        trackTitleView = null;

        // Ensure seek bar recreated in case position changed at last start
        seekBar = null;

        // Hide refresh indicator
        hideRefreshAction();

        // Stop blinking; reconnecting in onStart starts it again for a paused player
        resetBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either forced onto the toolbar as an icon or removed. refreshItem is
        // remembered only when refresh is enabled, and a spinner requested before the menu existed
        // is shown now; otherwise the item is removed and refreshItem cleared, so
        // showRefreshAction keeps deferring.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshEnabled is set in onCreate before the menu is first built, so a manager-backed
        // playlist always has the item.
        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;

            // Make sure refresh is hidden as necessary
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checkmark appropriately for shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // The checkmarks follow the stored modes from getShuffleMode and getRepeatMode, so
                // they agree with the toolbar indicators.
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Set checkmark appropriately for repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Set check on current repeat mode item
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // found decides whether the base class also sees the item. The shuffle entries leave it
        // false and so are also passed to the base class; the repeat entries count as handled only
        // when a playlist exists.
        boolean found = false;
        final int id = item.getItemId();
        if (id == R.id.refresh) {
            // Save current state
            savePlaybackState();

            // Start downloading playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            found = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The menu changes modes without a toast, unlike the toolbar buttons, because null is
            // passed as the message.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Without a playlist the repeat entries do nothing here and fall through to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                found = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                found = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                found = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            found = true;
        } else if (id == R.id.share) {
            String listeningTo = "";
            // The shared text comes from the service's current track when it has one: its title,
            // unless that is the no_track text, plus the uri for a remote item. Example: title
            // Song on a remote stream gives the listening_to text for Song followed by a space and
            // the stream uri.
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getTitle();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.uri;
                }
            } else {
                // Without a track in the service, the local list's current row is described
                // through buildListeningText.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrent());
                }
            }
            // With nothing to describe, the app title chosen by themeColor is shared instead.
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to,
                        AppTitles.getTitle(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            found = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                startService(intent);
            }
            found = true;
        }

        if (!found) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and an action code as its group id,
        // which onContextItemSelected switches on: 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14
        // and 15 play, 16 pause, 17 stop, 18 restart, 19 delete download. An invalid position
        // builds no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone, as judged by hasPhoneService; notification and
            // alarm entries depend only on their flags.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Download entries follow the track's cache state. Without the cache service only
            // download and download & play are offered.
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                CacheItem cacheItem = null;
                if (cacheBound && cacheService != null && cacheService.hasItem(item.uri)) {
                    cacheItem = cacheService.getCacheItem(item.uri);
                }
                if (cacheItem != null && (cacheItem.state == CacheItem.Status.QUEUED ||
                        cacheItem.state == CacheItem.Status.DOWNLOADING)) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem != null && (cacheItem.state == CacheItem.Status.DOWNLOADED ||
                        cacheItem.pinned)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                }
            }
            // Pause, stop and restart act on a row of the playlist the service holds while it
            // plays or pauses it; otherwise the row can be played.
            if (isPlayingPlaylist() && playlist.isPlayableAt(position)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
            } else {
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // id is the row position stored by onCreateContextMenu, not a menu resource id. Handled
        // groups return true directly, except download-and-play after starting the download and
        // play (14, 15), which break out of the switch and reach the final return true.
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a sound takes two steps: on API 23 and later the write-settings
                        // grant comes first, then storage permission; both steps share pendingType
                        // and pendingPosition.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String listeningTo = buildListeningText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppTitles.getTitle(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Setting pendingTrackItem before showDialog(3) is what makes
                            // onPrepareDialog start the lookup for this row.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Builds a PendingIntent for the service's PLAY action with the track
                            // index, player type, playlist id, manager prefix, title and a second
                            // PendingIntent that loads the saved playlist, and hands it to the
                            // cache service as the autoplay intent of the download.
                            // PendingIntent.getService matches intents by request code and intent,
                            // which is why each of the two gets its own code from
                            // RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.brivelio.musikdangdutoffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brivelio.musikdangdutoffline.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio539161_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brivelio.musikdangdutoffline.extra.TITLE", title);
                            }
                            // The load intent comes from the manager so it names this screen's
                            // JSON file, the same one the other playlist requests use.
                            Intent loadIntent = Audio539161_PlaylistManager.createLoadIntent(this,
                                    "Audio539161_playlist.json");
                            playIntent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same uri and autoplay intent starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.brivelio.musikdangdutoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // A bound cache service queues the download; otherwise the DOWNLOAD
                            // intent is sent with AUTOPLAY false, so the track is only stored.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.brivelio.musikdangdutoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Play and play-from-cache both go through playTrack with the row index.
                    playTrack(id);
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(id)) {
                        // Pause and stop act only when this screen's list is the service's list
                        // and the row is playable, matching the condition under which
                        // onCreateContextMenu offered them.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                    return true;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                    return true;
                case 18:
                    // Rewind to start
                    if (audioService != null && playlist != null) {
                        // When this list is playing and the row is playable, the player seeks to 0
                        // and the row's cached progress is reset; otherwise only the cached
                        // progress is reset, and only with a bound cache service. The rows are
                        // redrawn when either happened.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // As with downloads, a bound cache service deletes the file directly
                            // and an unbound one is reached through a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.brivelio.musikdangdutoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continue if permission granted
        switch (requestCode) {
            // Request code 50 returns from the write-settings page. Its result code is not used;
            // canWrite is checked again, and with the grant the storage step follows for the
            // pending row, while without it the pending pair is cleared.
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestRingtonePermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        // super receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Continue if permission granted
        switch (requestCode) {
            // Request codes 1 to 3 are the pendingType values given to requestPermissions; on a
            // grant the sound is set for pendingPosition.
            case 1:
                // An empty grantResults array counts as denied.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after any result, including codes handed to the base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    // Sets the selected audio as the ringtone of the selected type.
    private void setAsSound(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and a phone for ringtones; the first failure shows its toast and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Warn user: device has no phone
                    Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; SetRingtoneReceiver is registered for its RINGTONE_SET
                    // and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brivelio.musikdangdutoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brivelio.musikdangdutoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canNavigate(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchColor) {
        // A statusBarColor of -1 leaves the controls' background unchanged.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch color is passed on in every case, and -1 there makes applyThemeColors fall
        // back to the toolbar theme, as onCreate does.
        applyThemeColors(swatchColor);
    }

    /**** METHODS TO DEFINE PARENT AND/OR CHILD ACTIVITIES ****/

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539161_activity_title);
    }

    // Syncs the cache states of the playlist items with the cache service.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by the cache connection before execute; doInBackground reads the activity's
         * playlist and both service fields directly from the background thread.
         */
        Audio539161 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Walks the playlist by index and stops early when cancelled. For each row the cache
            // service knows, a pinned entry is unpinned unless wifi is true and isCachedFile finds
            // its file, and a DOWNLOADED entry is pinned under the same condition or reset to
            // NONE. Returns whether any entry changed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both network states are read once per run, so every row is judged against the
                // same snapshot.
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean networkOk = NetworkUtils.isMobileDataAllowed();
                if (activity.audioService != null) {
                    boolean playingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty() and
                    // playingPlaylist is false, so the current-row branch below does not run for
                    // any row.
                    AudioItem currentItem = (playingPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    int n = activity.playlist.size();
                    while (i < n) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // setItemFlag(url, false) unpins and setItemFlag(url, true) pins;
                                // a pinned entry whose file counts as present is left unchanged
                                // and not reported as a change.
                                if (cacheItem.pinned) {
                                    boolean isCachedFile = (wifi &&
                                            activity.isCachedFile(
                                                    url));
                                    if (!isCachedFile) {
                                        // Cached URL but no cached file: unpin it
                                        activity.cacheService.setItemFlag(url,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded entry is reported as changed either way, being
                                    // pinned or reset.
                                    boolean isCachedFile = (wifi &&
                                            activity.isCachedFile(
                                                    url));
                                    if (isCachedFile) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.state;
                                // QUEUED rows are queued again only when mobile data is allowed
                                // and the item is cacheable and not live.
                                if (networkOk && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING ||
                                            state == CacheItem.Status.STREAMING) &&
                                        (!playingPlaylist || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current track of this list is set to STOPPED, so only one
                                    // row shows as playing.
                                    activity.cacheService.setItemState(url,
                                        CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update state of the current item
                            if (playingPlaylist && isCurrent) {
                                // The current row takes STREAMING or PLAYING from the player, or
                                // PAUSED; a stopped player leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status state =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.Status.STREAMING :
                                                    CacheItem.Status.PLAYING;
                                    activity.cacheService.setItemState(url, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url,
                                            CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a connected audio service only the pin and download checks run;
                    // playing and queued states are left as they are.
                    int i = 0;
                    int n = activity.playlist.size();
                    while (i < n) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean isCachedFile = (wifi &&
                                            activity.isCachedFile(
                                                    url));
                                    if (!isCachedFile) {
                                        // Cached URL but no cached file: unpin it
                                        activity.cacheService.setItemFlag(url,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean isCachedFile = (wifi &&
                                            activity.isCachedFile(
                                                    url));
                                    if (isCachedFile) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService == null) {
                    return new Boolean(changed);
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when the walk changed something
            // and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
