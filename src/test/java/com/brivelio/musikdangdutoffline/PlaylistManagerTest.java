/*
 * Robolectric tests of four playlist manager services, Audio539106, Audio539135, Audio539153 and
 * Audio539161, driven through their SAVE, LOAD, EXPAND and CANCEL actions. Manager wraps each
 * class's action prefix, static list accessors, status reader and track array ids, so the same
 * scenarios run against all four. The static lists survive between tests, so setUp clears them.
 * Results are checked three ways: by the broadcasts with their status, by the status read back
 * afterwards, and by the files in the app's private storage.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static com.brivelio.musikdangdutoffline.TestSupport.PKG;
import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra names share one prefix for every manager, while actions and broadcasts carry the
     * screen name.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    /** A playlist manager with its screen's string arrays and its static accessors. */
    private static final class Manager {
        final String screen;
        final Class<?> cls;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;
        final int[] arrays;

        Manager(Class<?> cls, Consumer<Playlist> set, Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status, int... arrays) {
            this.screen = cls.getSimpleName().substring(0, 11);
            this.cls = cls;
            this.set = set;
            this.get = get;
            this.status = status;
            this.arrays = arrays;
        }

        Intent intent(String action, String file) {
            // FILENAME is put even when null, as for CANCEL.
            return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app(), cls).putExtra(EXTRA + "FILENAME", file);
        }

        Intent load(String file, long maxAge) {
            return intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        Intent expand(String file) {
            // SAVE_AFTER_EXPANDING makes an expansion write the file as well, which is why
            // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
            return intent("EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        /** Each broadcast as its action, then the status it carries. */
        Supplier<List<String>> record() {
            // The recorder starts listening when record is called, and the supplier reads it
            // later, so only broadcasts after that call are returned.
            String b = PKG + screen + ".PlaylistManager.broadcast.";
            TestSupport.Recorder r = TestSupport.Recorder.of(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED",
                    b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
            return () -> {
                List<String> events = new ArrayList<>();
                for (Intent i : r.intents) {
                    String status = i.getStringExtra(EXTRA + "STATUS");
                    events.add(i.getAction().substring(b.length()) + (status != null ? " " + status : ""));
                }
                return events;
            };
        }

        /** The list the screen hands over before it asks for an expansion. */
        Playlist base() {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app());
            // screen.substring(5) drops the leading "Audio", so for Audio539106 the key becomes
            // "Audio539106/playlist_980367_612866_539106".
            expander.key = screen + "/playlist_980367_612866_" + screen.substring(5);
            expander.playlistId = PKG + screen;
            return expander.build();
        }
    }

    private static final Manager M106 = new Manager(Audio539106_PlaylistManager.class,
            Audio539106_PlaylistManager::setLoadedPlaylist, Audio539106_PlaylistManager::getLoadedPlaylist,
            Audio539106_PlaylistManager::getStatus, R.array.Audio539106_track_files, R.array.Audio539106_track_titles,
            R.array.Audio539106_track_descriptions, R.array.Audio539106_track_types);
    // Audio539135 has no arrays of its own.
    private static final Manager M135 = new Manager(Audio539135_PlaylistManager.class,
            Audio539135_PlaylistManager::setCurrentPlaylist, Audio539135_PlaylistManager::getCurrentPlaylist,
            Audio539135_PlaylistManager::readStatus, M106.arrays);
    private static final Manager M153 = new Manager(Audio539153_PlaylistManager.class,
            Audio539153_PlaylistManager::setLoadedPlaylist, Audio539153_PlaylistManager::getLoadedPlaylist,
            Audio539153_PlaylistManager::readStatus, R.array.Audio539153_track_files, R.array.Audio539153_track_titles,
            R.array.Audio539153_track_descriptions, R.array.Audio539153_track_types);
    private static final Manager M161 = new Manager(Audio539161_PlaylistManager.class,
            Audio539161_PlaylistManager::setCurrentPlaylist, Audio539161_PlaylistManager::getCurrentPlaylist,
            Audio539161_PlaylistManager::getStatus, R.array.Audio539161_track_files, R.array.Audio539161_track_titles,
            R.array.Audio539161_track_descriptions, R.array.Audio539161_track_types);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.host();
        // The lists are held statically, so one left by an earlier test would change what SAVE and
        // EXPAND find.
        for (Manager m : asList(M106, M135, M153, M161)) {
            m.set.accept(null);
        }
    }

    private static void run(Intent... intents) throws Exception {
        // All intents are queued first and then run in the order given.
        for (Intent intent : intents) {
            app().startService(intent);
        }
        TestSupport.runStartedServices();
    }

    /** Saves the list through SAVE, then rewrites the time it was saved at. */
    private static void saveAt(Manager m, String file, long timestamp) throws Exception {
        m.set.accept(m.base());
        run(m.intent("SAVE", file));
        // The saved JSON is parsed so that only its timestamp field is changed; mode 0 overwrites
        // the file.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app().getFileStreamPath(file).toPath()), StandardCharsets.UTF_8));
        try (OutputStream out = app().openFileOutput(file, 0)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** EXPAND with saving, LOAD of that file, SAVE of the loaded list, and two loads that find nothing usable. */
    private static Playlist expandSaveAndLoad(Manager m, String... titles) throws Exception {
        // Statuses are checked after every step, because each step overwrites the manager's stored
        // status.
        Supplier<List<String>> events = m.record();
        Playlist base = m.base();
        m.set.accept(base);
        // the player holds the list as it was before
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(base);
        run(m.expand("list.json"));
        Playlist expanded = m.get.get();
        // Same instance: the expansion hands its new list to the running player, replacing the
        // base list it held.
        assertSame(expanded, player.get().getPlaylist());
        player.destroy();
        List<String> expandedTitles = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            expandedTitles.add(expanded.getItem(i).title);
        }
        assertEquals(asList(titles), expandedTitles);
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app()));

        m.set.accept(null);
        run(m.load("list.json", 60000));
        Playlist loaded = m.get.get();
        assertTrue(loaded.isSameContent(expanded));
        // Loading keeps the id and folder of the list that was saved, not just its tracks.
        assertEquals(base.id, loaded.id);
        assertEquals(base.folder, loaded.folder);
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app()));

        run(m.intent("SAVE", "copy.json"));
        // The pause makes the copy at least 5 ms old, past the 1 ms limit of the next load, so
        // that load gives STALE.
        Thread.sleep(5);
        // a copy older than its 1 ms limit, then a file that was never saved
        run(m.load("copy.json", 1), m.load("none.json", 60000));
        assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app()));
        // Neither failed load replaces the list already in memory.
        assertSame(loaded, m.get.get());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), events.get());
        return loaded;
    }

    @Test
    public void manager539106ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(M106, "Tone C4", "Tone D4", "Tone E4");
    }

    @Test
    public void manager539135ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(M135, "Tone C4", "Tone D4", "Tone E4");
    }

    @Test
    public void manager539153ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(M153, "Tone F4", "Tone G4", "Tone A4");
    }

    @Test
    public void manager539161ExpandsItsRemotePlaylistFromTheMusicHost() throws Exception {
        // Items 0 and 1 come from the arrays and the rest from the remote playlist on the music
        // host.
        Playlist loaded = expandSaveAndLoad(M161, "Tone B4", "Tone C5", "Remote track", "Live stream",
                "Remote Song 2", "Remote Song 3", "Remote Song 4");
        assertEquals(AudioItem.Source.STREAM, loaded.getItem(3).source);
        for (int i = 4; i < 7; i++) {
            assertEquals(AudioItem.Source.FILE, loaded.getItem(i).source);
            // i - 2 maps items 4, 5 and 6 to remote2.wav, remote3.wav and remote4.wav.
            assertEquals(TestSupport.host().url("/audio/remote" + (i - 2) + ".wav"), loaded.getUri(i));
        }
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionStillToRun() throws Exception {
        for (Manager m : asList(M106, M135, M153, M161)) {
            Supplier<List<String>> events = m.record();
            saveAt(m, "list.json", System.currentTimeMillis());
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> c = Robolectric.buildService((Class<? extends Service>) m.cls, m.intent("CANCEL", null))
                    .create().startCommand(0, 1);
            // the worker reaches the LOAD and EXPAND queued before the CANCEL only after it
            Method handle = m.cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(c.get(), m.load("list.json", 0));
            handle.invoke(c.get(), m.expand("list.json"));
            c.destroy();
            TestSupport.idle();
            // PLAYLIST_SAVED comes from saveAt, then each cancelled step sends ERROR with its own
            // status, and the stored status is that of the last one.
            assertEquals(asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events.get());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app()));
        }
    }

    @Test
    public void maxAgeZeroTakesAnyAgeAndAFutureTimeIsStale() throws Exception {
        // A file saved two days back loads through createLoadIntent, but one stamped a day ahead
        // is STALE under a one-day limit, even though it is newer.
        Supplier<List<String>> events = M161.record();
        saveAt(M161, "old.json", System.currentTimeMillis() - 2 * DAY);
        saveAt(M161, "future.json", System.currentTimeMillis() + DAY);
        run(Audio539161_PlaylistManager.createLoadIntent(app(), "old.json"), M161.load("future.json", DAY));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"), events.get());
    }

    @Test
    public void failuresAreStoredAndBroadcastWithTheirStatus() throws Exception {
        Supplier<List<String>> saves = M161.record();
        Supplier<List<String>> expands = M135.record();
        Supplier<List<String>> loads = M106.record();
        try (OutputStream out = app().openFileOutput("bad.json", 0)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        // SAVE and EXPAND with no list in memory, LOAD of a file that holds no playlist
        run(M161.intent("SAVE", "list.json"), M135.expand("list.json"), M106.load("bad.json", 0));
        // A failed SAVE or EXPAND broadcasts ERROR, while a failed LOAD broadcasts
        // PLAYLIST_NOT_LOADED, each with its own status.
        assertEquals(asList("ERROR ERROR_SAVING"), saves.get());
        assertEquals(asList("ERROR ERROR_EXPANDING"), expands.get());
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), loads.get());
        assertEquals(PlaylistStatus.ERROR_SAVING, M161.status.apply(app()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, M135.status.apply(app()));
        assertEquals(PlaylistStatus.ERROR_LOADING, M106.status.apply(app()));
        // Both steps that would write list.json failed, so no file was created.
        assertFalse(app().getFileStreamPath("list.json").exists());
    }

    @Test
    public void aRemotePlaylistThatCannotBeFetchedFailsTheExpansion() throws Exception {
        // A remote playlist entry that cannot be fetched makes build return null, even though the
        // asset entry before it is fine.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.expand(new String[] {"tone_c4.wav", TestSupport.host().url("/missing.m3u")}, new String[0], new String[0],
                new String[] {"asset", "playlist"});
        assertNull(expander.build());
    }
}
