/*
 * Robolectric tests that open the Audio539106 screen with the intent the launcher produces and
 * check its list, controls, shuffle and repeat modes, sharing, track-info dialog, sound-setting
 * permission steps, row menus, background playback and error display. Each test starts from
 * TestSupport.setUpScreen and builds the activity through an ActivityController kept in a field,
 * so lifecycle steps can be replayed. Tests read state from both the views and the service
 * returned by player(). Time passes only when the main looper is idled, so playback progress,
 * blinking and track ends come from idleFor with an explicit duration.
 */
package com.brivelio.musikdangdutoffline;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import static com.brivelio.musikdangdutoffline.TestSupport.allowSettingsAndStorage;
import static com.brivelio.musikdangdutoffline.TestSupport.allowWriteSettings;
import static com.brivelio.musikdangdutoffline.TestSupport.answerPermissionRequest;
import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static com.brivelio.musikdangdutoffline.TestSupport.asset;
import static com.brivelio.musikdangdutoffline.TestSupport.bytes;
import static com.brivelio.musikdangdutoffline.TestSupport.choose;
import static com.brivelio.musikdangdutoffline.TestSupport.click;
import static com.brivelio.musikdangdutoffline.TestSupport.dialog;
import static com.brivelio.musikdangdutoffline.TestSupport.entries;
import static com.brivelio.musikdangdutoffline.TestSupport.idle;
import static com.brivelio.musikdangdutoffline.TestSupport.option;
import static com.brivelio.musikdangdutoffline.TestSupport.options;
import static com.brivelio.musikdangdutoffline.TestSupport.player;
import static com.brivelio.musikdangdutoffline.TestSupport.press;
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen Audio539106 (bundled tracks only), driven from the launcher as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539106Test {
    /**
     * Asset folder of this screen's tracks. It ends in a slash because file names are appended
     * directly, as in FOLDER + "tone_c4.wav".
     */
    private static final String FOLDER = "Audio539106/playlist_980367_612866_539106/";
    /**
     * Kept so tests can pause, stop, destroy or restart the same activity after open.
     */
    private ActivityController<Audio539106> controller;
    /**
     * Replaced on every open, so after a reopen it refers to the new activity, not the destroyed
     * one.
     */
    private Audio539106 screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpScreen();
    }

    @After
    public void tearDown() {
        TestSupport.tearDownScreen();
    }

    /** Starts the manifest's launcher and taps this screen's row in it. */
    private Intent fromLauncher() {
        return TestSupport.fromLauncher(0, "Dangdut Songs 1");
    }

    private Audio539106 open(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs the
        // main-looper work queued meanwhile, so the first assertions see a settled screen.
        controller = Robolectric.buildActivity(Audio539106.class, intent).setup();
        idle();
        screen = controller.get();
        return screen;
    }

    private Audio539106 open() {
        return open(fromLauncher());
    }

    /**
     * Advances the main looper by ms and runs whatever falls due in that span; it is the only way
     * playback time passes in these tests.
     */
    private static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() {
        Intent intent = fromLauncher();
        // The launcher's intent must target this exact class, not just some screen.
        assertEquals(Audio539106.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals("Dangdut Songs 1", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Three bundled tracks, so the valid row indexes are 0 to 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone E4", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Placeholder tone, 330 Hz", ((TextView) row(screen, 2).findViewById(R.id.row_description)).getText().toString());
        // Before anything plays, the title shows the no_track string rather than a track name.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() throws Exception {
        open();
        tap(screen, 1);
        assertTrue(player().isPlaying());
        assertEquals("Tone D4", player().getCurrentItem().title);
        assertEquals("Tone D4", text(screen, R.id.track_title));
        // The track lasts 30000 ms, formatted as "0:30", and the same value is the seek bar
        // maximum checked below.
        assertEquals("0:30", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // The playing row's state icon is identified by its drawable resource id, the play arrow.
        assertEquals(R.drawable.ic_play_arrow_black_24dp,
                shadowOf(((ImageView) row(screen, 1).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        // After 3500 ms the clock reads "0:03" because formatting truncates to whole seconds. The
        // progress is also divided by 1000, so a few milliseconds of drift do not fail the test.
        idleFor(3500);
        assertEquals("0:03", text(screen, R.id.time_current));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(30000, bar.getMax());
        assertEquals(3, bar.getProgress() / 1000);
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() throws Exception {
        open();
        tap(screen, 0);
        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(screen, R.id.play));
        // the clock blinks while paused
        boolean visible = shown(screen, R.id.time_current);
        idleFor(500);
        assertEquals(!visible, shown(screen, R.id.time_current));
        idleFor(500);
        assertEquals(visible, shown(screen, R.id.time_current));

        // Resuming shows the clock whatever the blink phase was.
        click(screen, R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(screen, R.id.time_current));
        // From Tone C4, next gives Tone D4 and prev returns to Tone C4, so skipping follows row
        // order while shuffle is off.
        click(screen, R.id.next);
        assertEquals("Tone D4", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone C4", text(screen, R.id.track_title));

        // a touch in the middle of the seek bar
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Down and up are sent at the same point, halfway along the bar. The exact progress
        // depends on the bar's layout, so the test only requires a value between 10000 and 20000
        // of the 30000 maximum, with the player within 100 ms of it.
        long now = SystemClock.uptimeMillis();
        float middle = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, middle, bar.getHeight() / 2f, 0));
        idle();
        assertTrue(bar.getProgress() > 10000 && bar.getProgress() < 20000);
        assertTrue(Math.abs(bar.getProgress() - player().getPosition()) < 100);
        // The clock follows the seek at once, formatted from the bar's progress.
        assertEquals(TimeFormat.format(bar.getProgress()), text(screen, R.id.time_current));

        // Stop shows the play button again and resets both the clock and the bar to zero.
        option(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertTrue(shown(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        open();
        tap(screen, 0);
        click(screen, R.id.indicator_shuffle);
        // Each indicator tap reports the new mode in a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // repeating the current song, the finished track starts again
        idleFor(31000);
        assertTrue(player().isPlaying());
        assertEquals("Tone C4", player().getCurrentItem().title);

        // Menu choices set the same modes as the indicators, and they are stored: after the
        // activity is destroyed and a new one opens, these items are checked.
        option(screen, R.id.shuffle_mode_off);
        option(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        controller.pause().stop().destroy();
        open();
        assertTrue(options(screen).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options(screen).findItem(R.id.repeat_mode_all).isChecked());
        // From repeat all, one tap on the repeat indicator turns repeat off, whereas the earlier
        // tap gave repeating the current song.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysAndAChosenTrack() throws Exception {
        open();
        option(screen, R.id.share);
        // With nothing playing, the shared text names the app; once a track plays it names that
        // track.
        assertEquals("Listening to Musik Dangdut Offline", sharedText(screen));
        tap(screen, 0);
        option(screen, R.id.share);
        assertEquals("Listening to Tone C4", sharedText(screen));
        // The row context menu shares its own row, Tone E4, not the track that is playing.
        choose(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E4", sharedText(screen));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheFile() throws Exception {
        // Tags are keyed on the asset's data source and must be registered before open, so that
        // the retriever behind the dialog finds them.
        ShadowMediaMetadataRetriever.addMetadata(asset(FOLDER, "tone_c4.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset(FOLDER, "tone_c4.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(asset(FOLDER, "tone_c4.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        View info = trackInfo(screen, 0);
        // showingTrackInfo is set as soon as the dialog is requested; the tag fields are filled
        // only after idle() lets the loaded result reach the main thread.
        assertTrue(screen.showingTrackInfo);
        idle();
        assertEquals("Tone C4", shownText(info, R.id.title_text));
        assertEquals("Test Artist", shownText(info, R.id.artist_text));
        assertEquals("Test Album", shownText(info, R.id.album_text));
        assertEquals("1999", shownText(info, R.id.year_text));
        assertEquals("Placeholder tone, 262 Hz", shownText(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        // No metadata is registered for tone_d4, so the dialog shows only the title and
        // description.
        open();
        View info = trackInfo(screen, 1);
        assertTrue(screen.showingTrackInfo);
        idle();
        assertTrue(dialog().isShowing());
        assertEquals("Tone D4", shownText(info, R.id.title_text));
        assertEquals("Placeholder tone, 294 Hz", shownText(info, R.id.description_text));
        // The artist field reads as null and its heading is GONE, so empty tags leave no blank
        // rows.
        assertNull(shownText(info, R.id.artist_text));
        assertEquals(View.GONE, dialog().findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void ringtoneIsSetThroughTheSettingsAndStoragePermissionSteps() throws Exception {
        // With storage mounted and write-settings not granted, the ringtone request must pass both
        // steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        open();
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The positive button of the explanation dialog opens the system write-settings page for a
        // result.
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // the user allows changing settings there and comes back
        allowSettingsAndStorage(screen, settings, Activity.RESULT_CANCELED);
        // The ringtone is set even though RESULT_CANCELED came back, so the grant decides, not the
        // result code. The stored sound matches the bundled tone_c4.wav byte for byte.
        assertArrayEquals(bytes(app().getAssets().open(FOLDER + "tone_c4.wav")), sound(RingtoneManager.TYPE_RINGTONE));

        // with both permissions held, an alarm is set at once
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        // With both grants already held, no dialog or settings page appears, and the alarm entry
        // on row 1 stores tone_d4.wav directly.
        assertArrayEquals(bytes(app().getAssets().open(FOLDER + "tone_d4.wav")), sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundIsNotSetWhenAStepIsRefusedOrStorageIsMissing() throws Exception {
        allowWriteSettings(false);
        open();
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        // Refusing the explanation dialog starts no settings activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        allowWriteSettings(true);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        // With write-settings granted, a denied storage request leaves the list returned by
        // answerPermissionRequest empty, so no service runs.
        assertTrue(answerPermissionRequest(screen, PackageManager.PERMISSION_DENIED).isEmpty());

        // with no external storage the user is told so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Storage permission is granted first, so the missing storage alone is what stops the
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(choose(screen, 0, R.string.audio_context_menu_notification_sound).isEmpty());
        assertEquals("Cannot set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowActionsPlayPauseRestartAndStopTheirTrack() throws Exception {
        open();
        // bundled tracks offer no download entries
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share", "Play"), entries(screen, 1));
        choose(screen, 1, R.string.audio_context_menu_play);
        assertTrue(player().isPlaying());
        assertEquals("Tone D4", text(screen, R.id.track_title));
        // Once row 1 plays, Play is replaced by Pause, Stop and Play from the start, while row 0
        // still has Play at index 5.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Pause", "Stop", "Play from the start"), entries(screen, 1));
        assertEquals("Play", entries(screen, 0).get(5));
        idleFor(5000);
        choose(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        // After 5000 ms of idling, pausing keeps at least that position; restart then seeks to 0
        // and the clock shows "0:00".
        assertTrue(player().getPosition() >= 5000);
        choose(screen, 1, R.string.audio_context_menu_restart);
        assertEquals(0, player().getPosition());
        assertEquals("0:00", text(screen, R.id.time_current));
        choose(screen, 1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertTrue(shown(screen, R.id.play));
        // a stopped row is offered for play again
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share", "Play"), entries(screen, 1));
        // Playing again after a stop starts row 1 and brings its title back.
        choose(screen, 1, R.string.audio_context_menu_play);
        assertTrue(player().isPlaying());
        assertEquals("Tone D4", text(screen, R.id.track_title));
    }

    @Test
    public void playbackGoesOnInTheBackgroundAndTheNotificationReopensTheScreen() throws Exception {
        open();
        // the ads stand-in has no ads to show
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        tap(screen, 0);
        // Destroying the activity leaves playback running in the service, whose foreground
        // notification carries the track title.
        controller.pause().stop().destroy();
        idleFor(5000);
        assertTrue(player().isPlaying());
        Notification notification = shadowOf(player()).getLastForegroundNotification();
        assertEquals("Tone C4", shadowOf(notification).getContentTitle().toString());
        // Sending the notification's content intent starts an activity with the fromNotification
        // extra. Opening it shows the same track at "0:05", the 5000 ms idled while no screen
        // existed.
        notification.contentIntent.send();
        Intent reopen = shadowOf(app()).getNextStartedActivity();
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        open(reopen);
        assertEquals("Tone C4", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.pause));

        // Up, the toolbar's navigation button, returns to the launcher
        up(screen);
        // Up starts the launcher and finishes this screen.
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackThatCannotBePlayedShowsThePlayersError() throws Exception {
        // Preparing tone_e4.wav throws, so tapping row 2 leaves the player stopped and puts the
        // error text in place of the track title, with the play button back.
        ShadowMediaPlayer.addException(asset(FOLDER, "tone_e4.wav"), new IOException("unreadable"));
        open();
        tap(screen, 2);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("Unable to play the track", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceWhenTheScreenConnects() throws Exception {
        // AutoPlayTrack 2 selects the third row, Tone E4; playback begins only once
        // runStartedServices handles the request sent when the screen connects.
        open(fromLauncher().putExtra("AutoPlayTrack", 2));
        runStartedServices();
        assertTrue(player().isPlaying());
        assertEquals("Tone E4", player().getCurrentItem().title);
        option(screen, R.id.stop);
        // a later reconnection does not start it again
        controller.pause().stop().restart().start().resume();
        runStartedServices();
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
    }
}
