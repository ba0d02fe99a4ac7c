/*
 * Robolectric tests that drive AudioService through started intents and check its state, playback
 * position, foreground notification, the shadow media players it creates and the broadcasts it
 * sends. setUp creates the service, makes every media source a one-second track that prepares at
 * once, and hands over a three-track list before any intent is sent. Each test sends actions with
 * send, moves virtual time with elapse so playback advances or tracks finish, and compares the
 * recorded broadcasts through events. tearDown destroys the controller, so every test starts with
 * a new service.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.brivelio.musikdangdutoffline.AudioService.PlayerState.Paused;
import static com.brivelio.musikdangdutoffline.AudioService.PlayerState.Playing;
import static com.brivelio.musikdangdutoffline.AudioService.PlayerState.Stopped;
import static com.brivelio.musikdangdutoffline.TestSupport.PKG;
import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = PKG + "broadcast.";
    private static final String EXTRA = PKG + "extra.";
    /**
     * Filled by the create listener in creation order, so its size counts the players the service
     * made and its last entry is the current one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private TestSupport.Recorder recorder;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // every track lasts a second and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before create, so a player made while the service starts is counted too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildService(AudioService.class).create();
        // Putting the controller into TestSupport.running under AudioService's class makes started
        // AudioService intents reach this instance instead of a new one.
        TestSupport.running.put(AudioService.class, controller);
        service = controller.get();
        // Robolectric lists the cache service bind from onCreate as a start
        shadowOf(app()).clearStartedServices();
        // a screen binds to the service and hands over its list before it sends intents
        list = list("tone_c4.wav", "tone_d4.wav", "tone_e4.wav");
        service.setPlaylist(list);
        // Created after setPlaylist, so events holds only what the test's own intents cause, for
        // the four listed actions.
        recorder = TestSupport.Recorder.of(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Tracks titled "Track 0", "Track 1"…, assets of the Audio539106 folder unless a URL. */
    private static Playlist list(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = files[i].startsWith("http") ? "file" : "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + "Audio539106", "Songs");
        expander.key = "Audio539106/playlist_980367_612866_539106";
        return expander.expand(files, titles, new String[0], types).build();
    }

    private static void send(String action, int index) throws Exception {
        // A TRACK_INDEX of -1 is what send(action) passes when no track is chosen.
        app().startService(new Intent(PKG + "audio.action." + action, null, app(), AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        // Runs the queued start at once, so the service has acted on the intent when send returns.
        TestSupport.runStartedServices();
    }

    private static void send(String action) throws Exception {
        send(action, -1);
    }

    private static void elapse(long ms) {
        // Idling the main looper moves the shadow players' clock, so 300 ms here becomes a
        // position of 300, and 1000 ms ends a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Each broadcast as its action, then the state or text it carries. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent i : recorder.intents) {
            // STATE wins over NOW_PLAYING_TEXT, and TRACK_CHANGED carries neither, so it is listed
            // bare, while a state change reads as, for example, "STATE_CHANGED Paused".
            String value = i.hasExtra(EXTRA + "STATE") ? i.getStringExtra(EXTRA + "STATE") : i.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            events.add(i.getAction().substring(BROADCAST.length()) + (value != null ? " " + value : ""));
        }
        return events;
    }

    /**
     * Only the newest player is checked, so a track counts as playing only if the service started
     * a player for it last.
     */
    private void assertPlaying(int index) {
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertSame(service.getPlaylist().getItem(index), service.getCurrentItem());
        assertEquals(Playing, service.getState());
        assertTrue(players.get(players.size() - 1).isReallyPlaying());
    }

    @Test
    public void playsFromAnIndexAndResumesWhereItPaused() throws Exception {
        send("PLAY", 1);
        assertPlaying(1);
        // The notification title comes from the item's title, "Track 1" from list().
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1000, service.getDuration());
        elapse(300);
        assertEquals(300, service.getPosition());

        send("PAUSE");
        elapse(300);
        assertEquals(Paused, service.getState());
        assertEquals(300, service.getPosition());
        // out of the foreground, but the notification stays
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());

        send("PLAY", 1);
        elapse(100);
        assertPlaying(1);
        assertEquals(400, service.getPosition());
        assertEquals(1, players.size());
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 1", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "STATE_CHANGED Paused", "STATE_CHANGED Playing"), events());
    }

    @Test
    public void stopReleasesTheStreamAndRemovesTheNotification() throws Exception {
        String url = TestSupport.host().url("/audio/remote1.wav");
        service.setPlaylist(list(url));
        send("PLAY", 0);
        assertPlaying(0);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());

        send("STOP");
        assertEquals(Stopped, service.getState());
        assertEquals(-1, service.getPosition());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("STATE_CHANGED Stopped", events().get(events().size() - 1));
    }

    @Test
    public void nextWrapsAtTheEndButPreviousOnlyWhenAllTracksRepeat() throws Exception {
        send("PLAY", 1);
        send("NEXT");
        assertPlaying(2);
        send("NEXT");
        assertPlaying(0);
        send("PREV");
        assertPlaying(0);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PREV");
        assertPlaying(2);
        // one player per track started, each released when the next one starts
        assertEquals(4, players.size());
        for (ShadowMediaPlayer old : players.subList(0, 3)) {
            assertEquals(ShadowMediaPlayer.State.END, old.getState());
        }
    }

    @Test
    public void aFinishedTrackIsFollowedByTheRepeatMode() throws Exception {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        elapse(1000);
        assertPlaying(1);
        assertEquals(2, players.size());
        // repeat one holds only the automatic advance
        send("NEXT");
        assertPlaying(2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        elapse(1000);
        assertPlaying(0);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        elapse(1000);
        assertPlaying(1);
        elapse(2000);
        assertEquals(Stopped, service.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndPreviousRetracesTheOrder() throws Exception {
        String[] files = new String[20];
        Arrays.fill(files, "tone_c4.wav");
        Playlist shuffled = list(files);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        service.setPlaylist(shuffled);
        List<Integer> order = new ArrayList<>();
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            send("NEXT");
            order.add(shuffled.getCurrentIndex());
            sequential.add(i);
        }
        assertEquals(20, new HashSet<>(order).size());
        assertNotEquals(sequential, order);
        // After twenty NEXTs the current track is order[19], so each PREV must step back through
        // order[18] down to order[0].
        for (int i = 18; i >= 0; i--) {
            send("PREV");
            assertPlaying(order.get(i));
        }
    }

    @Test
    public void aPlayForAListItDoesNotHoldWaitsForItsManagerToLoadIt() throws Exception {
        Audio539106_PlaylistManager.setLoadedPlaylist(list);
        app().startService(new Intent(PKG + "Audio539106.PlaylistManager.action.SAVE", null, app(), Audio539106_PlaylistManager.class)
                .putExtra(PKG + "PlaylistManager.extra.FILENAME", "Audio539106_playlist.json"));
        TestSupport.runStartedServices();
        service.setPlaylist(null);

        Intent load = Audio539106_PlaylistManager.createLoadIntent(app(), "Audio539106_playlist.json");
        app().startService(new Intent(PKG + "audio.action.PLAY", null, app(), AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", list.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio539106_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app(), 1, load, 0)));
        TestSupport.runStartedServices();
        // Content is compared, not identity, because the list is read back from the file.
        assertTrue(service.getPlaylist().isSameContent(list));
        assertPlaying(2);
        assertFalse(service.isActive());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() throws Exception {
        service.setPlaylist(list("missing.wav"));
        send("PLAY", 0);
        assertEquals(Stopped, service.getState());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals(app().getString(R.string.unable_to_play_track), recorder.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
