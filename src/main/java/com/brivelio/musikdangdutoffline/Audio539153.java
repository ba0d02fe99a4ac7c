/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService and AudioCacheService through intents and direct calls. onStart
 * binds both services and registers four local broadcast receivers. onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters, so the two calls have to stay paired. Service
 * callbacks and broadcasts feed updateUi, which sets the seek bar, times, title and play/pause
 * buttons from the player, while CacheSyncTask reconciles each row's cache entry in the
 * background. Shuffle and repeat modes live in shared preferences and are copied to both the
 * activity's playlist and the service's.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Takes the control-bar buttons through onClick, and row taps and row context menus through the
 * PlaylistAdapter callbacks. Each of the three paths ends either in playTrack or in an intent sent
 * to one of the services.
 */
public class Audio539153 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.OnItemClickListener,
	PlaylistAdapter.OnContextMenuListener {

	/**
	 * This screen's cache file name. It is handed to switchCurrentFile right after requestLoad of
	 * audio_cache.dat, when the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio539153_cache.dat";

	/**
	 * Request codes for the three set-as-sound paths. They are stored in pendingRequestCode, pass
	 * through requestStoragePermission and onRequestPermissionsResult, and pick the RINGTONE_TYPE_
	 * value that setAsSound receives.
	 */
	private static final int REQUEST_CODE_CONTEXT_MENU_RINGTONE = 1;
	private static final int REQUEST_CODE_CONTEXT_MENU_NOTIFICATION = 2;
	private static final int REQUEST_CODE_CONTEXT_MENU_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * stored sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra. getSoundTypeName maps
	 * them to a display name and throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Dialog ids for showDialog. Preparing the progress spinner starts the track info lookup, and
	 * the info dialog shows the fields that the lookup produced.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * The group id picks the action in onContextItemSelected, and each entry's item id is the row
	 * position, so the same group ids are reused for every row.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_FROM_CACHE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	/**
	 * Keys that onSaveInstanceState writes for the info dialog, the pending lookup, the title text
	 * and the refresh flags. onCreate reads the same keys back.
	 */
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_PROGRESS_SHOWING = "StartProgressWhenActionReady";
	private static final String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Launch intent extra naming a row to play once both the player service and the playlist are
	 * ready. A missing extra reads as -1, which means none.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static boolean enabled = true;

	/**
	 * Shared helper, used only by isParentReachable to decide whether up navigation has somewhere
	 * to go.
	 */
	private static AndromoActivity.ActivityHelper parentHelper =
		new AndromoActivity.ActivityHelper();

	/**
	 * Resource id for the app title. It stays -1 until onCreate fills it from AppTitles, and share
	 * text falls back to it when no track text can be built.
	 */
	int appNameResId = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background pass started each time the cache service connects. onStop cancels it and drops
	 * the reference.
	 */
	private Audio539153.CacheSyncTask cacheSyncTask;

	/**
	 * Text currently shown as the track title. It is saved across recreation and compared with the
	 * no_track string to decide whether the service title or a now-playing text may replace it.
	 */
	private String statusText;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * Cached button views, looked up lazily by onCreate and updatePlayPauseButtons, which shows
	 * exactly one of the two.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 in pendingRequestCode or pendingPosition means no sound request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Lazily found time labels. currentTimeView is also the view that the blink timer hides and
	 * shows.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * Brings every playlist row's cache entry in line with the files on disk and with the player's
	 * current track, off the main thread, and asks the list to redraw when anything changed. The
	 * activity field must be set before execute, which cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio539153 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Returns a Boolean that is true when any entry's flag or state was changed, so that
		 * onPostExecute knows to redraw. With no playlist or no bound cache service nothing is
		 * checked and false comes back.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean needRefresh = false;

			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				return new Boolean(needRefresh);
			}

			// Read once per pass. A pinned or downloaded entry counts as present only when Wi-Fi
			// is connected and its file exists. QUEUED entries are resubmitted only when mobile
			// data use is allowed.
			boolean isOnWifi = NetworkUtils.isWifiConnected();
			boolean canAutoDownload = NetworkUtils.isMobileDataAllowed();

			AudioItem currentItem;

			// With a bound player the loop also follows the current track. Without one, only the
			// pinned and downloaded flags are checked.
			if (activity.audioService != null) {
				boolean isSamePlaylist = activity.playlist.isSamePlaylist(
					activity.audioService.getPlaylist());

				// When the service plays another playlist, the empty item matches no row, so no
				// row is treated as current.
				currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int n = activity.playlist.size();

				// isCancelled is checked on every row, so the cancel in onStop ends a long pass
				// early.
				for (int i = 0; i < n && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);

					if (item == null)
						continue;

					String url = item.uri;
					boolean isCurrentTrack = item.isSameTrack(currentItem);
					boolean isFileAvailable = false;

					if (activity.audioCacheService.hasItem(url)) {

						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

						// A pinned entry loses its pin whenever the file check fails. For example,
						// pinned while on mobile data: isFileAvailable is false, so the flag is
						// cleared and the list is marked for redraw.
						if (cacheItem.pinned) {

							isFileAvailable = isOnWifi && activity.isCachedFileAvailable(url);

							if (!isFileAvailable) {
								activity.audioCacheService.setItemFlag(url, false);
								needRefresh = true;
							}

						}
						else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {

							// A DOWNLOADED entry is promoted to pinned when its file is present
							// and reset to NONE otherwise. In both cases the row has changed.
							isFileAvailable = isOnWifi && activity.isCachedFileAvailable(url);

							if (isFileAvailable) {
								activity.audioCacheService.setItemFlag(url, true);
							}
							else {
								activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
							}

							needRefresh = true;
						}

						CacheItem.Status state = cacheItem.state;

						// Queued rows are resubmitted only for cacheable, non-live items. Rows
						// still marked PLAYING or STREAMING are set to STOPPED unless they are the
						// service's current track of this same playlist.
						if (canAutoDownload && state == CacheItem.Status.QUEUED) {
							if (item.isCacheable() && !item.source.isLive()) {
								activity.audioCacheService.queueDownload(item.uri);
							}
						}
						else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
							activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
							needRefresh = true;
						}
					}

					// The current row's state follows the player: STREAMING or PLAYING while
					// playing, PAUSED while paused. A stopped player leaves the row's state as it
					// is.
					if (isSamePlaylist && isCurrentTrack) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemState(url, CacheItem.Status.STREAMING);
							}
							else {
								activity.audioCacheService.setItemState(url, CacheItem.Status.PLAYING);
							}

							needRefresh = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemState(url, CacheItem.Status.PAUSED);
							needRefresh = true;
						}
					}
				}
			}
			else {
				// No player is bound, so only the pinned and downloaded checks run. Rows without a
				// cache entry are skipped.
				int n = activity.playlist.size();

				for (int i = 0; i < n && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);

					if (item == null)
						continue;

					String url = item.uri;
					boolean isFileAvailable = false;

					if (!activity.audioCacheService.hasItem(url)) {
						continue;
					}

					CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

					if (cacheItem.pinned) {

						isFileAvailable = isOnWifi && activity.isCachedFileAvailable(url);

						if (isFileAvailable) {
							continue;
						}

						activity.audioCacheService.setItemFlag(url, false);
						needRefresh = true;
					}
					else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {

						isFileAvailable = isOnWifi && activity.isCachedFileAvailable(url);

						if (isFileAvailable) {
							activity.audioCacheService.setItemFlag(url, true);
						}
						else {
							activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
						}

						needRefresh = true;
					}
				}
			}

			return new Boolean(needRefresh);
		}

		@Override // AsyncTask
		protected final void onPostExecute(Object result) {
			// The redraw is skipped when the task was cancelled or the list view is gone.
			Boolean needRefresh = (Boolean)result;

			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * The row list. Its adapter is a PlaylistAdapter created by refreshAdapter and redrawn after
	 * every cache or player change.
	 */
	protected RecyclerView recyclerView;
	private View trackInfoView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the activity is being recreated for a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	/**
	 * A single toast reused by showToast. Each call replaces its text and shows it again.
	 */
	private Toast toast = null;

	/**
	 * State of the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and it is
	 * saved with the instance state so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * URL of the last live stream whose lookup failed. isNewHtml returns false for it, so that
	 * stream shows empty info instead of being looked up again. It is declared volatile for
	 * visibility across threads.
	 */
	volatile String lastFailedUrl;

	/**
	 * The running lookup and its item. pendingItem is set before showDialog(DIALOG_PROGRESS), and
	 * both are cleared when the lookup ends, fails or is cancelled.
	 */
	TrackInfoTask pendingTrackTask;
	AudioItem pendingItem;

	/**
	 * Row to play, taken from EXTRA_AUTO_PLAY_TRACK. It is consumed once, by the player connection
	 * or by refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once both the playlist and the player are ready. onCreate
	 * starts it as false.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner should show but the menu item did not exist yet.
	 * onCreateOptionsMenu then shows the spinner.
	 */
	private boolean progressShowing;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it for an expandable
	 * playlist.
	 */
	private boolean refreshNeeded;

	/**
	 * Whether the tracks come through the playlist manager service (expandable) or are built
	 * directly from the resource arrays.
	 */
	private boolean playlistExpandable;

	/**
	 * The list on screen. When the service already holds a matching playlist, this field is
	 * replaced by the service's own object, so both share one current index.
	 */
	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Bound service references. Each stays null until its connection calls back, so every use
	 * checks for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private SeekBar seekBar;

	private TextView titleView;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Guards unbindService in onStop, so an unbind happens only after a connection was made.
	 */
	private boolean cacheServiceBound;
	private AudioCacheController pendingCallback;

	/**
	 * Switches that decide which context menu entries are added and whether their handlers act.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	private boolean shareVisible = true;

	private boolean blinkVisible = false;

	/**
	 * Main-thread handler used to post dialog work out of onPrepareDialog and out of the lookup
	 * callbacks.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private boolean serviceBound = false;

	/**
	 * Set when a bind is requested and cleared only in onStop. This keeps onStart from binding
	 * twice while a connection is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * On connect, stores the service, redraws the controls, restarts the blink for a paused active
	 * playlist, then shares the playlist with the service and plays any pending row.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateUi();

			// Blinking the current time marks a paused player. It applies only when the service
			// holds this screen's playlist.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// A service with no tracks is given this playlist without starting. A service
				// already holding the same playlist keeps its own object, which the activity and
				// adapter then adopt. A service on another playlist is left alone.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				// A pending auto-play row takes precedence over a pending refresh, and each is
				// consumed once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					// Play first track
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are refreshed from the stored modes after the playlist is settled.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist.RepeatMode repeatMode = getRepeatMode();

			updateShuffleIndicator(shuffleMode);
			updateRepeatIndicator(repeatMode);

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is dropped; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// requestLoad of the shared file is called before switchCurrentFile to this screen's
			// file. The sync task below is started only after both calls.
			audioCacheService.requestLoad(
				"audio_cache.dat");

			audioCacheService.switchCurrentFile(
				CACHE_FILENAME);

			// Brings the rows' cache entries in line with the files and the player (see CacheSyncTask).
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio539153.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A disconnect also drops pendingCallback.
			pendingCallback = null;
		}

	}; // cacheConnection (ServiceConnection)

	/**
	 * Each tick flips the current time label between visible and invisible, which makes it blink
	 * while paused. stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}

	}); // blinkTimer

	/**
	 * Refreshes the seek bar and the time label once a second while playing. It reposts itself
	 * only while isPlaying is true, so pausing or stopping ends the loop. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int position = audioService.getPosition();

			if (position != -1) {
				seekBar.setProgress(position);

				setCurrentTimeText(
					TimeFormat.format(position));
			}
			else {
				seekBar.setProgress(position);

				setCurrentTimeText(
					"0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}

	};

	/**
	 * Negative positions are ignored; any other tapped row is played through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		String action = Audio539153.getEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu from the item and from the cache and player states. Each entry's group
	 * names its action and its item id is the row position, which onContextItemSelected reads
	 * back.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem selectedItem = playlist.getItem(position);

		// A missing item still gets the sound, share and play entries, under the generic menu
		// title.
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);

			menu.add(
				GROUP_TRACK_INFO,
				position,
				Menu.NONE,
				R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(
				R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a phone radio; see hasTelephony.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(
				GROUP_RINGTONE,
				position,
				Menu.NONE,
				R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(
				GROUP_NOTIFICATION,
				position,
				Menu.NONE,
				R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(
				GROUP_ALARM,
				position,
				Menu.NONE,
				R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(
				GROUP_SHARE,
				position,
				Menu.NONE,
				R.string.audio_context_menu_share);
		}

		// Cache actions need the bound cache service for the entry's state; without it only the
		// downloads are offered.
		if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
			CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(selectedItem.uri)
				? audioCacheService.getCacheItem(selectedItem.uri) : null;
			CacheItem.Status state = cacheItem != null ? cacheItem.state : null;

			// The download entries show when there is no entry, or when it is idle, failed or
			// cancelled. For example, state READY gives Download and Download and play, while
			// QUEUED gives only Cancel download.
			if (audioCacheService == null || state == null || state == CacheItem.Status.NONE || state == CacheItem.Status.READY
				|| state == CacheItem.Status.ERROR || state == CacheItem.Status.CANCELLED) {
				menu.add(
					GROUP_DOWNLOAD,
					position,
					Menu.NONE,
					R.string.audio_context_menu_download);

				menu.add(
					GROUP_DOWNLOAD_AND_PLAY,
					position,
					Menu.NONE,
					R.string.audio_context_menu_download_and_play);
			}

			if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
				menu.add(
					GROUP_CACHE_CANCEL,
					position,
					Menu.NONE,
					R.string.audio_context_menu_cancel_download);
			}

			// A downloaded or pinned file can be deleted or played from the cache.
			if (cacheItem != null && (state == CacheItem.Status.DOWNLOADED || cacheItem.pinned)) {
				menu.add(
					GROUP_CACHE_DELETE,
					position,
					Menu.NONE,
					R.string.audio_context_menu_delete_download);

				menu.add(
					GROUP_PLAY_FROM_CACHE,
					position,
					Menu.NONE,
					R.string.audio_context_menu_play_from_cache);
			}
		}

		// Pause, stop and restart act only on a playable row of the list the service holds,
		// while it plays or pauses it.
		if (isPlaylistActive() && playlist.isPlayableAt(position)
				&& (audioService.isPlaying() || audioService.isPaused())) {
			menu.add(
				GROUP_PAUSE,
				position,
				Menu.NONE,
				R.string.audio_context_menu_pause);

			menu.add(
				GROUP_STOP,
				position,
				Menu.NONE,
				R.string.audio_context_menu_stop);

			menu.add(
				GROUP_RESTART,
				position,
				Menu.NONE,
				R.string.audio_context_menu_restart);
		}
		else {
			menu.add(
				GROUP_PLAY,
				position,
				Menu.NONE,
				R.string.audio_context_menu_play);
		}
	}

	/**
	 * Title from resources, also used as the label next to each event name.
	 */
	@Override // AndromoActivity
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio539153_activity_title);
	}

	@Override // AndromoActivity
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override // AndromoActivity
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Names of the classes that count as parents for up navigation, read from a resource array.
	 */
	@Override // AndromoActivity
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override // AndromoActivity
	protected boolean isDetailActivity() {
		return false;
	}

	@Override // AndromoActivity
	protected boolean isParentReachable() {
		return parentHelper.canNavigate(this, "material");
	}

	@Override // AndromoActivity
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the write-settings screen. If permission was granted, the stored sound request
	 * moves on to the storage step; otherwise it is dropped. Both pending values must still be
	 * set, because a declined or cancelled dialog resets them to -1.
	 */
	@Override // AndromoActivity
	protected void onActivityResult(
		int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestStoragePermission(
						pendingRequestCode,
						pendingPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override // Activity
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play, pause and stop go to the service as intents. Prev and next go
	 * to the service only when it holds this playlist; otherwise they move the local current index
	 * and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play) {

			if (audioService == null)
				return;

			// Play first hands the service this playlist, then sends the play action with the
			// playlist's current index, or 0 when there is no playlist.
			audioService.setPlaylist(playlist);

			audioService.startIndex = 0;

			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

			int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

			intent.putExtra("com.brivelio.musikdangdutoffline.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE", 0);

			startService(intent);

			String action = Audio539153.getEventName();
			String label = getActivityTitleForAnalytics();

		}
		else if (id == R.id.pause) {

			if (audioService == null)
				return;

			Intent intent = new Intent(
				audioService.getPauseAction(),
				null,
				this,
				audioService.getClass());

			startService(intent);

		}
		else if (id == R.id.stop) {

			if (audioService == null)
				return;

			Intent intent = new Intent(
				audioService.getStopAction(),
				null,
				this,
				audioService.getClass());

			startService(intent);

		}
		else if (id == R.id.prev) {

			if (isPlaylistActive()) {

				Intent intent = new Intent(
					audioService.getPrevAction(),
					null,
					this,
					audioService.getClass());

				startService(intent);

				return;
			}

			// No active service, so only the highlighted row moves and nothing starts playing.
			if (playlist != null) {

				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else {

				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();

			}

		}
		else if (id == R.id.next) {

			if (isPlaylistActive()) {

				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());

				startService(intent);

				return;
			}

			if (playlist != null) {

				playlist.advance(Playlist.Advance.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else {

				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();

			}

		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles shuffle. setPlaylistMode applies the mode, stores it and shows the toast.
			Playlist.ShuffleMode playlistMode = getShuffleMode();

			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else /* SHUFFLE */ {
				setPlaylistMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}

		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Runs the action picked in the row menu. Cases that find their switch off or their item
	 * missing break out and still return true. Unknown groups go to the base class.
	 */
	@Override // AndromoActivity
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position set in onCreateContextMenu. An id of -1 is
		// left to the base class.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {

			// The sound entries first need system write-settings permission.
			// requestWriteSettingsPermission asks for it, and onActivityResult continues with the
			// storage permission.
			case GROUP_RINGTONE:
				if (!ringtoneAllowed)
					break;

				if (canWriteSettings()) {
					requestStoragePermission(
						REQUEST_CODE_CONTEXT_MENU_RINGTONE,
						position);
				}
				else {
					requestWriteSettingsPermission(
						REQUEST_CODE_CONTEXT_MENU_RINGTONE,
						position);
				}

				return true;

			case GROUP_ALARM:
				if (!alarmAllowed)
					break;

				if (canWriteSettings()) {
					requestStoragePermission(
						REQUEST_CODE_CONTEXT_MENU_ALARM,
						position);
				}
				else {
					requestWriteSettingsPermission(
						REQUEST_CODE_CONTEXT_MENU_ALARM,
						position);
				}

				return true;

			case GROUP_NOTIFICATION:
				if (!notificationAllowed)
					break;

				if (canWriteSettings()) {
					requestStoragePermission(
						REQUEST_CODE_CONTEXT_MENU_NOTIFICATION,
						position);
				}
				else {
					requestWriteSettingsPermission(
						REQUEST_CODE_CONTEXT_MENU_NOTIFICATION,
						position);
				}

				return true;

			case GROUP_TRACK_INFO:

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						selectedItem.source.isLive();

						// This triggers onPrepareDialog()
						pendingItem = selectedItem;
						showDialog(DIALOG_PROGRESS);
					}
				}

				return true;

			// Shares a text built from the row's title, album, artist, year and, for remote items,
			// its URI. An empty text falls back to the app title.
			case GROUP_SHARE:
			{
				Intent intent = null;

				if (!shareAllowed)
					break;

				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(position);

					if (shareItem != null) {
						String trackText = buildTrackText(shareItem);

						String shareText = trackText.length() == 0 ? getString(
							R.string.listening_to,
							AppTitles.getTitle(
								this,
								appNameResId)) : trackText;

						intent = new Intent(
							android.content.Intent.ACTION_SEND);

						intent.setType(
							"text/plain");

						intent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							shareText);
					}
					else {
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}

				return true;

			}

			// Queues the download directly when the cache service is bound, and otherwise starts
			// the service with a DOWNLOAD intent for the same URI, with autoplay off.
			case GROUP_DOWNLOAD:
			{
				if (playlist == null)
					break;

				AudioItem selectedItem = playlist.getItem(position);

				if (selectedItem == null || !selectedItem.isCacheable() || selectedItem.source.isLive())
					break;

				if (audioCacheService != null) {
					audioCacheService.queueDownload(selectedItem.uri);
				}
				else {
					Intent intent = new Intent(
						"com.brivelio.musikdangdutoffline.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);

					intent.putExtra(
						"com.brivelio.musikdangdutoffline.extra.FROM_URI",
						selectedItem.uri);

					intent.putExtra(
						"com.brivelio.musikdangdutoffline.extra.AUTOPLAY",
						false);

					startService(intent);
				}

				return true;
			}

			// Prepares a PendingIntent that plays this row and hands it to the cache service along
			// with the download. It carries the track index, player type, playlist id, manager
			// prefix, title and a second PendingIntent that loads the playlist file.
			case GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist == null)
					break;

				AudioItem downloadItem = playlist.getItem(position);

				if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.source.isLive())
					break;

				// Fresh request code for the play PendingIntent, for the reason given below.
				int requestCode = RequestCodes.next();

				Playlist localPlaylist = playlist;
				String title = downloadItem.title;

				Intent audioIntent = new Intent(
					"com.brivelio.musikdangdutoffline.audio.action.PLAY",
					null,
					this,
					AudioService.class);

				audioIntent.putExtra(
					"com.brivelio.musikdangdutoffline.extra.TRACK_INDEX",
					position);

				audioIntent.putExtra(
					"com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE",
					0);

				if (localPlaylist != null) {
					audioIntent.putExtra(
						"com.brivelio.musikdangdutoffline.extra.PLAYLIST_ID",
						localPlaylist.id);
				}

				audioIntent.putExtra(
					"com.brivelio.musikdangdutoffline.extra.PLAYLIST_MANAGER_PREFIX",
					Audio539153_PlaylistManager.getPackagePrefix());

				if (title != null && !title.isEmpty()) {
					audioIntent.putExtra(
						"com.brivelio.musikdangdutoffline.extra.TITLE",
						title);
				}

				Intent loadIntent = Audio539153_PlaylistManager.createLoadIntent(
					this,
					"Audio539153_playlist.json");

				// PendingIntents match on action, data, component and request code but not on
				// extras. Each one therefore gets a fresh id from RequestCodes; with a reused code
				// and flags 0 the system would hand back the earlier PendingIntent with its old
				// extras.
				PendingIntent loadPendingIntent = PendingIntent.getService(
					this,
					RequestCodes.next(),
					loadIntent,
					0);

				audioIntent.putExtra(
					"com.brivelio.musikdangdutoffline.extra.PLAYLIST_LOAD_INTENT",
					loadPendingIntent);

				PendingIntent playPendingIntent = PendingIntent.getService(
					this,
					requestCode,
					audioIntent,
					0);

				// With no PendingIntent nothing could start playback, so the download is not
				// started either.
				if (playPendingIntent == null) {
					Toast.makeText(
						this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();

					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.startDownload(
						downloadItem.uri,
						false,
						true,
						playPendingIntent);
				}
				else {
					Intent cacheIntent = new Intent(
						"com.brivelio.musikdangdutoffline.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);

					cacheIntent.putExtra(
						"com.brivelio.musikdangdutoffline.extra.FROM_URI",
						downloadItem.uri);

					cacheIntent.putExtra(
						"com.brivelio.musikdangdutoffline.extra.AUTOPLAY",
						true);

					cacheIntent.putExtra(
						"com.brivelio.musikdangdutoffline.extra.AUTOPLAY_INTENT",
						playPendingIntent);

					startService(cacheIntent);
				}

				String action = Audio539153.getEventName();
				String label = getActivityTitleForAnalytics();

				return true;
			}

			// Cancel needs the bound cache service; without it the case breaks out.
			case GROUP_CACHE_CANCEL:
			{

				if (playlist == null || audioCacheService == null)
					break;

				AudioItem selectedCacheItem = playlist.getItem(position);

				if (selectedCacheItem == null)
					break;

				audioCacheService.cancelDownload(
					selectedCacheItem.uri);

				return true;

			}

			// Deletes the cached file, directly or through a DELETE intent when the service is not
			// bound.
			case GROUP_CACHE_DELETE:
			{
				if (playlist == null)
					break;

				AudioItem selectedDeleteItem = playlist.getItem(position);

				if (selectedDeleteItem == null)
					break;

				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(selectedDeleteItem.uri);
				}
				else {
					Intent intent = new Intent(
						"com.brivelio.musikdangdutoffline.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);

					intent.putExtra(
						"com.brivelio.musikdangdutoffline.extra.FROM_URI",
						selectedDeleteItem.uri);

					startService(intent);
				}

				return true;
			}

			// Both entries play the row the same way, through playTrack.
			case GROUP_PLAY:
			case GROUP_PLAY_FROM_CACHE:
			{
				playTrack(position);

				String action = Audio539153.getEventName();
				String label = getActivityTitleForAnalytics();

				return true;
			}

			// Pause and stop act only when the service holds this playlist and the row is
			// playable. Before sending the action they also reset the service's start index and
			// turn auto start off.
			case GROUP_PAUSE:
			{

				if (audioService == null)
					break;

				boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

				if (!isCurrentPlaylist || !playlist.isPlayableAt(position))
					break;

				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());

				startService(intent);
			}

			return true;

			case GROUP_STOP:
			{
				if (audioService == null)
					break;

				boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

				if (!isCurrentPlaylist || !playlist.isPlayableAt(position))
					break;

				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());

				startService(intent);
			}

			return true;

			// Restart seeks to 0 when the row belongs to the active playlist and also resets its
			// cached progress. For a row of another list only the cached progress is reset. A
			// redraw follows whenever something changed.
			case GROUP_RESTART:
			{

				if (audioService == null || playlist == null)
					break;

				boolean rowsChanged = false;

				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (isCurrentPlaylist && playlist.isPlayableAt(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						String url = playlist.getUri(position);
						audioCacheService.setItemProgress(url, 0);
					}

					rowsChanged = true;
				}
				else if (audioCacheService != null) {
					String url = playlist.getUri(position);
					audioCacheService.setItemProgress(url, 0);

					rowsChanged = true;
				}

				if (rowsChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}

			return true;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the control bar, the list and the playlist. Saved state is restored first because
	 * its flags decide the max age of the playlist load. If the manager is already loading, the
	 * playlist is left to arrive by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio539153_activity_title);

		// The controls come from a stub, and a failed inflate hides it.
		ViewStub bottomBar = (ViewStub)findViewById(R.id.music_controls);

		if (bottomBar != null) {
			bottomBar.setLayoutResource(R.layout.music_controls);
			bottomBar.setInflatedId(View.NO_ID);

			View controlInflated = bottomBar.inflate();

			if (controlInflated == null) {
				bottomBar.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.stop);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.layoutManager = layoutManager;

		recyclerView.setLayoutManager(layoutManager);

		// appNameResId is filled from AppTitles.getDefaultColor while it is still -1.
		if (appNameResId == -1) {
			appNameResId = AppTitles.getDefaultColor(this);
		}

		boolean savedStateRestored = false;

		if (savedInstanceState != null) {

			// Restore state

			showingTrackInfo = savedInstanceState.getBoolean(
				BUNDLE_SHOWING_TRACK_INFO);

			// savedStateRestored ends up true when the info dialog was showing or a lookup was
			// pending.
			savedStateRestored = showingTrackInfo;

			lastFailedUrl = savedInstanceState.getString(
				BUNDLE_LAST_BAD7_HTML);

			pendingItem = savedInstanceState.getParcelable(
				BUNDLE_GETTING_TRACK_INFO);

			savedStateRestored = pendingItem != null ? true : savedStateRestored;

			trackInfoTitle = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_TITLE);

			trackInfoAlbum = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_ALBUM);

			trackInfoArtist = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_ARTIST);

			trackInfoYear = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_YEAR);

			trackInfoShoutcast = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_SHOUTCAST);

			trackInfoDescription = savedInstanceState.getString(
				BUNDLE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(
				BUNDLE_TRACK_INFO_SCROLL_Y,
				0);

			statusText = savedInstanceState.getString(
				BUNDLE_STATUS_TEXT);

			if (statusText != null)
				setTrackTitle(statusText);

			progressShowing = savedInstanceState.getBoolean(
				BUNDLE_PROGRESS_SHOWING);

			refreshNeeded = savedInstanceState.getBoolean(
				BUNDLE_REFRESH_NEEDED);

			playlistExpandable = savedInstanceState.getBoolean(
				BUNDLE_PLAYLIST_EXPANDABLE);

		}

		Intent intent = getIntent();

		// The auto-play row from the launch intent is stored here; playback waits for the service
		// connection or for refreshAdapter.
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(
				EXTRA_AUTO_PLAY_TRACK,
				-1);

			intent.getBooleanExtra(
				"fromNotification",
				false);
		}

		refreshPending = false;

		// Manager idle: an expandable playlist is loaded through the manager service, allowing one
		// day of age, or 0 when track info state was restored. A fixed playlist is built right
		// here from the resource arrays and shown at once.
		if (!Audio539153_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio539153_track_types,
				R.array.Audio539153_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				long maxAge = DateUtils.DAY_IN_MILLIS;

				if (showingTrackInfo || savedStateRestored)
					maxAge = 0L;

				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio539153/playlist_980367_612866_539153";

				Playlist.PlaylistExpander tracks = expander.setTracks(this,
					R.array.Audio539153_track_files,
					R.array.Audio539153_track_titles,
					R.array.Audio539153_track_descriptions,
					R.array.Audio539153_track_types);

				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();

				playlist = tracks.build();

				refreshAdapter();
			}
		}
		else {

			// Manager busy: on a fresh start only the flags are set, and the spinner is requested
			// if it is expanding. The list arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio539153_track_types,
					R.array.Audio539153_track_files);

				refreshNeeded = playlistExpandable;
			}

			if (Audio539153_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors read the colors from the toolbar theme.
		applyThemeColors(-1);

	}

	/**
	 * Builds the two dialogs once; onPrepareDialog fills them each time they show. The info
	 * dialog's view is kept in trackInfoView for that purpose, and both buttons of that dialog
	 * clear showingTrackInfo.
	 */
	@Override // AndromoActivity
	protected Dialog onCreateDialog(int id) {

		switch (id) {

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);

				trackInfoView = factory.inflate(
					R.layout.audio_track_info,
					null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					})
					.create();

			case DIALOG_PROGRESS:

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the spinner cancels the lookup and removes the dialog, so the next
				// request builds a fresh one. With no running task, cancelling does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}

				});

				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Share is shown as an action when shareVisible is set and is removed otherwise. The refresh
	 * item stays only when refreshNeeded; its reference is kept so the spinner can be set later,
	 * and a spinner requested before the menu existed is shown now.
	 */
	@Override // AndromoActivity
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {

			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressShowing)
				updateRefreshItem();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(
			inflater,
			menu,
			false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.attach(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the item and service references before the base class
	 * tears down.
	 */
	@Override // AndromoActivity
	protected void onDestroy() {

		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options menu. The repeat items pass a null message, so no toast shows. Only cases that set
	 * resolved return true here; all others also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean resolved = false;
		Playlist.ShuffleMode mode;
		String message = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				resolved = true;
				break;
			// Refresh saves the scroll position and state, then asks the manager to rebuild the
			// playlist.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				String action = Audio539153.getEventName();
				String label = getActivityTitleForAnalytics();

				resolved = true;
				break;
			}
			case R.id.stop:

				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

					startService(stopIntent);
				}

				resolved = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						message);
					resolved = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						message);
					resolved = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						message);
					resolved = true;
				}
				break;
			// Share text comes from the service when it has a track: its title unless that is the
			// no_track text, plus the URI of a remote item. Otherwise it comes from the list's
			// current row, and failing that from the app title.
			case R.id.share:
				String trackText = "";

				if (audioService != null && audioService.hasTrack()) {

					String title = audioService.getTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackText = getString(
							R.string.listening_to,
							title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}

						trackText += currentItem.uri;
					}

				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						trackText = buildTrackText(playlist.getCurrent());
					}
				}

				String shareText = trackText.length() == 0 ? getString(
					R.string.listening_to,
					AppTitles.getTitle(
						this,
						appNameResId)) : trackText;

				intent = new Intent(
					android.content.Intent.ACTION_SEND);

				intent.setType(
					"text/plain");

				intent.putExtra(
					android.content.Intent.EXTRA_TEXT,
					shareText);

				startActivity(intent);
				resolved = true;
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;

				setPlaylistMode(mode, message);
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;

				setPlaylistMode(mode, message);
				break;
		}

		if (!resolved) {
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	/**
	 * Saves the scroll position, player state and current row each time the screen leaves the
	 * foreground, and clears configChanging.
	 */
	@Override // AndromoActivity
	protected void onPause() {

		super.onPause();

		savePlaylistState();

		configChanging = false;
	}

	/**
	 * For the info dialog, copies the saved fields into the view and hides each heading, rule and
	 * text whose value is empty. For the spinner, starts the lookup for pendingItem, or removes
	 * the spinner when there is no item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleText;
		View headingView;
		View lineView;
		TextView textView;

		if (id == DIALOG_TRACK_INFO) {
			// The info dialog is filled only while it is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			titleText = (TextView)trackInfoView.findViewById(
				R.id.title_text);

			if (titleText != null) {
				titleText.setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
					getString(R.string.track_has_no_title));
			}

			headingView = trackInfoView.findViewById(
				R.id.artist_heading);

			lineView = trackInfoView.findViewById(
				R.id.artist_line);

			textView = (TextView)trackInfoView.findViewById(
				R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(
				R.id.album_heading);

			lineView = trackInfoView.findViewById(
				R.id.album_line);

			textView = (TextView)trackInfoView.findViewById(
				R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(
				R.id.year_heading);

			lineView = trackInfoView.findViewById(
				R.id.year_line);

			textView = (TextView)trackInfoView.findViewById(
				R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(
				R.id.shoutcast_heading);

			lineView = trackInfoView.findViewById(
				R.id.shoutcast_line);

			textView = (TextView)trackInfoView.findViewById(
				R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(
				R.id.description_heading);

			lineView = trackInfoView.findViewById(
				R.id.description_line);

			textView = (TextView)trackInfoView.findViewById(
				R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
						R.id.scrollview);

					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out. It
						// restores the offset saved in onSaveInstanceState.
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(
									0,
									trackInfoScrollY);
							}

						});
					}
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_PROGRESS) {

			AudioItem item = pendingItem;

			// Nothing to look up, so the spinner is removed in a posted task rather than inside
			// the prepare call.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}

					});
				}

				return;
			}

			boolean isLiveStream = item.source.isLive();

			// Live streams use the stream lookup unless their URL is the last one that failed; in
			// that case empty info is shown at once.
			if (isLiveStream) {

				if (isNewHtml(item.uri)) {

					pendingItem = item;

					finishTask callbacks = new finishTask(item);

					StreamTrackInfoTask htmlTask = new StreamTrackInfoTask(callbacks);
					pendingTrackTask = htmlTask;
					htmlTask.execute(new String[]{item.uri});

				}
				else {
					showTrackInfo(item, TrackInfo.empty());
				}

			}
			else {

				pendingItem = item;

				finishTaskWithAssetTrack callbacks = new finishTaskWithAssetTrack(item);

				// Assets are opened through the asset manager, under the playlist folder when one
				// is set: folder tracks with URI a.mp3 gives tracks/a.mp3. Other items are looked
				// up by URL.
				boolean isLocal = item.isAsset();

				if (isLocal) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
					pendingTrackTask = assetTask;

					try {
						String trackUrl = item.uri;
						String folder = playlist.folder;

						if (folder != null && !"".equals(folder)) {
							trackUrl = folder + "/" + trackUrl;
						}

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});

					}
					catch (IOException e) {
						// A missing asset clears the lookup and posts the error dialog.
						e.printStackTrace();
						pendingTrackTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									new Audio539153_TrackInfoError(Audio539153.this).run();
								}

							});
						}
					}

				}
				else {
					UrlTrackInfoTask streamTask = new UrlTrackInfoTask(callbacks);
					pendingTrackTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				}

			}

		}

	}

	/**
	 * Checks the submenu items that match the stored modes. For repeat, any mode other than
	 * ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				item = subMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatMenuItem = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						repeatMenuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = subMenu.findItem(repeatMenuItem);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override // Activity
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {

		// The request code picks the sound type, and pendingPosition is the row position stored
		// by requestStoragePermission. A denied or empty result sets nothing.
		switch (requestCode) {

			case REQUEST_CODE_CONTEXT_MENU_RINGTONE:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RINGTONE_TYPE_RINGTONE);
				}

				break;

			case REQUEST_CODE_CONTEXT_MENU_NOTIFICATION:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RINGTONE_TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_CODE_CONTEXT_MENU_ALARM:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RINGTONE_TYPE_ALARM);
				}

				break;

			default:

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The stored request is cleared whatever the result.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Returning to a stopped screen with an expandable playlist: an EXPANDED status leads to
	 * another expand, and a SAVED status to a load allowing one day of age. Any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio539153_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}

		}

	}

	@Override // AndromoActivity
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override // AndromoActivity
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup in progress, the info dialog fields with their scroll offset, and the title
	 * and refresh flags, so that onCreate can rebuild the screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		AudioItem pending = pendingItem;

		if (pending != null) {
			outState.putParcelable(
				BUNDLE_GETTING_TRACK_INFO,
				pending);
		}

		outState.putString(
			BUNDLE_LAST_BAD7_HTML,
			lastFailedUrl);

		outState.putBoolean(
			BUNDLE_SHOWING_TRACK_INFO,
			showingTrackInfo);

		// The scroll offset is read and written only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(
				R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt(
					BUNDLE_TRACK_INFO_SCROLL_Y,
					trackInfoScrollY);
			}
		}

		outState.putString(
			BUNDLE_TRACK_INFO_TITLE,
			trackInfoTitle);

		outState.putString(
			BUNDLE_TRACK_INFO_ALBUM,
			trackInfoAlbum);

		outState.putString(
			BUNDLE_TRACK_INFO_ARTIST,
			trackInfoArtist);

		outState.putString(
			BUNDLE_TRACK_INFO_YEAR,
			trackInfoYear);

		outState.putString(
			BUNDLE_TRACK_INFO_SHOUTCAST,
			trackInfoShoutcast);

		outState.putString(
			BUNDLE_TRACK_INFO_DESCRIPTION,
			trackInfoDescription);

		outState.putBoolean(
			BUNDLE_PROGRESS_SHOWING,
			progressShowing);

		outState.putBoolean(
			BUNDLE_REFRESH_NEEDED,
			refreshNeeded);

		outState.putBoolean(
			BUNDLE_PLAYLIST_EXPANDABLE,
			playlistExpandable);

		outState.putString(
			BUNDLE_STATUS_TEXT,
			statusText);
	}

	/**
	 * Binds the player once per start/stop cycle, binds the cache service, registers any of the
	 * four receivers that are not registered yet, then redraws. onStop undoes each step.
	 */
	@Override // AndromoActivity
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent(
				"com.brivelio.musikdangdutoffline.audio.action.START",
				null,
				this,
				AudioService.class);

			intent.putExtra(
				"com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE",
				0);

			bindService(
				intent,
				playerConnection,
				Context.BIND_AUTO_CREATE);

		}

		// The cache service is bound on every start. onStop unbinds it only after its connection
		// has called back.
		bindService(
			new Intent(this, AudioCacheService.class),
			cacheConnection,
			Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivelio.musikdangdutoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.brivelio.musikdangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brivelio.musikdangdutoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.brivelio.musikdangdutoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.brivelio.musikdangdutoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(
					audioServiceReceiver,
					filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brivelio.musikdangdutoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver,
					filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver,
					filter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivelio.musikdangdutoffline.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DELETED");
			filter.addAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			localBroadcastManager.registerReceiver(
				audioCacheServiceReceiver,
				filter);
		}

		updateUi();
	}

	@Override // AndromoActivity
	protected void onStop() {

		super.onStop();

		// An expandable playlist is saved unless a save is already running.
		if (playlistExpandable
			&& !Audio539153_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		Audio539153.CacheSyncTask task = cacheSyncTask;

		if (task != null) {
			task.cancel(true);

			cacheSyncTask = null;

		}

		if (serviceBound) {

			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;

		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);

			audioCacheServiceReceiver = null;
		}

		// The cached views are dropped so that the next updateUi or setTrackTitle finds them
		// again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();

		// Reconnecting in onStart starts the blinking again for a paused player.
		stopBlinking();
	}

	/**
	 * A swatch of -1 leaves the bar's color unchanged, and the text color then comes from the
	 * theme.
	 */
	@Override // AndromoActivity
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {

		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout bottomBar = (LinearLayout)findViewById(R.id.music_controls);

			if (bottomBar != null) {
				bottomBar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleTextColor);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override // AndromoActivity
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each of the four cache broadcasts (status change, downloaded, deleted, already in cache)
	 * just redraws the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Applies player broadcasts to the controls, but only while the service holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.brivelio.musikdangdutoffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = receivedIntent.getStringExtra("com.brivelio.musikdangdutoffline.extra.STATE");
				receivedIntent.getIntExtra(
					"com.brivelio.musikdangdutoffline.extra.PLAYER_TYPE",
					0);

				// valueOf throws for a null or unknown state extra. The sender must put an
				// AudioService.PlayerState name.
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing: the title comes from the service, the pause button shows, and the
					// time resets to 0:00.
					case Preparing:

						if (audioService != null)
							setTrackTitle(audioService.getTitle());

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(
								0);
						}

						setCurrentTimeText(
							"0:00");

						break;
					case Playing:

						updateUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused: the play button shows and the current time starts blinking.
					case Paused:

						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();

						break;
					// Stopped: the position resets, and the title is blanked unless it already
					// shows no_track.
					case Stopped:

						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(
								R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(
								0);
						}

						setCurrentTimeText(
							"0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null) {
							String noTrack = getString(
								R.string.no_track);

							if (!statusText.equals(noTrack)) {
								setTrackTitle("");
							}
						}

						break;
					default:
						break;
				}

				// Every state change also redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.brivelio.musikdangdutoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = receivedIntent.getIntExtra(
						"com.brivelio.musikdangdutoffline.extra.SEEK_POSITION",
						0);

					seekBar.setProgress(pos);

					setCurrentTimeText(
						TimeFormat.format(pos));
				}

			}
			else if ("com.brivelio.musikdangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text becomes no_track. While the player is stopped, a title
				// other than no_track becomes blank; for example, stopped with title X and text Y
				// gives an empty title.
				String nowPlaying = receivedIntent.getStringExtra(
					"com.brivelio.musikdangdutoffline.extra.NOW_PLAYING_TEXT");

				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(
						R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);

			}
			else if ("com.brivelio.musikdangdutoffline.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.brivelio.musikdangdutoffline.broadcast.ERROR".equals(action)) {
				// A player error message replaces the title.
				String msg = receivedIntent.getStringExtra(
					"com.brivelio.musikdangdutoffline.extra.ERROR_MESSAGE");

				if (msg != null) {
					Audio539153.this.setTrackTitle(msg);
				}
			}
		}

	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();

			if (!"com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.brivelio.musikdangdutoffline.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Takes the playlist manager's results: a loaded or expanded list replaces the screen's list,
	 * a missing saved list triggers an expand, and errors only affect the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();

			if ("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced: the service gets the new list
				// only if it holds none or holds a list matching the old one.
				boolean playOnActiveService = false;

				if (audioService != null) {
					Playlist loadedServicePlaylist = audioService.getPlaylist();

					playOnActiveService = loadedServicePlaylist == null || loadedServicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio539153_PlaylistManager.getLoadedPlaylist();

				// The loaded list takes the stored modes, is matched to the service's current
				// track, shown, saved and handed to the service.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (playOnActiveService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateUi();

					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}

				}

			}
			else if ("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved list was found, so it is built again.
				expandPlaylist();

			}
			else if ("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playOnActiveService = false;

				if (audioService != null) {
					Playlist loadedServicePlaylist = audioService.getPlaylist();

					playOnActiveService = loadedServicePlaylist == null || loadedServicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio539153_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playOnActiveService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Expanding ends the refresh spinner whether or not a list arrived.
				hideRefreshProgress();

			}
			else if ("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name. Only an expand error changes the
				// screen, by hiding the spinner.
				String message = receivedIntent.getStringExtra(
					"com.brivelio.musikdangdutoffline.PlaylistManager.extra.STATUS");

				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);

					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:

							hideRefreshProgress();

							break;
						default:
							break;
					}

				}

			}
		}

	}

	/**
	 * Completion of a live stream lookup; the result goes to the track info listener.
	 */
	private class finishTask extends TrackInfoCallbacks {

		public finishTask(AudioItem item) {
			super(item);
		}

		@Override
		public void onPostExecute(AudioItem item, TrackInfo info) {
			Audio539153_TrackInfoListener listener = new Audio539153_TrackInfoListener(Audio539153.this, item);
			if (info == null) {
				listener.onTrackInfoFailed(item.uri, DialogInterface.BUTTON_POSITIVE);
			}

			listener.onTrackInfoLoaded(info);
		}

	}

	/**
	 * Completion of an asset or URL lookup. Metadata goes to the metadata callback; without it, a
	 * task built from the item alone is posted.
	 */
	private class finishTaskWithAssetTrack extends TrackInfoCallbacks {

		public finishTaskWithAssetTrack(AudioItem item) {
			super(item);
		}

		@Override
		public void onPostExecute(AudioItem item, TrackInfo info) {
			if (info != null && info.metadata != null)
				new Audio539153_MetadataCallback(Audio539153.this, item).onResult(info.metadata);
			else
				handler.post(new Audio539153_TrackInfoWithoutMetadata(Audio539153.this, item));
		}

	}

	/**
	 * True only with a bound cache service, a non-empty name and a file at the path the service
	 * gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Keeps the current track of the service's playlist when a reloaded playlist replaces it.
	private void syncPlaylist(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null)
			return;

		Playlist audioPlaylist = audioService.getPlaylist();

		if (audioPlaylist != null) {
			Playlist.validate();

			// When the service holds a different object for the same playlist, its current row is
			// carried over. If the service list's index is -1 or points to another item than the
			// service's current one, the row is searched in the loaded list by item, then by URI;
			// otherwise the index is reused. An index not valid in the loaded list leaves it
			// unchanged.
			if (!audioPlaylist.isSameAs(playlist)) {
				if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
					return;
				}

				int currentIndex = audioPlaylist.getCurrentIndex();

				if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						currentIndex = loadedPlaylist.indexOf(currentItem);

						if (currentIndex == -1) {
							currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						currentIndex = -1;
					}
				}

				if (loadedPlaylist.isValidIndex(currentIndex)) {
					loadedPlaylist.setCurrentIndex(currentIndex);
				}
			}

			// The player state is copied over, and then the loaded list replaces the service's
			// list.
			loadedPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Ends the lookup and, on the main thread, fills the info fields from the item and its
	 * TrackInfo, then opens the info dialog. The empty TrackInfo is compared by reference and
	 * yields only the title and description. Any other TrackInfo adds its description to the title
	 * and a status block of online state, listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		pendingTrackTask = null;
		pendingItem = null;

		if (handler == null)
			return;

		final AudioItem fileItem = item;
		final TrackInfo info = trackInfo;

		handler.post(new Runnable() {

			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS);

				String shoutcastText = "";
				String name = fileItem.title;
				String album = "";
				String artist = "";
				String year = "";

				if (info != null && info != TrackInfo.empty()) {

					String newLine = System.getProperty("line.separator");

					String description = info.getDescription();

					if (description.length() > 0) {
						name += (newLine + newLine) + description;
					}

					shoutcastText = getString(
						info.online != 0 ? R.string.metadata_status_online :
						R.string.metadata_status_offline) + newLine + getString(
						R.string.metadata_current_listeners,
						info.listeners,
						info.listenerLimit) + newLine + getString(
						R.string.metadata_peak_listeners,
						info.peakListeners) + newLine + getString(
						R.string.metadata_max_listeners,
						info.maxListeners) + newLine + getString(
						R.string.metadata_bitrate,
						info.bitrate);

				}

				trackInfoTitle = name;
				trackInfoShoutcast = shoutcastText;
				trackInfoArtist = artist;
				trackInfoAlbum = album;
				trackInfoYear = year;
				trackInfoDescription = fileItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(fileItem.uri);

			}

		});
	}

	// Called only after all track fields are assigned: the new page opens scrolled to the top.
	void setTrackInfoMessage() {
		trackInfoScrollY = 0;
	}

	// Re-attaches the controls to the player once the spinner is gone.
	void watchForMediaPlayerInitialized() {
		updateUi();
	}

	// Ends the finished lookup, so a spinner cancel or a saved state does not restart it.
	void playerReady() {
		pendingTrackTask = null;
		pendingItem = null;
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the accent color, and SHUFFLE draws it in the text
	 * color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(
			R.id.indicator_shuffle);

		if (imageButton != null) {

			int color;

			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));

					color = accentColor;
					break;
				case SHUFFLE:
					color = textColor;
					break;
				default:
					imageButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));

					imageButton.setColorFilter(
						accentColor,
						PorterDuff.Mode.SRC_IN);

					return;
			}

			imageButton.setColorFilter(
				color,
				PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies the mode to the local list and shuffles it for SHUFFLE. The service's list gets the
	 * mode too, but is shuffled only when the activity has no list or the content differs. The
	 * mode is then stored under PLAYLIST_MODE and any non-empty text is toasted.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String indicatorText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.isSameContent(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());

				editor.commit();
			}

		}

		if (indicatorText != null && indicatorText.length() > 0) {

			showToast(indicatorText);

		}

	}

	/**
	 * OFF uses the plain icon in the accent color. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, and both end in the text color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(
			R.id.indicator_repeat);

		if (imageView != null) {

			int color;

			switch (mode) {
				case OFF:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					color = accentColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));

					color = textColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(
						ThemeUtils.getColorAttr(
							this,
							R.attr.colorPrimary));

					color = textColor;
					break;
				default:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(
						accentColor,
						PorterDuff.Mode.SRC_IN);

					return;
			}

			imageView.setColorFilter(
				color,
				PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Sets the mode on the service and the local list, redraws the indicator, stores the mode
	 * under REPEAT_MODE and toasts any non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String indicatorText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());

				editor.commit();
			}

		}

		if (indicatorText != null && indicatorText.length() > 0) {

			showToast(indicatorText);

		}

	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button argument. Back or a
	 * touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * play true with an active playlist shows pause and hides play; every other case shows play.
	 */
	private void updatePlayPauseButtons(boolean play) {

		boolean paused = play && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(
				R.id.play);

		if (playButton != null)
			playButton.setVisibility(
				paused ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(
				R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility(
				paused ? View.VISIBLE : View.GONE);

	}

	/**
	 * True for any non-null URL other than lastFailedUrl.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Stores the request, then checks the storage permission. When already granted, the sound is
	 * set at once and the request is cleared. Otherwise the system is asked, after a rationale
	 * dialog when one is due, and onRequestPermissionsResult finishes the job; declining the
	 * dialog clears the request.
	 */
	private void requestStoragePermission(
		int requestCode,
		int position) {

		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {

							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(
									Audio539153.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRequestCode);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}

					}

				}; // listener

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}

				}; // cancelListener

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					cancelListener);

				return;
			}

			ActivityCompat.requestPermissions(
				this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				requestCode);

			return;
		}

		switch (requestCode) {
			case REQUEST_CODE_CONTEXT_MENU_RINGTONE:
				setAsSound(position, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_CODE_CONTEXT_MENU_NOTIFICATION:
				setAsSound(position, RINGTONE_TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_CONTEXT_MENU_ALARM:
				setAsSound(position, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Stores the request, then offers to open the system write-settings page for this package;
	 * onActivityResult continues from there. Declining or cancelling drops the stored request.
	 */
	private void requestWriteSettingsPermission(
		int requestCode,
		int position) {

		pendingRequestCode = requestCode;
		pendingPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {

					case DialogInterface.BUTTON_POSITIVE:

						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(
							Uri.parse("package:com.brivelio.musikdangdutoffline"));

						startActivityForResult(
							intent,
							REQUEST_CODE_WRITE_SETTINGS);

						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}

			}

		}; // listener

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}

		}; // cancelListener

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			listener,
			cancelListener);
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(
				this,
				"",
				Toast.LENGTH_SHORT);

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}

	}

	/**
	 * With -1, the text color comes from the toolbar theme's primary color, or stays at its
	 * current value when no theme is set. Any other value becomes the text color directly.
	 */
	private void applyThemeColors(int color) {

		if (color == -1) {

			int themeId = ThemeUtils.getStyleAttr(
				this,
				R.attr.toolbar_theme);

			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(
					this,
					themeId));

				this.textColor = color;
			}

		}
		else {
			this.textColor = color;
		}

		// The accent starts as the text color and is blended with the toolbar theme when one is
		// set. The shuffle and repeat indicators use it, and the other controls use the text
		// color.
		accentColor = this.textColor;

		int themeId = ThemeUtils.getStyleAttr(
			this,
			R.attr.toolbar_theme);

		if (themeId != 0) {
			accentColor = ThemeUtils.getBlendedColor(
				ThemeUtils.getStyledTheme(
					this,
					themeId),
				this.textColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(
			R.id.play);

		if (imageView != null)
			imageView.setColorFilter(
				this.textColor,
				PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(
			R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(
				this.textColor,
				PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView)findViewById(
			R.id.track_title);

		if (textView != null)
			textView.setTextColor(
				this.textColor);

		textView = (TextView)findViewById(
			R.id.time_current);

		if (textView != null)
			textView.setTextColor(
				this.textColor);

		imageView = (ImageView)findViewById(
			R.id.prev);

		if (imageView != null)
			imageView.setColorFilter(
				this.textColor,
				PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(
			R.id.next);

		if (imageView != null)
			imageView.setColorFilter(
				this.textColor,
				PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(
			R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(
				this.accentColor,
				PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(
			R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(
				this.accentColor,
				PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(
			R.id.time_total);

		if (textView != null)
			textView.setTextColor(
				this.textColor);

	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, a non-live source, and
	 * a phone radio for ringtones, with a toast for each failure. Then it hands the item, the
	 * playlist folder and the type to SetRingtoneService.
	 */
	protected void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(
				this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem item = playlist.isValidIndex(position)
			? playlist.getItem(position)
			: null;

		if (item == null) {
			Toast.makeText(
				this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();

			return;
		}

		if (item.source.isLive()) {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_live_stream,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();

			return;
		}

		if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
			Toast.makeText(
				this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();

			return;
		}

		Intent intent = new Intent(
			this,
			SetRingtoneService.class);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.SetRingtoneService.AUDIO_ITEM",
			item);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.SetRingtoneService.RINGTONE_TYPE",
			type);

		startService(intent);

	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(
				R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);

	}

	/**
	 * Marks the row current, then reads the item through the adapter and stops if there is none.
	 * With a bound service it hands over the playlist and sends the play action for that index;
	 * without a service only the current index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item;

		if (adapter != null) {
			item = adapter.getItem(index);
		}
		else {
			item = null;
		}

		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent playerIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

			playerIntent.putExtra(
				"com.brivelio.musikdangdutoffline.extra.TRACK_INDEX",
				index);

			startService(playerIntent);

			titleView = null;

			// Not bound yet: the play intent is also used to bind, and the redraw then comes from
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;

				bindService(
					playerIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
			}
			else {
				updateUi();
			}

		}

	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(
				R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);

	}

	/**
	 * Asks the playlist manager to load the saved JSON, passing maxAge in milliseconds. The result
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.action.LOAD",
			null,
			this,
			Audio539153_PlaylistManager.class);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME",
			"Audio539153_playlist.json");

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);

		startService(intent);
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {

		int resId;

		switch (type) {
			case RINGTONE_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Stores the text as statusText even when the view is missing, so it is saved and can be
	 * compared later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(
				R.id.track_title);

		if (titleView != null)
			titleView.setText(text);

	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
	 * then shows the refresh spinner. The result comes back as PLAYLIST_EXPANDED or an ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio539153_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio539153/playlist_980367_612866_539153";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		// The list is built without setTracks(), so the track data comes from the resource ids
		// sent below.
		Audio539153_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio539153_track_files);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio539153_track_titles);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio539153_track_descriptions);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio539153_track_types);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME",
			"Audio539153_playlist.json");

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		updateRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and later swaps the playlist into it, then scrolls to
	 * the row saved as listIndex. With both a playlist and a service, a pending auto-play row or
	 * refresh is played when the service is active, or paused on another list. Either flag is then
	 * cleared.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio539153));

		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt(
				"listIndex",
				0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
					// Play track specified in Intent
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			}
			else if (refreshPending) {

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isActive() || (audioService.isPaused() && !sameList))
					playTrack(0);

			}
			else {
				return;
			}

			refreshPending = false;

		}

	}

	/**
	 * Named preferences holding the shuffle and repeat modes. The list position uses the
	 * activity's own getPreferences store instead.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(
			"com.brivelio.musikdangdutoffline.AudioActivity",
			Context.MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Returns the stored REPEAT_MODE, defaulting to OFF. The stored text must be a RepeatMode
	 * name, since valueOf accepts no other value.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}

		}

		return mode;
	}

	/**
	 * Returns the stored PLAYLIST_MODE, defaulting to SEQUENTIAL. The stored text must be a
	 * ShuffleMode name, since valueOf accepts no other value.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode mode = prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}

		return mode;
	}

	/**
	 * Writes the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index when there is a playlist. Without a layout manager nothing is
	 * written.
	 */
	private void savePlaylistState() {
		int firstVisibleItem = -1;

		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			firstVisibleItem = firstVisibleItem != -1 ? firstVisibleItem : 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {

					editor.putInt(
						"listIndex",
						firstVisibleItem);

					if (playlist != null) {

						editor.putString(
							"playerState",
							playlist.playerState.name());

						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());

					}

					editor.commit();
				}

			}

		}

	}

	/**
	 * True only when both a service and a playlist exist and the service holds the same playlist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(
			audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime write-settings grant is needed, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(
				this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the refresh item present, its action view becomes the spinner and nothing stays
	 * pending. Without it, progressShowing stays true so that onCreateOptionsMenu sets the spinner
	 * later.
	 */
	private void updateRefreshItem() {
		boolean showProgress = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showProgress = false;
		}

		progressShowing = showProgress;
	}

	/**
	 * Restores the plain refresh icon and clears the pending flag.
	 */
	private void hideRefreshProgress() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressShowing = false;
	}

	/**
	 * Fills the controls from the player. It finds the seek bar anew each time and does nothing
	 * without one.
	 */
	@SuppressWarnings("deprecation")
	private void updateUi() {
		seekBar = (SeekBar)findViewById(
			R.id.seekbar);

		if (seekBar == null)
			return;

		// Seekbar

		if (audioService == null || !isPlaylistActive()) {
			// Inactive: the controls reset to 0:00, the no_track title and the play button,
			// blinking stops, and the rows redraw.
			seekBar.setEnabled(false);

			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText(
				"0:00");

			setTotalTimeText(
				"0:00");

			setTrackTitle(getString(
				R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {

				adapter.notifyDataSetChanged();

			}

			return;
		}

		seekBar.setEnabled(true);

		int pos;

		if (audioService.hasTrack()) {

			seekBar.setMax(
				audioService.getDuration());

			// The service title replaces the shown title only when the title view is not cached
			// yet, or the title is unset or no_track, so a now-playing text is kept.
			if (titleView == null
				|| statusText == null
				|| statusText.equals(getString(
					R.string.no_track))) {

				setTrackTitle(audioService.getTitle());

			}

			pos = audioService.getPosition();

			if (pos != -1) {
				seekBar.setProgress(
					pos);

				setCurrentTimeText(
					TimeFormat.format(pos));

			}
			else {
				seekBar.setProgress(
					0);

				setCurrentTimeText(
					"0:00");

			}

			pos = audioService.getDuration();

			setTotalTimeText(
				pos != -1 ? TimeFormat.format(
					pos) :
				"0:00");

			// While playing, the progress loop starts one second later.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(
					progressRunnable,
					1000);

			}

		}
		else {

			seekBar.setProgress(
				0);

		}

		// A new listener is set on each call. User drags seek only while this playlist is active,
		// and the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaylistActive()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(
							TimeFormat.format(progress));

					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

		// Play/Pause buttons
		updatePlayPauseButtons(
			audioService.isPlaying());

	}

	/**
	 * The intent carries only the file name; the list itself is handed over through
	 * setLoadedPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.brivelio.musikdangdutoffline.Audio539153.PlaylistManager.action.SAVE",
			null,
			this,
			Audio539153_PlaylistManager.class);

		intent.putExtra(
			"com.brivelio.musikdangdutoffline.PlaylistManager.extra.FILENAME",
			"Audio539153_playlist.json");

		Audio539153_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Does nothing until the time label has been found once.
	 */
	private void stopBlinking() {

		if (blinkTimer != null && currentTimeView != null) {

			blinkTimer.stop();

			currentTimeView.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Builds the title with album, artist and year in brackets, skipping empty parts, then the URI
	 * for remote items. For example, title Song, no album, artist A and year 1999 gives Song (A,
	 * 1999). With no title only the URI is used, and the result is passed into the listening_to
	 * string.
	 */
	private String buildTrackText(AudioItem trackItem) {

		String text = "";

		if (trackItem != null) {

			String name = trackItem.title;

			boolean hasName = name != null && name.length() > 0;

			if (hasName) {

				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					name += " (";

					if (hasAlbum) {
						name += album;

						if (hasArtist) {
							name += ("" + ", ") + artist;
						}

						if (hasYear) {
							name += ("" + ", ") + year;
						}

					}
					else {
						if (hasArtist) {
							name += artist;

							if (hasYear) {
								name += ("" + ", ") + year;
							}

						}
						else {
							if (hasYear) {
								name += year;
							}

						}

					}

					name += ")";

				}

				text = name;

				if (trackItem.isRemote()) {

					if (text.length() > 0) {
						text += " ";
					}

					text += trackItem.uri;

				}

			}
			else {

				String url = trackItem.uri;

				if (url != null && url.length() > 0) {

					text = trackItem.uri;

				}

			}

		}

		return getString(
			R.string.listening_to,
			text);
	}

}
