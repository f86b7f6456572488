package com.altevo.easycoder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: what Android, the launcher and the device do around the app under Robolectric.
 * The app's servers are the backend replacement (stubs/backend), reached through the JVM's network settings.
 */
final class AppHost {
    private AppHost() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What Android does before the first activity: the manifest's startup provider, a device that plays media. */
    static void boot() {
        Thread.setDefaultUncaughtExceptionHandler(null); // ACRA's handler from an earlier test's Application
        Robolectric.setupContentProvider(InitializationProvider.class, "com.altevo.easycoder.androidx-startup");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The launcher: resolves the package's launch intent and starts it. */
    static Activity launch() {
        boot();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return (T) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the given one started last (waiting for it), and returns it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
        if (!started[0].getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + started[0].getComponent().getClassName() + ", not " + expected.getName());
        return start(started[0]);
    }

    /** Runs the main looper, with real time passing for the network and background threads, until cond holds. */
    static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle(10);
        }
    }

    /** Lets ms of real and looper time pass. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) idle(10);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the main thread has nothing due within a second: no screen keeps polling or redrawing. */
    static boolean quiet() {
        settle(300);
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        return next == 0 || next - android.os.SystemClock.uptimeMillis() > 1000;
    }

    /** Runs r while refusing the process exit the app asks for; returns whether it asked. */
    static boolean exitRefused(Runnable r) {
        boolean[] asked = {false};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                asked[0] = true;
                throw new SecurityException("exit refused by the host");
            }
        });
        try {
            r.run();
        } catch (SecurityException e) {
            if (!asked[0]) throw e;
        } finally {
            System.setSecurityManager(before);
        }
        return asked[0];
    }

    /** A form POST to the backend replacement (the operator's side, or a second user's), answered as text. */
    static String backend(String path, String... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What a new process starts with (run by NewProcessPerTest before each test's Application is created): androidx.startup
     * not yet run, and the process lifecycle in the background. Their statics outlive a test in this JVM; without this the
     * process lifecycle is still STARTED from an earlier test when the next MyApplication.onCreate observes it, and
     * ACRA stays bound to the first test's Application. ACRA's JVM-wide handler goes too.
     */
    static void newProcess() {
        try {
            Thread.setDefaultUncaughtExceptionHandler(null);
            java.lang.reflect.Field f;
            for (String name : new String[] {"mApplication", "configProxy", "errorReporterSingleton", "mPrefListener"}) {
                f = org.acra.ACRA.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            f = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
            Object owner = androidx.lifecycle.ProcessLifecycleOwner.get();
            Object[][] fresh = {{"startedCounter", 0}, {"resumedCounter", 0}, {"pauseSent", true}, {"stopSent", true},
                    {"registry", new androidx.lifecycle.LifecycleRegistry((androidx.lifecycle.LifecycleOwner) owner)}};
            for (Object[] kv : fresh) {
                f = owner.getClass().getDeclaredField((String) kv[0]);
                f.setAccessible(true);
                f.set(owner, kv[1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

}
