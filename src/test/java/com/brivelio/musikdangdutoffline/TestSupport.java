/*
 * Shared helpers for the Robolectric tests. They keep one music host per JVM and reset the
 * LocalBroadcastManager singleton and the map of live service controllers between tests. They
 * follow Android's service lifecycle by binding fixed instances of AudioCacheService and
 * AudioService, then draining Robolectric's started-service queue into them. Screen helpers find
 * rows, menus, toolbar items and dialogs, perform the user's action, then call runStartedServices
 * so its effects are settled before the test asserts. The order is reset (or setUpScreen),
 * bindServices, start the activity, then act; player() needs bindServices first.
 */
package com.brivelio.musikdangdutoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import musichost.MusicHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the music host, local broadcast recording, a driver that runs the services the app
 * starts, one instance per non-intent service as Android keeps them, and the steps a user takes on
 * a playlist screen.
 */
final class TestSupport {
    static final String PKG = "com.brivelio.musikdangdutoffline.";
    private static MusicHost host;
    /**
     * Keyed by service class. A bound service and later starts of that class share one controller,
     * so a start command reaches the instance a bind already created.
     */
    static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    /**
     * Started lazily and never stopped, so every later test in the same JVM reuses this server
     * instead of binding the port again.
     */
    static MusicHost host() throws java.io.IOException {
        if (host == null) {
            host = MusicHost.start(8790);
        }
        return host;
    }

