package com.example.bdm_1.touchitappstore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import storebackend.StoreBackend;

/**
 * Each test talks to a fresh backend stand-in on 127.0.0.1:80, which the app's host names reach
 * through stubs/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestCase {

    /**
     * Created anew for every test; subclasses can read or change its public user and app maps.
     */
    protected StoreBackend backend;
    /**
     * Null until breakBackend runs; afterwards index 0 is the plain HTTP server and index 1 the
     * HTTPS one, and a non-null value tells stopBackend which servers to stop.
     */
    private HttpServer[] broken;
    /**
     * Read by the handler on every request, so a later breakBackend call changes the answer
     * without restarting the servers.
     */
    private int brokenStatus;
    private String brokenReply;

    @Before
    public void startBackend() throws Exception {
        // Both ports are fixed, so the previous test's servers must have been stopped in
        // stopBackend before this bind can succeed.
        backend = StoreBackend.start(80, 443);
    }

    @After
    public void stopBackend() {
        // Once breakBackend has run, backend was already stopped there, so only the replacement
        // servers are still holding the ports.
        if (broken == null) {
            backend.stop();
        } else {
            // A delay of 0 closes the servers at once without waiting for exchanges in progress.
            broken[0].stop(0);
            broken[1].stop(0);
        }
    }

    /** From now on a broken server stands in the stand-in's place and gives every request this answer. */
    protected void breakBackend(int status, String reply) throws IOException {
        // These are set before the early return so that a second call only swaps the answer of the
        // servers already running.
        brokenStatus = status;
        brokenReply = reply;
        if (broken != null) {
            return;
        }
        // The backend has to release ports 80 and 443 before the replacement servers can bind
        // them.
        backend.stop();
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // Reusing StoreBackend's key means clients that trust that certificate still finish the
        // TLS handshake and then receive the broken answer.
        tls.setHttpsConfigurator(new HttpsConfigurator(StoreBackend.tls()));
        broken = new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), tls};
        for (HttpServer server : broken) {
            // The content type follows the reply: a body starting with "{" goes out as
            // application/json, anything else, such as BAD_GATEWAY, as text/html.
            server.createContext("/", exchange -> StoreBackend.send(exchange, brokenStatus,
                    brokenReply.startsWith("{") ? "application/json" : "text/html", brokenReply.getBytes(StandardCharsets.UTF_8)));
            server.start();
        }
    }

    /**
     * Does not start with "{", so breakBackend serves it as text/html and the app gets a body that
     * is not JSON.
     */
    protected static final String BAD_GATEWAY = "<html><body>502 Bad Gateway</body></html>";

    /** Runs the action and waits until the progress dialog that it opens has closed again. */
    protected static void waitForItsDialogToClose(Runnable action) {
        // Keeping the dialog shown before the action lets the wait tell the new progress dialog
        // apart from an older, already closed one; without it the condition could hold at once.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // If the action opens no dialog, the latest dialog stays the old one and this times out
        // after 15 seconds.
        waitFor("the dialog to close", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Measured on wall-clock time, not on the paused Robolectric clock, because the server's
        // replies arrive on real threads.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Runs everything posted to the main looper so far, including callbacks that deliver
            // network answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of leaving the loop to keep polling.
                throw new AssertionError(e);
            }
        }
        // One more pass runs work posted by the same callback that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a button with no
        // listener fails here; the idle then runs what the listener posted.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the child at this adapter position, scrolled into view first. */
    protected static void tap(RecyclerView recyclerView, int position) {
        // Not so soon after the last tap that the two make a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        // Scrolling and idling first makes a view holder exist for the position;
        // findViewHolderForAdapterPosition gives null for a position with no laid-out child, and
        // the next lines would then throw.
        recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View child = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        // getLeft and getTop are relative to the RecyclerView, so this is the child's centre in
        // the coordinates that dispatchTouchEvent expects, e.g. left 0 and width 320 give x = 160.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one down time and are 50 ms apart, which makes one short tap rather
        // than a long press.
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the last permission request the way the system dialog does when the user allows it. */
    protected static void allowPermission(Activity activity) {
        // Null if the activity made no request, and the next line then throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted on the application first, so later permission checks report it
        // granted just as they would after the real dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the launcher, the way the home screen does. */
    protected static ActivityController<SignUpActivity> launch() {
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the activity the given one started last. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the intent off the queue of started activities, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        // Built from the same intent, so its extras reach the new activity.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs in through the launcher's sign-in screen and returns the store screen that opens. */
    protected MainActivity signIn(String email, String password) {
        // Granted before launch, so any check for this permission during startup already finds it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SignUpActivity launcher = launch().get();
        type(launcher, R.id.emailET, email);
        type(launcher, R.id.passwordET, password);
        click(launcher, R.id.loginButtonCARD);
        // Success is seen through the logged-in flag in preferences rather than through the UI.
        waitFor("sign-in", () -> PreferenceHelper.getBoolean(Constants.APP_PREFERENCE_KEY_IS_USER_LOGGED_IN, false));
        return follow(launcher, MainActivity.class);
    }
}
