/*
 * Robolectric tests for AudioCacheService, driven either by direct calls or by started-service
 * intents whose action and extras are prefixed with PKG. send() builds such an intent and runs it
 * at once, and results are read from cache items, files on disk, the saved cache index and
 * broadcasts caught by TestSupport.Recorder. newService() replaces the instance in
 * TestSupport.running so a test can act as Android recreating the service, and reloaded() also
 * drops the registered in-memory cache map so the index comes from disk. A Recorder must exist
 * before the request whose broadcast it should catch.
 */
package com.brivelio.musikdangdutoffline;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import static com.brivelio.musikdangdutoffline.TestSupport.PKG;
import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static com.brivelio.musikdangdutoffline.TestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Host URLs of two remote files, built after the host is reset.
     */
    private String song1;
    private String song2;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        song1 = TestSupport.host().url("/audio/remote1.wav");
        song2 = TestSupport.host().url("/audio/remote2.wav");
    }

    /** A fresh service instance, as Android creates it for the first start or bind. */
    private AudioCacheService newService() {
        // Any earlier instance is destroyed first, so only one service is live and registered.
        if (TestSupport.running.containsKey(AudioCacheService.class)) {
            TestSupport.running.get(AudioCacheService.class).destroy();
        }
        TestSupport.running.put(AudioCacheService.class, Robolectric.buildService(AudioCacheService.class).create());
        return (AudioCacheService) TestSupport.running.get(AudioCacheService.class).get();
    }

    /**
     * For example send("DOWNLOAD", "FROM_URI", song1) gives action PKG +
     * "AudioCache.action.DOWNLOAD" with the URL in extra PKG + "extra.FROM_URI"; the request is
     * then run before send returns.
     */
    private void send(String action, String extra, String value) throws Exception {
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app(), AudioCacheService.class);
        intent.putExtra(PKG + "extra." + extra, value);
        app().startService(intent);
        runStartedServices();
    }

    /** Forgets the in-memory copy of a cache file, so the next use reads it from disk. */
    private AudioCacheService reloaded(String cacheFile) throws Exception {
        // Registering null for the file drops its in-memory map; the switch and the run of started
        // services that follow load the index before the service is returned.
        AudioCacheService.registerCacheMap(cacheFile, null);
        AudioCacheService service = newService();
        service.switchCurrentFile(cacheFile);
        runStartedServices();
        return service;
    }

    @Test
    public void downloadLeavesTheFileInTheCacheFolder() throws Exception {
        AudioCacheService service = newService();
        // The recorder is made before the request so it catches the DOWNLOADED broadcast.
        TestSupport.Recorder r = TestSupport.Recorder.of(PKG + "AudioCache.broadcast.DOWNLOADED");
        send("DOWNLOAD", "FROM_URI", song1);
        CacheItem item = service.getCacheItem(song1);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        File file = new File(service.getFilePath(song1));
        assertTrue(file.length() > 0);
        // Canonical paths are compared so relative parts or links cannot make one folder look like
        // two.
        assertEquals(new File(service.cacheMap.getCacheDirectory()).getCanonicalPath(), file.getParentFile().getCanonicalPath());
        assertEquals(file.getPath(), r.last("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH"));

        // a copy already there ends the request at once, and its notification with it
        TestSupport.Recorder again = TestSupport.Recorder.of(PKG + "AudioCache.broadcast.ALREADY_IN_CACHE");
        send("DOWNLOAD", "FROM_URI", song1);
        // A second request for a cached URL sends exactly one ALREADY_IN_CACHE broadcast.
        assertEquals(1, again.intents.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancellingTheRunningDownloadEndsTheOneWaitingBehindIt() throws Exception {
        AudioCacheService service = newService();
        String longSong = TestSupport.host().url("/audio/long.wav");
        // Two downloads are queued; each started a downloader intent, delivered one by one below
        // with start ids 1 and 2.
        service.queueDownload(longSong);
        service.queueDownload(song2);
        // one downloader takes both requests and works through them in turn, as on Android
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        downloader.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        // The downloader works off the main thread, so the test waits until the long file is
        // actually downloading before cancelling.
        TestSupport.waitFor(() -> service.getCacheItem(longSong).state == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(longSong);
        // The cancel request reaches the downloader as start id 3; stopping itself shows no work
        // was left.
        downloader.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        TestSupport.idle();

        assertTrue(shadowOf(service).isForegroundStopped());
        // The second request never ran but is marked CANCELLED.
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(song2).state);
        // the dropped request is no longer pending, so the row downloads again
        service.queueDownload(song2);
        runStartedServices();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(song2).state);
    }

    @Test
    public void cacheIndexIsSavedAndLoadedBack() throws Exception {
        AudioCacheService service = newService();
        service.switchCurrentFile("songs.cache");
        send("DOWNLOAD", "FROM_URI", song1);
        // the last download to finish saves the current cache file
        assertTrue(app().getFileStreamPath("songs.cache").exists());

        // A service reloaded from disk still sees the item as downloaded and queued.
        AudioCacheService later = reloaded("songs.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, later.getCacheItem(song1).state);
        assertTrue(later.isQueued(song1));
        // A further LOAD_CACHE request leaves the loaded item unchanged.
        send("LOAD_CACHE", "FILENAME", "");
        assertEquals(CacheItem.Status.DOWNLOADED, later.getCacheItem(song1).state);
    }

    @Test
    public void requestLoadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheService service = newService();
        // One instance records song2 in old.cache; a fresh instance records song1 in new.cache.
        service.switchCurrentFile("old.cache");
        send("DOWNLOAD", "FROM_URI", song2);
        AudioCacheService current = newService();
        current.switchCurrentFile("new.cache");
        send("DOWNLOAD", "FROM_URI", song1);

        current.requestLoad("old.cache");
        runStartedServices();
        // The merge and deletion end asynchronously, so the test waits for old.cache to vanish
        // before checking both items.
        TestSupport.waitFor(() -> !app().getFileStreamPath("old.cache").exists());
        assertEquals(CacheItem.Status.DOWNLOADED, current.getCacheItem(song1).state);
        assertEquals(CacheItem.Status.DOWNLOADED, current.getCacheItem(song2).state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService service = newService();
        service.switchCurrentFile("first.cache");
        service.queueDownload(song1);
        // the user moves on to another list before the download runs
        service.switchCurrentFile("second.cache");
        runStartedServices();
        assertFalse(service.hasItem(song1));

        // Reloading first.cache shows the download recorded there, with its file present.
        AudioCacheService later = reloaded("first.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, later.getCacheItem(song1).state);
        assertTrue(new File(later.getFilePath(song1)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheItem() throws Exception {
        AudioCacheService service = newService();
        send("DOWNLOAD", "FROM_URI", song1);
        File file = new File(service.getFilePath(song1));
        TestSupport.Recorder r = TestSupport.Recorder.of(PKG + "AudioCache.broadcast.DELETED");
        // deleting the copy needs no network
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send("DELETE", "FROM_URI", song1);
        // Deletion ends asynchronously; the DELETED broadcast marks its end.
        TestSupport.waitFor(() -> !r.intents.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isQueued(song1));
        // The item returns to READY and is no longer queued.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(song1).state);
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsGoneStillMarksTheItem() throws Exception {
        AudioCacheService service = newService();
        send("DOWNLOAD", "FROM_URI", song1);
        File file = new File(service.getFilePath(song1));
        // The map is kept, since it must still be read after the service is destroyed.
        AudioCacheMap map = service.cacheMap;
        TestSupport.Recorder r = TestSupport.Recorder.of(PKG + "AudioCache.broadcast.DELETED");
        // deleteCachedFile returns true when the deletion is started; the service is destroyed
        // before it ends.
        assertTrue(service.deleteCachedFile(song1));
        TestSupport.running.remove(AudioCacheService.class).destroy();
        TestSupport.waitFor(() -> !r.intents.isEmpty());
        assertFalse(file.exists());
        assertFalse(map.isCached(song1));
    }

    @Test
    public void downloadWithAutoplaySendsTheAutoplayIntent() throws Exception {
        newService();
        Intent play = new Intent("test.PLAY_DOWNLOADED");
        Intent intent = new Intent(PKG + "AudioCache.action.DOWNLOAD", null, app(), AudioCacheService.class);
        intent.putExtra(PKG + "extra.FROM_URI", song1);
        intent.putExtra(PKG + "extra.AUTOPLAY", true);
        // The broadcast to send on completion is passed as a PendingIntent in the AUTOPLAY_INTENT
        // extra.
        intent.putExtra(PKG + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app(), 0, play, 0));
        app().startService(intent);
        runStartedServices();
        Intent sent = null;
        // Scans every broadcast sent and keeps the last one with the test action; none found fails
        // the check.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("test.PLAY_DOWNLOADED".equals(i.getAction())) {
                sent = i;
            }
        }
        assertNotNull(sent);
    }
}