    /** Drops the previous test's LocalBroadcastManager and service instances. */
    static void reset() throws Exception {
        // Clearing the singleton field by reflection makes the next getInstance build a fresh
        // manager, so receivers an earlier test registered, Recorders included, no longer get this
        // test's broadcasts.
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        // Only forgets the controllers; the previous services are not destroyed here.
        running.clear();
        // Every media source reports a 30000 ms duration and no preparation delay, so the player
        // can prepare any URL or descriptor a test hands it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** Lets bindService reach one live instance of each bound service, as Android does. */
    static void bindServices() {
        for (Class<? extends Service> cls : Arrays.asList(AudioCacheService.class, AudioService.class)) {
            // create() runs onCreate once; this same instance stays in running so later start
            // commands reach it.
            ServiceController<? extends Service> c = Robolectric.buildService(cls).create();
            running.put(cls, c);
            // Robolectric looks up the exact intent first, then one default for every other bind:
            // the cache service is bound with a plain intent, the player also with its actions.
            ComponentName name = new ComponentName(app(), cls);
            // The binder is taken once, from a plain intent, and returned for every matching bind,
            // so all clients share one binder as they would with one live service.
            IBinder binder = c.get().onBind(new Intent(app(), cls));
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), name, binder);
            if (cls == AudioService.class) {
                shadowOf(app()).setComponentNameAndServiceForBindService(name, binder);
            }
        }
    }

    static Application app() {
        return (Application) org.robolectric.RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs the main-looper tasks that are due now, which is how posted callbacks and local
        // broadcasts reach their receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service started so far, and those they start, until none is left. */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        List<Intent> ran = new ArrayList<>();
        // Idling first lets already-posted work enqueue its service starts before the queue is
        // read.
        idle();
        Intent next;
        // Each pass takes one intent off Robolectric's record; starts made by the service just run
        // join the same queue, so the loop ends only when a pass starts nothing new.
        while ((next = shadow.getNextStartedService()) != null) {
            // Needs an explicit component; an implicit start intent would throw a
            // NullPointerException here.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            if (next.getAction() == null && !IntentService.class.isAssignableFrom(cls)) {
                // Robolectric lists bindService intents with the started ones; the app starts these with an action
                continue;
            }
            ran.add(next);
            // An IntentService gets a new instance per intent, and onHandleIntent is called
            // directly on this thread, so its work finishes before the next intent is taken; the
            // instance is destroyed afterwards.
            if (IntentService.class.isAssignableFrom(cls)) {
                ServiceController<? extends Service> c = Robolectric.buildService(cls, next).create();
                // getDeclaredMethod looks only in cls itself, so the service class must declare
                // onHandleIntent rather than inherit it.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(c.get(), next);
                c.destroy();
            } else {
                ServiceController<? extends Service> c = running.get(cls);
                // A service never bound gets its controller on its first start, and later starts
                // reuse it.
                if (c == null) {
                    c = Robolectric.buildService(cls, next).create();
                    running.put(cls, c);
                }
                // The flags are 0 and the start id is 1 on every start, whatever the number of
                // starts.
                c.withIntent(next).startCommand(0, 1);
            }
            // Idling after each service delivers what it posted or broadcast, which may start more
            // services for the next pass.
            idle();
        }
        // Holds only the intents that ran, skipped bind intents excluded, so a test can assert
        // which services an action triggered.
        return ran;
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, because the condition may wait on other threads, which the
        // looper's clock does not measure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The sleep gives other threads time to post their results before the next idle.
            Thread.sleep(10);
        }
    }

    static AudioService player() {
        // Throws a NullPointerException unless bindServices or a start of AudioService put a
        // controller in the map.
        return (AudioService) running.get(AudioService.class).get();
    }

    /** Fresh services for a screen of bundled tracks, which reach the player and the tag reader as descriptors. */
    static void setUpScreen() throws Exception {
        // reset empties the map before bindServices refills it, so each screen gets new service
        // instances.
        reset();
        bindServices();
        // a descriptor is named by the bundled file's offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    static void tearDownScreen() {
        // Removes the descriptor transform that setUpScreen installed, so later tests get
        // Robolectric's default naming.
        DataSource.reset();
    }

    /** The source the player and the tag reader see for a bundled file of the folder. */
    static DataSource asset(String folder, String name) throws IOException {
        try (AssetFileDescriptor afd = app().getAssets().openFd(folder + name)) {
            // Builds the same name setUpScreen's transform gives: a bundled file at offset 1234 is
            // "asset@1234" both here and in the player, so a test's source equals the one the
            // player opened. It needs setUpScreen to have run.
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /** Starts the manifest's launcher and taps the screen's row in it; returns the screen's start. */
    static Intent fromLauncher(int row, String title) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(LauncherActivity.class.getName(), info.activityInfo.name);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, main.setClassName(app(), info.activityInfo.name)).setup().get();
        ListView list = launcher.findViewById(R.id.screen_list);
        // The title is checked before the click, so a changed list order fails here instead of
        // opening another screen.
        assertEquals(title, list.getAdapter().getItem(row));
        // The row's view is made fresh from the adapter, and both position and id are the row
        // number.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // the start is recorded twice, once with the activities started for a result
        shadowOf(launcher).getNextStartedActivityForResult();
        // Null when the click started no activity.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The list's row at this position, scrolled into view. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and then idling lays the row out so its holder exists; a position still
        // without a holder gives a NullPointerException.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a view below this one, or null while it is hidden. */
    static String shownText(View view, int id) {
        // INVISIBLE and GONE both give null; an id not found below the view throws.
        return view.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) view.findViewById(id)).getText().toString() : null;
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // The started services run before this returns, so the click's service work is finished
        // when the test asserts.
        runStartedServices();
    }

    static void tap(Activity screen, int position) throws Exception {
        row(screen, position).performClick();
        runStartedServices();
    }

    /** The row's long-press menu, built by the row's own listener as Android builds it. */
    static ContextMenuBuilder contextMenu(Activity screen, int position) {
        // createContextMenu calls the row's own context-menu listener to fill the builder, so no
        // long press is needed.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    static List<String> entries(Activity screen, int position) {
        List<String> titles = new ArrayList<>();
        ContextMenuBuilder menu = contextMenu(screen, position);
        // Titles come in menu order.
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The row's long-press entry with this title, or null when the menu does not offer it. */
    static MenuItem entry(Activity screen, int position, int title) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            // Compares display text with the resource string, so when two entries share a title
            // the first one is returned.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses a row's long-press entry; returns the services that ran because of it. */
    static List<Intent> choose(Activity screen, int position, int title) throws Exception {
        MenuItem item = entry(screen, position, title);
        assertNotNull("no entry " + screen.getString(title) + " in " + entries(screen, position), item);
        // FEATURE_CONTEXT_MENU routes through the activity to onContextItemSelected; the assertion
        // fails when the screen reports the item unhandled.
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item));
        return runStartedServices();
    }

    /** The options menu the toolbar holds; an item is chosen as the overflow chooses it. */
    static Menu options(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses an options item and runs the services that started; returns whether the item was handled. */
    static boolean option(Activity screen, int id) throws Exception {
        assertNotNull(options(screen).findItem(id));
        // False means nothing handled the item; the services run either way.
        boolean handled = options(screen).performIdentifierAction(id, 0);
        runStartedServices();
        return handled;
    }

    /** Presses Up, the toolbar's navigation button. */
    static void up(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Every ImageButton child is clicked, so this relies on the navigation button being the
        // only one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** The text the screen last sent to share. */
    static String sharedText(Activity screen) {
        // Each call consumes one recorded start, so a second call reads the next one; a null start
        // throws before the assertion.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static AlertDialog dialog() {
        // The cast fails when the latest dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling delivers what the button's listener posted.
        idle();
    }

    /** Chooses the row's track info and waits for its dialog; returns the dialog's view. */
    static View trackInfo(Activity screen, int position) throws Exception {
        choose(screen, position, R.string.audio_context_menu_track_info);
        // The dialog may appear only after work on another thread, so the wait requires a showing
        // AlertDialog whose content already contains title_text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing()
                && dialog().findViewById(R.id.title_text) != null);
        // getRootView climbs from the title to the dialog window's root, so callers can look up
        // the dialog's other fields.
        return dialog().findViewById(R.id.title_text).getRootView();
    }

    /** The system's "modify system settings" switch for this app. */
    static void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; false sets MODE_ERRORED.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Chooses a sound entry of the row and agrees to open the settings page; returns its start. */
    static ShadowActivity.IntentForResult askForWriteSettings(Activity screen, int position, int title) throws Exception {
        choose(screen, position, title);
        // The entry must first show a dialog; its positive button starts the settings page for a
        // result, which is returned, or null when none was started.
        press(AlertDialog.BUTTON_POSITIVE);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /**
     * Comes back from the settings page with changing settings allowed, and grants the storage
     * permission the screen then asks for; returns the services that ran because of it.
     */
    static List<Intent> allowSettingsAndStorage(Activity screen, ShadowActivity.IntentForResult settings, int resultCode) throws Exception {
        allowWriteSettings(true);
        // The op is allowed before the result arrives, so the screen's check on return sees the
        // permission and goes on to ask for storage.
        shadowOf(screen).receiveResult(settings.intent, resultCode, null);
        // Fails unless the screen asked for exactly WRITE_EXTERNAL_STORAGE and nothing else.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Granting in the shadow application makes later permission checks agree with the granted
        // result passed on next.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return answerPermissionRequest(screen, PackageManager.PERMISSION_GRANTED);
    }

    /** Answers the screen's last permission request; returns the services that ran because of it. */
    static List<Intent> answerPermissionRequest(Activity screen, int result) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only one result is sent, so this fits requests for a single permission; a request for
        // two would get a result array shorter than its permission list.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        return runStartedServices();
    }

    static byte[] bytes(InputStream in) throws IOException {
        // The stream is closed here even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The content of the default sound of a RingtoneManager type. */
    static byte[] sound(int type) throws IOException {
        // Reads the file the type's default setting now points at, so a test can compare it with
        // what the app wrote.
        return bytes(app().getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app(), type)));
    }

    /** Records the local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Filled as the manager delivers on the main looper, in arrival order.
         */
        final List<Intent> intents = new ArrayList<>();

        static Recorder of(String... actions) {
            Recorder r = new Recorder();
            IntentFilter filter = new IntentFilter();
            for (String a : actions) {
                filter.addAction(a);
            }
            // IntentFilter.match fails when an intent carries a category the filter lacks, so
            // CATEGORY_DEFAULT is added for broadcasts that include it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered on the current manager instance, so the next reset() leaves this recorder
            // behind with the old manager.
            LocalBroadcastManager.getInstance(app()).registerReceiver(r, filter);
            return r;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> list = new ArrayList<>();
            for (Intent i : intents) {
                // Keeps the part after the last dot, e.g. "a.b.PLAY" becomes "PLAY"; an action
                // without a dot stays whole, and a null action throws.
                list.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
            return list;
        }

        Intent last(String suffix) {
            // Searches from the newest, so the latest broadcast whose action ends with the suffix
            // is returned, or null when none matches.
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().endsWith(suffix)) {
                    return intents.get(i);
                }
            }
            return null;
        }
    }
}
