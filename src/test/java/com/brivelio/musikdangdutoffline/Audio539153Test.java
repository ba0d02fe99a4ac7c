/*
 * Robolectric tests for the Audio539153 screen, opened from the launcher, covering its list,
 * controls, stored shuffle and repeat preferences, sharing, track-info dialog, the
 * SetRingtoneService request and its extras, devices without telephony, and a player already busy
 * with another playlist. show() builds the activity and then runs the services it started. The
 * options menu is prepared again before each read or choice, so item states match the current
 * player. The preferences and the player outlive a destroyed activity, which the restart and
 * background tests rely on.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.brivelio.musikdangdutoffline.TestSupport.PKG;
import static com.brivelio.musikdangdutoffline.TestSupport.allowSettingsAndStorage;
import static com.brivelio.musikdangdutoffline.TestSupport.allowWriteSettings;
import static com.brivelio.musikdangdutoffline.TestSupport.answerPermissionRequest;
import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static com.brivelio.musikdangdutoffline.TestSupport.askForWriteSettings;
import static com.brivelio.musikdangdutoffline.TestSupport.asset;
import static com.brivelio.musikdangdutoffline.TestSupport.choose;
import static com.brivelio.musikdangdutoffline.TestSupport.click;
import static com.brivelio.musikdangdutoffline.TestSupport.entries;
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
import static com.brivelio.musikdangdutoffline.TestSupport.up;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio539153Test {
    /**
     * Asset folder with a trailing slash; the last test strips it to set a playlist's folder.
     */
    private static final String FOLDER = "Audio539153/playlist_980367_612866_539153/";
    private ActivityController<Audio539153> controller;
    private Audio539153 screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpScreen();
    }

    @After
    public void tearDown() {
        TestSupport.tearDownScreen();
    }

    /** Opens the screen from the launcher's row, as a user does. */
    private void open() throws Exception {
        show(fromLauncher(1, "Dangdut Songs 2"));
    }

    /**
     * Besides setting up the activity, runs the services it started, so requests sent while
     * starting are handled before any assertion; the controller is kept for later lifecycle steps.
     */
    private void show(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio539153.class, intent).setup();
        screen = controller.get();
        runStartedServices();
    }

    /** The options menu as the screen prepares it afresh. */
    private Menu optionsMenu() {
        screen.invalidateOptionsMenu();
        idle();
        return options(screen);
    }

    private void chooseOption(int id) throws Exception {
        // Preparing the menu first means the chosen item is one the current state actually offers.
        optionsMenu();
        option(screen, id);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() throws Exception {
        open();
        assertEquals("Dangdut Songs 2", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 0 is Tone F4, and row 2's description is shown as given.
        assertEquals("Tone F4", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Placeholder tone, 440 Hz", ((TextView) row(screen, 2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        // a bundled list has nothing to refresh
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        open();
        tap(screen, 1);
        assertTrue(player().isPlaying());
        assertEquals("Tone G4", player().getCurrentItem().title);
        assertEquals("Tone G4", text(screen, R.id.track_title));
        // The 30000 ms track shows as "0:30" and sets the seek bar maximum.
        assertEquals("0:30", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // After 5 s the bar may trail the player, so it must be at least 4000 but no further than
        // the player's position, and the clock shows that progress formatted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(seekBar.getProgress() >= 4000 && seekBar.getProgress() <= player().getPosition());
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(screen, R.id.time_current));
    }

    @Test
    public void controlsPlayPauseSkipSeekAndStop() throws Exception {
        open();
        tap(screen, 0);
        // Skipping from Tone F4 gives Tone G4, and prev returns to Tone F4.
        click(screen, R.id.next);
        assertEquals("Tone G4", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone F4", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would report it; 12000
        // puts the player at 12 s and the clock at "0:12".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        idle();
        assertEquals(12, player().getPosition() / 1000);
        assertEquals("0:12", text(screen, R.id.time_current));

        // Pause swaps the buttons, and here the clock's blink starts hidden: it is shown after 500
        // ms and hidden again after 1000 ms.
        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // the clock blinks while paused
        assertFalse(shown(screen, R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown(screen, R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(shown(screen, R.id.time_current));

        // Resuming shows the clock and continues from the paused 12 s.
        click(screen, R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(screen, R.id.time_current));
        assertEquals(12, player().getPosition() / 1000);

        // Stop empties the title rather than showing "No track", and resets the clock to "0:00".
        chooseOption(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreRemembered() throws Exception {
        open();
        // Modes are stored in the PKG + "AudioActivity" preferences as enum names under
        // PLAYLIST_MODE and REPEAT_MODE, written as soon as each change is made.
        SharedPreferences prefs = app().getSharedPreferences(PKG + "AudioActivity", 0);
        click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first repeat tap gives ONE_TRACK.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // Menu choices write the same keys: shuffle off stores SEQUENTIAL and repeat all stores
        // ALL_TRACKS.
        chooseOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        chooseOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // after the app restarts, the screen starts with the stored modes, checked in the menus
        controller.pause().stop().destroy();
        // setUp() runs again before reopening, yet the stored values survive, so the new screen
        // applies ALL_TRACKS to the player and checks both menu items.
        setUp();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        click(screen, R.id.indicator_repeat);
        // From ALL_TRACKS, one repeat tap stores OFF.
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatIsPlayingAndAChosenTrack() throws Exception {
        open();
        // Before playback the shared text names the app; after row 2 is tapped it names Tone A4,
        // and the row menu on row 1 shares Tone G4 whatever is playing.
        chooseOption(R.id.share);
        assertEquals("Listening to Musik Dangdut Offline", sharedText(screen));
        tap(screen, 2);
        chooseOption(R.id.share);
        assertEquals("Listening to Tone A4", sharedText(screen));
        choose(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone G4", sharedText(screen));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        // Tags are registered on tone_g4's data source before open, so row 1's dialog shows them.
        DataSource g4 = asset(FOLDER, "tone_g4.wav");
        ShadowMediaMetadataRetriever.addMetadata(g4, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma Irama");
        ShadowMediaMetadataRetriever.addMetadata(g4, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
        ShadowMediaMetadataRetriever.addMetadata(g4, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
        open();
        View info = trackInfo(screen, 1);
        assertEquals("Tone G4", shownText(info, R.id.title_text));
        assertEquals("Rhoma Irama", shownText(info, R.id.artist_text));
        assertEquals("Begadang", shownText(info, R.id.album_text));
        assertEquals("1978", shownText(info, R.id.year_text));
        assertEquals("Placeholder tone, 392 Hz", shownText(info, R.id.description_text));
        // The shoutcast field stays hidden for a file.
        assertNull(shownText(info, R.id.shoutcast_text));
    }

    @Test
    public void trackWithoutTagsShowsItsTitleAndDescriptionOnly() throws Exception {
        open();
        // tone_f4 has no registered tags, so artist, album and year stay hidden, and only the
        // title and description show.
        View info = trackInfo(screen, 0);
        assertEquals("Tone F4", shownText(info, R.id.title_text));
        assertNull(shownText(info, R.id.artist_text));
        assertNull(shownText(info, R.id.album_text));
        assertNull(shownText(info, R.id.year_text));
        assertEquals("Placeholder tone, 349 Hz", shownText(info, R.id.description_text));
    }

    /** The SetRingtoneService request among the services run, or null. */
    private static Intent soundRequest(List<Intent> ran) {
        // Returns the first intent among the services run whose component is SetRingtoneService;
        // null means no sound request was made, which the refusal cases assert.
        for (Intent intent : ran) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void notificationSoundGoesThroughWriteSettingsAndStoragePermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        open();
        // Row 1's notification-sound entry leads to the write-settings page, opened for this app's
        // package URI.
        ShadowActivity.IntentForResult settings = askForWriteSettings(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app().getPackageName(), settings.intent.getDataString());

        // Once both grants are given, the request carries TYPE_NOTIFICATION and row 1's AudioItem,
        // and running it stores a non-empty notification sound.
        Intent set = soundRequest(allowSettingsAndStorage(screen, settings, Activity.RESULT_OK));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Tone G4", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertTrue(sound(RingtoneManager.TYPE_NOTIFICATION).length > 0);
    }

    @Test
    public void soundRequestsKeepTheirTypeAndStopAtARefusedStep() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        // with both grants in place the alarm (request code 3) goes at once, as type 4
        Intent alarm = soundRequest(choose(screen, 2, R.string.audio_context_menu_alarm_sound));
        // The request sent from the alarm entry keeps the alarm type.
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // back from the settings page without the grant: no storage step follows
        allowWriteSettings(false);
        ShadowActivity.IntentForResult settings = askForWriteSettings(screen, 0, R.string.audio_context_menu_notification_sound);
        // Returning from settings without the grant ends the flow: no storage permission is asked
        // and no service runs.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(soundRequest(runStartedServices()));

        // storage permission denied
        allowWriteSettings(true);
        shadowOf(app()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        // A denied storage request produces no SetRingtoneService intent.
        assertNull(soundRequest(answerPermissionRequest(screen, PackageManager.PERMISSION_DENIED)));

        // no external storage
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, no request is made and a toast names the reason.
        assertNull(soundRequest(choose(screen, 0, R.string.audio_context_menu_notification_sound)));
        assertEquals("Cannot set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        // a device without telephony is not offered ringtones
        shadowOf(app().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Phone type NONE drops the ringtone entry from the row menu while the alarm entry stays.
        assertFalse(entries(screen, 0).contains("Set as ringtone"));
        assertTrue(entries(screen, 0).contains("Set as alarm sound"));
    }

    @Test
    public void rowActionsPlayPauseStopAndRestartTheRow() throws Exception {
        open();
        // Before playback, row 0 offers Play but neither Pause nor Download.
        List<String> menu = entries(screen, 0);
        assertTrue(menu.contains("Play"));
        assertFalse(menu.contains("Pause"));
        // bundled tracks are not downloadable
        assertFalse(menu.contains("Download"));
        choose(screen, 0, R.string.audio_context_menu_play);
        assertTrue(player().isPlaying());
        assertEquals("Tone F4", player().getCurrentItem().title);

        // While row 0 plays, its menu trades Play for Pause, Stop and Play from the start, and
        // other rows still offer Play.
        menu = entries(screen, 0);
        assertTrue(menu.contains("Pause"));
        assertTrue(menu.contains("Stop"));
        assertTrue(menu.contains("Play from the start"));
        assertFalse(menu.contains("Play"));
        assertTrue(entries(screen, 1).contains("Play"));

        // After 3 s of idling, pausing keeps at least 3000 ms; restart seeks to 0, and stop ends
        // playback.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        choose(screen, 0, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        assertTrue(player().getPosition() >= 3000);
        choose(screen, 0, R.string.audio_context_menu_restart);
        assertEquals(0, player().getPosition());
        choose(screen, 0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
    }

    @Test
    public void playbackGoesOnInTheBackgroundAndItsNotificationReopensTheScreen() throws Exception {
        open();
        // The ad container is GONE before any playback.
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        tap(screen, 1);
        // Destroying the activity leaves the service playing Tone G4.
        controller.pause().stop().destroy();
        assertTrue(player().isPlaying());

        Notification notification = shadowOf(player()).getLastForegroundNotification();
        PendingIntent reopen = notification.contentIntent;
        // The notification's content intent reopens Audio539153 itself, and show() on that intent
        // finds Tone G4 still playing with pause shown.
        reopen.send();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Audio539153.class.getName(), intent.getComponent().getClassName());
        show(intent);
        assertEquals("Tone G4", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));

        // Up returns to the launcher
        up(screen);
        // Up starts the launcher and finishes the screen.
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void whileAnotherListPlaysTheScreenShowsNoTrackUntilARowIsTapped() throws Exception {
        // A two-track playlist built from this screen's asset files under another id, with titles
        // "Other 1" and "Other 2", empty descriptions and "asset" entries. Its folder is FOLDER
        // without the trailing slash.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(new String[] {"tone_f4.wav", "tone_g4.wav"},
                new String[] {"Other 1", "Other 2"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        other.folder = FOLDER.substring(0, FOLDER.length() - 1);
        player().setPlaylist(other);
        // The PLAY action starts the other list through AudioService before this screen opens.
        app().startService(new Intent(PKG + "audio.action.PLAY", null, app(), AudioService.class));
        runStartedServices();
        open();
        assertTrue(player().isPlaying());
        // The screen does not take over the other list: its title stays "No track" and play is
        // shown even though the player is playing.
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        // skipping here moves only this screen's rows, and the other list's progress does not show
        click(screen, R.id.next);
        // After next, the player is on the other list's "Other 1", and a seek to 20 s there leaves
        // this screen's clock at "0:00".
        assertEquals("Other 1", player().getCurrentItem().title);
        player().seekTo(20000);
        idle();
        assertEquals("0:00", text(screen, R.id.time_current));

        // Tapping row 2 replaces the player's playlist with one whose id is this screen's class
        // name, and shows Tone A4.
        tap(screen, 2);
        assertEquals("Tone A4", text(screen, R.id.track_title));
        assertEquals(Audio539153.class.getName(), player().getPlaylist().id);
    }

    @Test
    public void trackThatCannotPlayShowsTheErrorAsTitle() throws Exception {
        // Preparing tone_g4.wav throws, so tapping row 1 leaves the player stopped and shows the
        // error text as the title, with the play button back.
        ShadowMediaPlayer.addException(asset(FOLDER, "tone_g4.wav"), new IOException("unreadable"));
        open();
        tap(screen, 1);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("Unable to play the track", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }
}
