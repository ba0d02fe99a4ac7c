/*
 * Robolectric tests that drive the Audio539161 screen through TestSupport helpers and check the
 * player, the cache service, the views and the stored preferences after each step. open() builds
 * and resumes the activity, then runs the services it started and keeps their intents in ran, so
 * the playlist expansion and player start are done before a test acts. A media info provider
 * installed in setUp records every data source the shadow player is given, so lastPlayed() shows
 * whether a track streamed from a host URL or played from a local file. The controller is kept so
 * a test can take the activity through pause, stop and destroy while the services stay running.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.brivelio.musikdangdutoffline.TestSupport.PKG;
import static com.brivelio.musikdangdutoffline.TestSupport.allowSettingsAndStorage;
import static com.brivelio.musikdangdutoffline.TestSupport.allowWriteSettings;
import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static com.brivelio.musikdangdutoffline.TestSupport.askForWriteSettings;
import static com.brivelio.musikdangdutoffline.TestSupport.choose;
import static com.brivelio.musikdangdutoffline.TestSupport.click;
import static com.brivelio.musikdangdutoffline.TestSupport.entry;
import static com.brivelio.musikdangdutoffline.TestSupport.fromLauncher;
import static com.brivelio.musikdangdutoffline.TestSupport.idle;
import static com.brivelio.musikdangdutoffline.TestSupport.option;
import static com.brivelio.musikdangdutoffline.TestSupport.options;
import static com.brivelio.musikdangdutoffline.TestSupport.player;
import static com.brivelio.musikdangdutoffline.TestSupport.row;
import static com.brivelio.musikdangdutoffline.TestSupport.runStartedServices;
import static com.brivelio.musikdangdutoffline.TestSupport.sharedText;
import static com.brivelio.musikdangdutoffline.TestSupport.shown;
import static com.brivelio.musikdangdutoffline.TestSupport.shownText;
import static com.brivelio.musikdangdutoffline.TestSupport.sound;
import static com.brivelio.musikdangdutoffline.TestSupport.tap;
import static com.brivelio.musikdangdutoffline.TestSupport.text;
import static com.brivelio.musikdangdutoffline.TestSupport.trackInfo;
import static com.brivelio.musikdangdutoffline.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on the Robolectric runner, so the main looper, services, menus and toasts are shadows that
 * the tests step by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539161Test {
    /**
     * Row titles in the order the screen must show them; REMOTE and LIVE are indexes into this
     * array, 2 giving "Remote track" and 3 giving "Live stream".
     */
    private static final String[] ROWS = {"Tone B4", "Tone C5", "Remote track", "Live stream",
            "Remote Song 2", "Remote Song 3", "Remote Song 4"};
    private static final int REMOTE = 2;
    private static final int LIVE = 3;
    /**
     * Every DataSource handed to the shadow media player, in order; JUnit builds a new instance
     * per test, so the list starts empty each time.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Kept from the last open() so a test can end the activity's lifecycle itself.
     */
    private ActivityController<Audio539161> controller;
    /**
     * Intents of the services run right after the last open(), searched for an expansion request.
     */
    private List<Intent> ran;
    /**
     * Host URL of the first remote file, built in setUp after the host is reset.
     */
    private String remote;

    @Before
    public void setUp() throws Exception {
        // Shared test state is cleared first, so nothing from an earlier test reaches the host URL
        // or the running services.
        TestSupport.reset();
        remote = TestSupport.host().url("/audio/remote1.wav");
        // the cache index of an earlier test stays registered in the process
        AudioCacheService.registerCacheMap("Audio539161_cache.dat", null);
        // The provider accepts any source, records it and reports a 30000 ms duration with no
        // preparation delay, which is why the screen later shows "0:30" and a seek bar maximum of
        // 30000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        });
        TestSupport.bindServices();
    }

    /**
     * setup() takes the activity through create, start and resume; the started services are then
     * run in the same call, so the caller gets a screen whose list and player are ready.
     */
    private Audio539161 open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio539161.class, intent).setup();
        ran = runStartedServices();
        return controller.get();
    }

    /**
     * Opens with a plain explicit intent and no extras.
     */
    private Audio539161 open() throws Exception {
        return open(new Intent(app(), Audio539161.class));
    }

    /**
     * Reads the cache service instance kept in TestSupport.running and casts it; it fails if no
     * cache service is registered there.
     */
    private static AudioCacheService cache() {
        return (AudioCacheService) TestSupport.running.get(AudioCacheService.class).get();
    }

    /**
     * Newest recorded source; it throws if nothing has been played yet.
     */
    private DataSource lastPlayed() {
        return played.get(played.size() - 1);
    }

    @Test
    public void launcherOpensTheListExpandedFromTheMusicHost() throws Exception {
        Audio539161 screen = open(fromLauncher(2, app().getString(R.string.Audio539161_activity_title)));

        List<String> titles = new ArrayList<>();
        // Reads every row the adapter reports, so an extra or missing row fails the equality check
        // below.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList(ROWS), titles);
        // the expanded list is kept for the next visit
        assertEquals(PlaylistStatus.SAVED, Audio539161_PlaylistManager.getStatus(screen));
        // The saved list lands in the app's private files under this name, the same name a later
        // test writes itself.
        assertTrue(app().getFileStreamPath("Audio539161_playlist.json").exists());
    }

    @Test
    public void aListStillBeingFetchedWhenTheAppEndedIsFetchedAgain() throws Exception {
        // what a process leaves when it ends in the middle of the first expansion
        app().getSharedPreferences(PKG + "Audio539161.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // Clears the in-memory list, so the screen cannot reuse one held from an earlier test and
        // must act on the stored status.
        Audio539161_PlaylistManager.setCurrentPlaylist(null);
        Audio539161 screen = open();
        // All seven rows come back, so the interrupted expansion was run again.
        assertEquals(ROWS.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // No action view on refresh means the spinner is gone once the expansion ended.
        assertNull(options(screen).findItem(R.id.refresh).getActionView());
    }

    @Test
    public void tappingARemoteTrackStreamsItAndTheControlsFollow() throws Exception {
        Audio539161 screen = open();
        tap(screen, REMOTE);
        assertTrue(player().isPlaying());
        assertTrue(player().isStreaming());
        // The source equals the host URL, not a file path, which confirms the track streamed.
        assertEquals(DataSource.toDataSource(remote), lastPlayed());
        assertEquals("Remote track", text(screen, R.id.track_title));
        // 30000 ms is shown as minutes and seconds, "0:30".
        assertEquals("0:30", text(screen, R.id.time_total));
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // Advancing the main looper by two seconds moves both the shadow player's clock and the
        // screen's updater, giving "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void controlsPauseSkipSeekAndStopTheStreams() throws Exception {
        Audio539161 screen = open();
        tap(screen, LIVE);
        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(screen, R.id.play));
        // While paused the current time blinks; comparing its visibility before and after 500 ms
        // keeps the check free of the blink phase.
        boolean clockShown = shown(screen, R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(!clockShown, shown(screen, R.id.time_current));

        click(screen, R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(screen, R.id.time_current));
        // Next moves from index 3 to index 4, "Remote Song 2", which streams remote2.wav from the
        // host.
        click(screen, R.id.next);
        assertEquals("Remote Song 2", text(screen, R.id.track_title));
        assertEquals(DataSource.toDataSource(TestSupport.host().url("/audio/remote2.wav")), lastPlayed());
        click(screen, R.id.prev);
        assertEquals("Live stream", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 12000 ms shows as
        // "0:12" and 12000 / 1000 gives 12 seconds of player position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        idle();
        assertEquals("0:12", text(screen, R.id.time_current));
        assertEquals(12, player().getPosition() / 1000);

        // option() reports whether the item was handled; stopping resets the clock to "0:00" and
        // brings the play button back.
        assertTrue(option(screen, R.id.stop));
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAndKeptByARefresh() throws Exception {
        Audio539161 screen = open();
        SharedPreferences prefs = app().getSharedPreferences(PKG + "AudioActivity", Context.MODE_PRIVATE);
        // One click on each indicator from the starting state stores SHUFFLE and ONE_TRACK under
        // the AudioActivity preferences.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        Menu menu = options(screen);
        // A repeat submenu choice replaces the indicator's value with ALL_TRACKS.
        menu.findItem(R.id.repeat_mode).getSubMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // Refresh starts a new expansion; running it must leave the player with the modes chosen
        // before.
        menu.performIdentifierAction(R.id.refresh, 0);
        runStartedServices();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        menu.findItem(R.id.shuffle_mode).getSubMenu().performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // The menu is rebuilt and the looper idled, so the checked items are read after the screen
        // re-applies the player's modes.
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharingARemoteTrackOrTheStreamPlayingSendsItsAddress() throws Exception {
        Audio539161 screen = open();
        // A row share sends "Listening to", the title and the track's host URL.
        choose(screen, REMOTE, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track " + remote, sharedText(screen));

        // The live stream is played first, because the options-menu share sends the address of
        // what is playing.
        choose(screen, LIVE, R.string.audio_context_menu_play);
        assertTrue(options(screen).performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Live stream " + TestSupport.host().url("/stream"), sharedText(screen));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheListenersTheHostCounts() throws Exception {
        Audio539161 screen = open();
        // a listener of the live stream, counted by the host
        HttpURLConnection listener = (HttpURLConnection) new URL(TestSupport.host().url("/stream")).openConnection();
        try {
            // Reading one byte makes the stream connection live, so the host has counted it before
            // listeners() is read.
            assertTrue(listener.getInputStream().read() >= 0);
            int listeners = TestSupport.host().listeners();
            assertTrue(listeners > 0);
            View info = trackInfo(screen, LIVE);
            // The info text joins lines with the platform separator, so expected strings are built
            // with it.
            String nl = System.getProperty("line.separator");
            assertEquals("Live stream" + nl + nl + "Music Host Live", shownText(info, R.id.title_text));
            String stats = shownText(info, R.id.shoutcast_text);
            // The maximum and bitrate are the values the test host reports; only the listener
            // count comes from the live connection.
            assertTrue(stats, stats.startsWith("Stream is online" + nl + "Listeners: " + listeners + " of 32" + nl));
            assertTrue(stats, stats.endsWith("Bitrate: 128 kbps"));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            // Disconnects even when an assertion fails, so the open stream does not outlast the
            // test.
            listener.disconnect();
        }
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // Tags are registered against the URL before the screen opens, so the shadow retriever
        // returns them when the info view reads the track.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Host Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Host Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "1999");
        View info = trackInfo(open(), REMOTE);
        assertEquals("Remote track", shownText(info, R.id.title_text));
        assertEquals("Host Band", shownText(info, R.id.artist_text));
        assertEquals("Host Album", shownText(info, R.id.album_text));
        assertEquals("1999", shownText(info, R.id.year_text));
        assertEquals("A file on the music host", shownText(info, R.id.description_text));
        // Stream statistics stay hidden for a file.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void remoteTrackBecomesTheNotificationSoundAfterBothPermissionSteps() throws Exception {
        // External storage is reported as mounted, and the system write-settings grant starts out
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        Audio539161 screen = open();
        // With the grant refused, choosing the entry starts the system write-settings screen for a
        // result, returned here.
        ShadowActivity.IntentForResult settings = askForWriteSettings(screen, REMOTE, R.string.audio_context_menu_notification_sound);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Grants both steps and delivers RESULT_OK to the screen.
        allowSettingsAndStorage(screen, settings, Activity.RESULT_OK);
        // the sound is fetched from the host and becomes the default notification sound
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/musichost/files/remote1.wav")), sound(RingtoneManager.TYPE_NOTIFICATION));

        // a live stream has no file to set
        choose(screen, LIVE, R.string.audio_context_menu_alarm_sound);
        assertEquals(app().getString(R.string.unable_to_set_live_stream, app().getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The live stream leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rowMenuDownloadsAndPlaysTheCopyInsteadOfTheStreamUntilDeleted() throws Exception {
        Audio539161 screen = open();
        // The live stream row offers no download entry.
        assertNull(entry(screen, LIVE, R.string.audio_context_menu_download));
        choose(screen, REMOTE, R.string.audio_context_menu_download);
        // The cache service gives the local path of the copy for the URL.
        File copy = new File(cache().getFilePath(remote));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/musichost/files/remote1.wav")), Files.readAllBytes(copy.toPath()));
        // Once cached, the download entry is no longer offered for that row.
        assertNull(entry(screen, REMOTE, R.string.audio_context_menu_download));

        // Playing from cache hands the local path to the player, so isStreaming is false.
        choose(screen, REMOTE, R.string.audio_context_menu_play_from_cache);
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        assertEquals(DataSource.toDataSource(copy.getPath()), lastPlayed());
        // After three seconds of play, restart returns the position to under one second.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        choose(screen, REMOTE, R.string.audio_context_menu_restart);
        assertEquals(0, player().getPosition() / 1000);
        choose(screen, REMOTE, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        choose(screen, REMOTE, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());

        // Deletion ends later, so the wait polls for both the file gone and the download entry
        // back.
        choose(screen, REMOTE, R.string.audio_context_menu_delete_download);
        waitFor(() -> !copy.exists() && entry(screen, REMOTE, R.string.audio_context_menu_download) != null);
        // A tap then streams from the host URL again.
        tap(screen, REMOTE);
        assertTrue(player().isStreaming());
        assertEquals(DataSource.toDataSource(remote), lastPlayed());
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceDownloadedEvenAfterThePlayerWasGone() throws Exception {
        Audio539161 screen = open();
        // onContextItemSelected returns true when the entry is handled.
        assertTrue(screen.onContextItemSelected(entry(screen, REMOTE, R.string.audio_context_menu_download_and_play)));
        // the user leaves and the player service ends before the download does
        controller.pause().stop().destroy();
        // The player service is taken out of the running set and destroyed before the download
        // runs.
        TestSupport.running.remove(AudioService.class).destroy();
        // Running the pending services completes the download; a player must then be playing the
        // cached copy, titled as the row.
        runStartedServices();

        assertTrue(player().isPlaying());
        assertEquals("Remote track", player().getTitle());
        assertEquals(DataSource.toDataSource(cache().getFilePath(remote)), lastPlayed());
    }

    @Test
    public void cancelFromTheRowMenuStopsARunningDownload() throws Exception {
        // a stored list with a long track, so the download is still running when cancelled
        String url = TestSupport.host().url("/audio/long.wav");
        // A one-track list with the long file is saved under the screen's playlist file name, so
        // open() loads it and row 0 is that track.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio539161.class.getName(), null);
        Playlist stored = expander.expand(new String[] {url}, new String[] {"Long track"}, new String[] {""}, new String[] {"file"}).build();
        new Playlist.PlaylistLoader(stored).save(app(), "Audio539161_playlist.json");
        Audio539161 screen = open();
        assertTrue(screen.onContextItemSelected(entry(screen, 0, R.string.audio_context_menu_download)));

        // as Android does: the request runs on a worker while the cancel arrives on the main thread
        Intent download = shadowOf(app()).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // onHandleIntent is called on a separate thread so the download blocks there while the
        // test goes on.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // Cancelling only after the menu offers cancel and the item is DOWNLOADING means the
        // cancel hits a running download.
        waitFor(() -> entry(screen, 0, R.string.audio_context_menu_cancel_download) != null
                && cache().getCacheItem(url).state == CacheItem.Status.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(entry(screen, 0, R.string.audio_context_menu_cancel_download)));
        // The cancel sent to the downloader is delivered on the main thread with start id 2.
        downloader.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        // The join has a ten-second limit; the isAlive check below tells a finished worker from a
        // timeout.
        worker.join(10000);
        idle();

        assertFalse(worker.isAlive());
        // The partial file is gone and the row offers a download again.
        assertFalse(new File(cache().getFilePath(url)).exists());
        assertNotNull(entry(screen, 0, R.string.audio_context_menu_download));
    }

    @Test
    public void refreshShowsTheSpinnerAndKeepsThePlayingTrack() throws Exception {
        Audio539161 screen = open();
        tap(screen, REMOTE);
        Playlist before = player().getPlaylist();
        MenuItem refresh = options(screen).findItem(R.id.refresh);
        // No action view before refresh; while refreshing a ProgressBar replaces it.
        assertNull(refresh.getActionView());
        assertTrue(options(screen).performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        // Running the expansion removes the spinner again.
        runStartedServices();
        assertNull(refresh.getActionView());
        // A new playlist object replaces the old one, yet the same index 2 keeps playing.
        assertNotSame(before, player().getPlaylist());
        assertTrue(player().isPlaying());
        assertEquals(REMOTE, player().getPlaylist().getCurrentIndex());
        // Only the playing row shows a state icon.
        assertNotNull(((ImageView) row(screen, REMOTE).findViewById(R.id.row_state)).getDrawable());
        assertNull(((ImageView) row(screen, LIVE).findViewById(R.id.row_state)).getDrawable());
    }

    @Test
    public void playbackGoesOnInTheBackgroundAndTheNotificationReopensTheScreen() throws Exception {
        Audio539161 screen = open();
        tap(screen, LIVE);
        // The activity is destroyed; the player service alone keeps the stream going.
        controller.pause().stop().destroy();
        runStartedServices();
        assertTrue(player().isPlaying());

        // Sending the foreground notification's content intent must start the screen again.
        shadowOf(player()).getLastForegroundNotification().contentIntent.send();
        Intent reopen = shadowOf(app()).getNextStartedActivity();
        assertEquals(Audio539161.class.getName(), reopen.getComponent().getClassName());
        // The screen is built from the intent the notification started.
        Audio539161 again = open(reopen);
        // the stored list is used again, not fetched
        assertFalse(ran.toString().contains("EXPAND"));
        assertEquals("Live stream", text(again, R.id.track_title));
        assertTrue(shown(again, R.id.pause));
        assertNotNull(((ImageView) row(again, LIVE).findViewById(R.id.row_state)).getDrawable());
        // The ad layout stays hidden on the reopened screen.
        assertEquals(View.GONE, again.findViewById(R.id.contentAdLayout).getVisibility());

        // Home goes to LauncherActivity and finishes this screen.
        assertTrue(again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
