package com.brivelio.musikdangdutoffline;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.brivelio.musikdangdutoffline.TestSupport.PKG;
import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static com.brivelio.musikdangdutoffline.TestSupport.idle;
import static com.brivelio.musikdangdutoffline.TestSupport.runStartedServices;
import static com.brivelio.musikdangdutoffline.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio539153Test {
    private static final String FOLDER = "Audio539153/playlist_980367_612866_539153/";
    private ActivityController<Audio539153> controller;
    private Audio539153 screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.bindServices();
        // bundled tracks are opened as descriptors into the APK; each is told apart by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Opens the screen from the launcher's row, as a user does. */
    private void open() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.screen_list)).performItemClick(1);
        show(shadowOf(launcher).getNextStartedActivity());
    }

    private void show(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio539153.class, intent).setup();
        screen = controller.get();
        runStartedServices();
    }

    private static DataSource source(String track) throws IOException {
        try (AssetFileDescriptor afd = app().getAssets().openFd(FOLDER + track)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private AudioService player() {
        return (AudioService) TestSupport.running.get(AudioService.class).get();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        runStartedServices();
    }

    private Menu optionsMenu() {
        screen.invalidateOptionsMenu();
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) throws Exception {
        optionsMenu().performIdentifierAction(id, 0);
        runStartedServices();
    }

    /** The row's context menu as its long press builds it. */
    private Menu contextMenuOf(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<String> contextMenu(int position) {
        Menu menu = contextMenuOf(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private List<Intent> chooseInContextMenu(int position, int title) throws Exception {
        Menu menu = contextMenuOf(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return runStartedServices();
            }
        }
        throw new AssertionError("no item " + screen.getString(title));
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private View trackInfo() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    private static String text(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) view.findViewById(id)).getText().toString() : null;
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() throws Exception {
        open();
        assertEquals("Dangdut Songs 2", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone F4", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Placeholder tone, 440 Hz", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        // a bundled list has nothing to refresh
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        open();
        tap(1);
        assertTrue(player().isPlaying());
        assertEquals("Tone G4", player().getCurrentItem().title);
        assertEquals("Tone G4", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(seekBar.getProgress() >= 4000 && seekBar.getProgress() <= player().getPosition());
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void controlsPlayPauseSkipSeekAndStop() throws Exception {
        open();
        tap(0);
        click(R.id.next);
        assertEquals("Tone G4", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone F4", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        idle();
        assertEquals(12, player().getPosition() / 1000);
        assertEquals("0:12", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // the clock blinks while paused
        assertFalse(shown(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.time_current));
        assertEquals(12, player().getPosition() / 1000);

        chooseOption(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreRemembered() throws Exception {
        open();
        SharedPreferences prefs = app().getSharedPreferences(PKG + "AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        chooseOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        chooseOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // after the app restarts, the screen starts with the stored modes, checked in the menus
        controller.pause().stop().destroy();
        setUp();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatIsPlayingAndAChosenTrack() throws Exception {
        open();
        chooseOption(R.id.share);
        assertEquals("Listening to Musik Dangdut Offline", sharedText());
        tap(2);
        chooseOption(R.id.share);
        assertEquals("Listening to Tone A4", sharedText());
        chooseInContextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone G4", sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        DataSource g4 = source("tone_g4.wav");
        ShadowMediaMetadataRetriever.addMetadata(g4, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma Irama");
        ShadowMediaMetadataRetriever.addMetadata(g4, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
        ShadowMediaMetadataRetriever.addMetadata(g4, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
        open();
        chooseInContextMenu(1, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Tone G4", text(info, R.id.title_text));
        assertEquals("Rhoma Irama", text(info, R.id.artist_text));
        assertEquals("Begadang", text(info, R.id.album_text));
        assertEquals("1978", text(info, R.id.year_text));
        assertEquals("Placeholder tone, 392 Hz", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackWithoutTagsShowsItsTitleAndDescriptionOnly() throws Exception {
        open();
        chooseInContextMenu(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Tone F4", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("Placeholder tone, 349 Hz", text(info, R.id.description_text));
    }

    /** The SetRingtoneService request among the services run, or null. */
    private static Intent soundRequest(List<Intent> ran) {
        for (Intent intent : ran) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void setWriteSettingsAllowed(boolean allowed) {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private ShadowActivity.IntentForResult askForWriteSettings(int position) throws Exception {
        chooseInContextMenu(position, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void notificationSoundGoesThroughWriteSettingsAndStoragePermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettingsAllowed(false);
        open();
        ShadowActivity.IntentForResult settings = askForWriteSettings(1);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app().getPackageName(), settings.intent.getDataString());

        setWriteSettingsAllowed(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = soundRequest(runStartedServices());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Tone G4", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        try (InputStream in = app().getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION))) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void soundRequestsKeepTheirTypeAndStopAtARefusedStep() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        // with both grants in place the alarm (request code 3) goes at once, as type 4
        Intent alarm = soundRequest(chooseInContextMenu(2, R.string.audio_context_menu_alarm_sound));
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // back from the settings page without the grant: no storage step follows
        setWriteSettingsAllowed(false);
        ShadowActivity.IntentForResult settings = askForWriteSettings(0);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(soundRequest(runStartedServices()));

        // storage permission denied
        setWriteSettingsAllowed(true);
        shadowOf(app()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        chooseInContextMenu(0, R.string.audio_context_menu_notification_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(soundRequest(runStartedServices()));

        // no external storage
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(soundRequest(chooseInContextMenu(0, R.string.audio_context_menu_notification_sound)));
        assertEquals("Cannot set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        // a device without telephony is not offered ringtones
        shadowOf(app().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(0).contains("Set as ringtone"));
        assertTrue(contextMenu(0).contains("Set as alarm sound"));
    }

    @Test
    public void rowActionsPlayPauseStopAndRestartTheRow() throws Exception {
        open();
        List<String> menu = contextMenu(0);
        assertTrue(menu.contains("Play"));
        assertFalse(menu.contains("Pause"));
        // bundled tracks are not downloadable
        assertFalse(menu.contains("Download"));
        chooseInContextMenu(0, R.string.audio_context_menu_play);
        assertTrue(player().isPlaying());
        assertEquals("Tone F4", player().getCurrentItem().title);

        menu = contextMenu(0);
        assertTrue(menu.contains("Pause"));
        assertTrue(menu.contains("Stop"));
        assertTrue(menu.contains("Play from the start"));
        assertFalse(menu.contains("Play"));
        assertTrue(contextMenu(1).contains("Play"));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        chooseInContextMenu(0, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        assertTrue(player().getPosition() >= 3000);
        chooseInContextMenu(0, R.string.audio_context_menu_restart);
        assertEquals(0, player().getPosition());
        chooseInContextMenu(0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
    }

    @Test
    public void playbackGoesOnInTheBackgroundAndItsNotificationReopensTheScreen() throws Exception {
        open();
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        tap(1);
        controller.pause().stop().destroy();
        assertTrue(player().isPlaying());

        Notification notification = shadowOf(player()).getLastForegroundNotification();
        PendingIntent reopen = notification.contentIntent;
        reopen.send();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Audio539153.class.getName(), intent.getComponent().getClassName());
        show(intent);
        assertEquals("Tone G4", text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        // Up returns to the launcher
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void whileAnotherListPlaysTheScreenShowsNoTrackUntilARowIsTapped() throws Exception {
        Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(new String[] {"tone_f4.wav", "tone_g4.wav"},
                new String[] {"Other 1", "Other 2"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        other.folder = FOLDER.substring(0, FOLDER.length() - 1);
        player().setPlaylist(other);
        app().startService(new Intent(PKG + "audio.action.PLAY", null, app(), AudioService.class));
        runStartedServices();
        open();
        assertTrue(player().isPlaying());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        // skipping here moves only this screen's rows, and the other list's progress does not show
        click(R.id.next);
        assertEquals("Other 1", player().getCurrentItem().title);
        player().seekTo(20000);
        idle();
        assertEquals("0:00", text(R.id.time_current));

        tap(2);
        assertEquals("Tone A4", text(R.id.track_title));
        assertEquals(Audio539153.class.getName(), player().getPlaylist().id);
    }

    @Test
    public void trackThatCannotPlayShowsTheErrorAsTitle() throws Exception {
        ShadowMediaPlayer.addException(source("tone_g4.wav"), new IOException("unreadable"));
        open();
        tap(1);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("Unable to play the track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
