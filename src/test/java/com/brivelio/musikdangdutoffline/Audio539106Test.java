package com.brivelio.musikdangdutoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static com.brivelio.musikdangdutoffline.TestSupport.idle;
import static com.brivelio.musikdangdutoffline.TestSupport.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen Audio539106 (bundled tracks only), driven from the launcher as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539106Test {
    private static final String FOLDER = "Audio539106/playlist_980367_612866_539106/";
    private ActivityController<Audio539106> controller;
    private Audio539106 screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.bindServices();
        // A bundled file reaches the player and the tag reader as a descriptor; its offset in the
        // package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor afd = app().getAssets().openFd(FOLDER + name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /** Starts the manifest's launcher and taps this screen's row in it. */
    private Intent fromLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(LauncherActivity.class.getName(), info.activityInfo.name);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, main.setClassName(app(), info.activityInfo.name)).setup().get();
        ListView list = launcher.findViewById(R.id.screen_list);
        assertEquals("Dangdut Songs 1", list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // the start is recorded twice, once with the activities started for a result
        shadowOf(launcher).getNextStartedActivityForResult();
        return shadowOf(launcher).getNextStartedActivity();
    }

    private Audio539106 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio539106.class, intent).setup();
        idle();
        screen = controller.get();
        return screen;
    }

    private Audio539106 open() {
        return open(fromLauncher());
    }

    private AudioService service() {
        return (AudioService) TestSupport.running.get(AudioService.class).get();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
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

    private static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The row's long-press menu, built by the row's own listener as Android builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<String> entries(int position) {
        List<String> titles = new ArrayList<>();
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses a row's context entry; returns the services that ran because of it. */
    private List<Intent> choose(int position, int title) throws Exception {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                assertTrue(screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item));
                return runStartedServices();
            }
        }
        throw new AssertionError("no entry " + screen.getString(title) + " in " + entries(position));
    }

    /** The options menu the toolbar holds; an item is chosen as the overflow chooses it. */
    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) throws Exception {
        assertNotNull(options().findItem(id));
        options().performIdentifierAction(id, 0);
        runStartedServices();
    }

    /** The system's "modify system settings" switch for this app. */
    private static void allowWriteSettings(boolean allowed) {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The content of the default sound of a RingtoneManager type. */
    private static byte[] sound(int type) throws IOException {
        return bytes(app().getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app(), type)));
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        View view = dialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() {
        Intent intent = fromLauncher();
        assertEquals(Audio539106.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals("Dangdut Songs 1", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone E4", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Placeholder tone, 330 Hz", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() throws Exception {
        open();
        tap(1);
        assertTrue(service().isPlaying());
        assertEquals("Tone D4", service().getCurrentItem().title);
        assertEquals("Tone D4", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(R.drawable.ic_play_arrow_black_24dp,
                shadowOf(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        idleFor(3500);
        assertEquals("0:03", text(R.id.time_current));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(30000, bar.getMax());
        assertEquals(3, bar.getProgress() / 1000);
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() throws Exception {
        open();
        tap(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        // the clock blinks while paused
        boolean visible = shown(R.id.time_current);
        idleFor(500);
        assertEquals(!visible, shown(R.id.time_current));
        idleFor(500);
        assertEquals(visible, shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.time_current));
        click(R.id.next);
        assertEquals("Tone D4", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C4", text(R.id.track_title));

        // a touch in the middle of the seek bar
        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        float middle = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, middle, bar.getHeight() / 2f, 0));
        idle();
        assertTrue(bar.getProgress() > 10000 && bar.getProgress() < 20000);
        assertTrue(Math.abs(bar.getProgress() - service().getPosition()) < 100);
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));

        option(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        open();
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // repeating the current song, the finished track starts again
        idleFor(31000);
        assertTrue(service().isPlaying());
        assertEquals("Tone C4", service().getCurrentItem().title);

        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        controller.pause().stop().destroy();
        open();
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysAndAChosenTrack() throws Exception {
        open();
        option(R.id.share);
        assertEquals("Listening to Musik Dangdut Offline", sharedText());
        tap(0);
        option(R.id.share);
        assertEquals("Listening to Tone C4", sharedText());
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E4", sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_c4.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_c4.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_c4.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        TestSupport.waitFor(() -> screen.showingTrackInfo);
        idle();
        assertEquals("Tone C4", dialogText(R.id.title_text));
        assertEquals("Test Artist", dialogText(R.id.artist_text));
        assertEquals("Test Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("Placeholder tone, 262 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_track_info);
        TestSupport.waitFor(() -> screen.showingTrackInfo);
        idle();
        assertTrue(dialog().isShowing());
        assertEquals("Tone D4", dialogText(R.id.title_text));
        assertEquals("Placeholder tone, 294 Hz", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals(View.GONE, dialog().findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void ringtoneIsSetThroughTheSettingsAndStoragePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        open();
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // the user allows changing settings there and comes back
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        runStartedServices();
        assertArrayEquals(bytes(app().getAssets().open(FOLDER + "tone_c4.wav")), sound(RingtoneManager.TYPE_RINGTONE));

        // with both permissions held, an alarm is set at once
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertArrayEquals(bytes(app().getAssets().open(FOLDER + "tone_d4.wav")), sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundIsNotSetWhenAStepIsRefusedOrStorageIsMissing() throws Exception {
        allowWriteSettings(false);
        open();
        choose(0, R.string.audio_context_menu_notification_sound);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        allowWriteSettings(true);
        choose(0, R.string.audio_context_menu_notification_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(runStartedServices().isEmpty());

        // with no external storage the user is told so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound).isEmpty());
        assertEquals("Cannot set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowActionsPlayPauseRestartAndStopTheirTrack() throws Exception {
        open();
        // bundled tracks offer no download entries
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share", "Play"), entries(1));
        choose(1, R.string.audio_context_menu_play);
        assertTrue(service().isPlaying());
        assertEquals("Tone D4", text(R.id.track_title));
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Pause", "Stop", "Play from the start"), entries(1));
        assertEquals("Play", entries(0).get(5));
        idleFor(5000);
        choose(1, R.string.audio_context_menu_pause);
        assertTrue(service().isPaused());
        assertTrue(service().getPosition() >= 5000);
        choose(1, R.string.audio_context_menu_restart);
        assertEquals(0, service().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        choose(1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playbackGoesOnInTheBackgroundAndTheNotificationReopensTheScreen() throws Exception {
        open();
        // the ads stand-in has no ads to show
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        tap(0);
        controller.pause().stop().destroy();
        idleFor(5000);
        assertTrue(service().isPlaying());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Tone C4", shadowOf(notification).getContentTitle().toString());
        notification.contentIntent.send();
        Intent reopen = shadowOf(app()).getNextStartedActivity();
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        open(reopen);
        assertEquals("Tone C4", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(shown(R.id.pause));

        // Up, the toolbar's navigation button, returns to the launcher
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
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
    public void trackThatCannotBePlayedShowsThePlayersError() throws Exception {
        ShadowMediaPlayer.addException(asset("tone_e4.wav"), new IOException("unreadable"));
        open();
        tap(2);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals("Unable to play the track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceWhenTheScreenConnects() throws Exception {
        open(fromLauncher().putExtra("AutoPlayTrack", 2));
        runStartedServices();
        assertTrue(service().isPlaying());
        assertEquals("Tone E4", service().getCurrentItem().title);
        option(R.id.stop);
        // a later reconnection does not start it again
        controller.pause().stop().restart().start().resume();
        runStartedServices();
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }
}
