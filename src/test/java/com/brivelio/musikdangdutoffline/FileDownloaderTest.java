/*
 * Robolectric tests of FileDownloader as a started service, fetching URLs from TestSupport.host
 * into a temporary folder and checking the broadcasts it sends and the files it leaves. request
 * builds each download intent, and the recorder collects the five broadcast actions that the tests
 * compare by short name. Downloads run through TestSupport.runStartedServices, except the cancel
 * test, which drives the worker on its own thread so a cancel can arrive mid-transfer.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import static com.brivelio.musikdangdutoffline.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.host();
        recorder = TestSupport.Recorder.of(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
    }

    /**
     * With a null target no EXTRA_TO_PATH is put, which is the missing-target case of the error
     * test.
     */
    private Intent request(String path, File to) throws Exception {
        Intent intent = new Intent(app(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.host().url(path));
        if (to != null) {
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        }
        return intent;
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        File file = new File(folder.getRoot(), "song.wav");
        app().startService(request("/audio/remote1.wav", file));
        app().startService(request("/audio/remote2.wav", folder.getRoot()));
        TestSupport.runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                recorder.actions());
        // Bytes are compared with the host's stub file, so the whole body must be written.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/musichost/files/remote1.wav")), Files.readAllBytes(file.toPath()));
        // a folder target takes its file name from the URL
        File named = new File(folder.getRoot(), "remote2.wav");
        assertEquals(named.getPath(), recorder.last("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/musichost/files/remote2.wav")), Files.readAllBytes(named.toPath()));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        File file = new File(folder.getRoot(), "long.wav");
        Intent download = request("/audio/long.wav", file);
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download).create();
        Thread worker = new Thread(() -> controller.get().onHandleIntent(download));
        worker.start();
        // Waiting for the first PROGRESS makes sure the cancel arrives during the transfer, not
        // before it starts.
        TestSupport.waitFor(() -> recorder.actions().contains("PROGRESS"));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app(), FileDownloader.class);
        // The cancel names the download by the same EXTRA_FROM_URI.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, download.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Start id 2 follows the download intent, which counts as the first start.
        controller.withIntent(cancel).startCommand(0, 2);
        // The join has a bound of ten seconds, so a worker that never stops fails the isAlive
        // check instead of hanging the test.
        worker.join(10000);
        // Idling delivers broadcasts still queued on the main looper before the recorder is read.
        TestSupport.idle();

        assertFalse(worker.isAlive());
        assertTrue(recorder.actions().contains("CANCELLED"));
        assertFalse(recorder.actions().contains("DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void refusedTypeOrMissingTargetEndsInError() throws Exception {
        Intent page = request("/page.html", new File(folder.getRoot(), "page"));
        page.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        app().startService(page);
        app().startService(request("/audio/remote1.wav", null));
        TestSupport.runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR"), recorder.actions());
        // Index 2 is the second ERROR, the one for the missing target.
        assertEquals(app().getString(R.string.error_invalid_parameters),
                recorder.intents.get(2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(new File(folder.getRoot(), "page").exists());
    }
}
