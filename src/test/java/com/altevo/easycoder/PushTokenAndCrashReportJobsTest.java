/*
 * Drives the app under Robolectric against the test backend reached through AppHost to check two
 * background jobs: the FCM token reaching the signed-in user's profile, and an uncaught exception
 * becoming a crash report that the backend records. The token test reads profiles through tokenOf,
 * which relies on helpers from UpgradeAndAdJobsTest. The crash test installs RecordingJobScheduler
 * as a shadow to capture the work item ACRA enqueues. runJob then replays that item by calling
 * SenderService's onHandleWork on a separate thread, and the backend's crash list is searched for
 * this run's unique marker.
 */
package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.acra.ErrorReporter;
import org.acra.sender.SenderService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The push token sent to the backend, and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenAndCrashReportJobsTest {

    /**
     * Returns the token field of the user's stored profile, or null when the backend has no such
     * user or the user has no profile; optString yields an empty string, not null, when the
     * profile has no token.
     */
    static String tokenOf(String id) throws Exception {
        JSONObject u = UpgradeAndAdJobsTest.user(id), profile = u == null ? null : u.optJSONObject("profile");
        return profile == null ? null : profile.optString("token"); // (other calls may have made the user first)
    }

    // The home screen's FCM token, then a refreshed one, stored for the signed-in user.
    @Test
    public void homeScreenAndRefreshedTokensReachTheBackend() throws Exception {
        AppHost.boot();
        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        String early = "tok-early-" + UUID.randomUUID();
        service.onNewToken(early); // nobody has signed in on this device yet: nothing to send
        // Half a second is allowed for any send to happen; the random suffix keeps the check from
        // matching state left by other tests.
        AppHost.settle(500);
        assertFalse(AppHost.backend("/admin/state").contains(early));

        // The real token is fetched and waited for first, so that getResult in the wait below
        // already has a value to compare.
        Task<String> fcm = FirebaseMessaging.getInstance().getToken();
        AppHost.waitFor(fcm::isComplete, 5000);
        String id = UpgradeAndAdJobsTest.newUser("push");
        UpgradeAndAdJobsTest.home(id, "Jo");
        // Signing in and reaching home is what sends the token; the wait ends once the profile
        // holds exactly the fetched FCM token.
        UpgradeAndAdJobsTest.waitForBackend(() -> fcm.getResult().equals(tokenOf(id)));

        // Unlike the early one, a token refreshed after sign-in is expected to replace the stored
        // one.
        String refreshed = "tok-new-" + id;
        service.onNewToken(refreshed);
        UpgradeAndAdJobsTest.waitForBackend(() -> refreshed.equals(tokenOf(id)));
    }

    /** Robolectric's JobScheduler keeps the job but drops its work item, which carries ACRA's report request. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Every work item passed to enqueue, in call order. It is static so the test can read it
         * without the shadow instance, synchronized so adds from other threads are kept, and
         * cleared by the test because it outlives a single test.
         */
        static final List<JobWorkItem> enqueued = Collections.synchronizedList(new ArrayList<>());

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Recorded before delegating, so the item is kept even though the superclass drops it.
            enqueued.add(work);
            return super.enqueue(job, work);
        }
    }

    /** Android's JobScheduler runs the enqueued SenderService work (a JobIntentService: on a worker thread). */
    static void runJob(Intent work) throws Exception {
        // The service is created with the work intent as the system would create it, but
        // onHandleWork is not public, so reflection opens it and calls it directly.
        ServiceController<SenderService> sc = Robolectric.buildService(SenderService.class, work).create();
        Method onHandleWork = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // The one-element array lets the lambda hand back any failure, including the
        // InvocationTargetException that wraps an error thrown inside onHandleWork.
        Throwable[] failed = {null};
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(sc.get(), work);
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        worker.start();
        // Up to 30 s for the send to finish; a failure is rethrown only after the thread ends, so
        // a failed send fails the test instead of dying on the worker.
        AppHost.waitFor(() -> !worker.isAlive(), 30000);
        if (failed[0] != null) throw new AssertionError(failed[0]);
        sc.destroy();
    }

    // MyApplication's ACRA turns an uncaught exception into a report POSTed to ecoder_crash_report.php.
    @Test
    @Config(shadows = RecordingJobScheduler.class)
    public void uncaughtExceptionIsReportedToTheBackend() throws Exception {
        // The list is static, so items from earlier tests are cleared and the size check below
        // counts only this crash.
        RecordingJobScheduler.enqueued.clear();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            assertTrue(String.valueOf(handler), handler instanceof ErrorReporter); // installed by MyApplication
            String marker = "i8 crash " + UUID.randomUUID();
            RuntimeException[] crash = {null};
            // The exception is thrown from a task on the main looper; under Robolectric, idle
            // rethrows it into the test, where it is caught.
            new android.os.Handler(Looper.getMainLooper()).post(() -> {
                throw new IllegalStateException(marker);
            });
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (IllegalStateException e) {
                crash[0] = e; // uncaught on the app's main thread: Android hands it to the default handler
            }
            // The caught exception is passed to the handler directly, as Android would do for the
            // main thread; AppHost.exitRefused must report true for that call, and the handler's
            // single enqueued item is the report request.
            assertTrue(AppHost.exitRefused(() -> handler.uncaughtException(Thread.currentThread(), crash[0])));
            assertEquals(1, RecordingJobScheduler.enqueued.size());
            runJob(RecordingJobScheduler.enqueued.get(0).getIntent());

            // Every stored crash is scanned; the one whose stack trace holds this run's marker is
            // the report under test, and the last match wins.
            JSONArray reports = new JSONArray(AppHost.backend("/admin/crashes"));
            JSONObject mine = null;
            for (int i = 0; i < reports.length(); i++)
                if (reports.getJSONObject(i).optString("STACK_TRACE").contains(marker)) mine = reports.getJSONObject(i);
            assertTrue("no report with " + marker, mine != null);
            // The trace must begin with the thrown exception's own class and message, not with a
            // wrapper around it.
            assertTrue(mine.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: " + marker));
            assertEquals("com.altevo.easycoder", mine.getString("PACKAGE_NAME"));
            assertEquals("189", mine.getString("APP_VERSION_CODE"));
        } finally {
            // Removes the default handler so later tests in the same JVM do not route exceptions
            // through it.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
