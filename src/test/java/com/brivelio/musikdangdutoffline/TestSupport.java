package com.brivelio.musikdangdutoffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import musichost.MusicHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the music host, local broadcast recording, and a driver that runs the services the
 * app starts, one instance per non-intent service as Android keeps them.
 */
final class TestSupport {
    static final String PKG = "com.brivelio.musikdangdutoffline.";
    private static MusicHost host;
    static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    static MusicHost host() throws java.io.IOException {
        if (host == null) {
            host = MusicHost.start(8790);
        }
        return host;
    }

    /** Drops the previous test's LocalBroadcastManager and service instances. */
    static void reset() throws Exception {
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        running.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** Lets bindService reach one live instance of each bound service, as Android does. */
    static void bindServices() {
        for (Class<? extends Service> cls : Arrays.asList(AudioCacheService.class, AudioService.class)) {
            ServiceController<? extends Service> c = Robolectric.buildService(cls).create();
            running.put(cls, c);
            // Robolectric looks up the exact intent first, then one default for every other bind:
            // the cache service is bound with a plain intent, the player also with its actions.
            ComponentName name = new ComponentName(app(), cls);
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service started so far, and those they start, until none is left. */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        List<Intent> ran = new ArrayList<>();
        idle();
        Intent next;
        while ((next = shadow.getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            if (next.getAction() == null && !IntentService.class.isAssignableFrom(cls)) {
                // Robolectric lists bindService intents with the started ones; the app starts these with an action
                continue;
            }
            ran.add(next);
            if (IntentService.class.isAssignableFrom(cls)) {
                ServiceController<? extends Service> c = Robolectric.buildService(cls, next).create();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(c.get(), next);
                c.destroy();
            } else {
                ServiceController<? extends Service> c = running.get(cls);
                if (c == null) {
                    c = Robolectric.buildService(cls, next).create();
                    running.put(cls, c);
                }
                c.withIntent(next).startCommand(0, 1);
            }
            idle();
        }
        return ran;
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** Records the local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        static Recorder of(String... actions) {
            Recorder r = new Recorder();
            IntentFilter filter = new IntentFilter();
            for (String a : actions) {
                filter.addAction(a);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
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
                list.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
            return list;
        }

        Intent last(String suffix) {
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().endsWith(suffix)) {
                    return intents.get(i);
                }
            }
            return null;
        }
    }
}
