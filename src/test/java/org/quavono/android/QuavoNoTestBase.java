package org.quavono.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.quavono.client.QuavoNoApp;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Starts QuavoNo as Robolectric hosts it: the activity, and the service it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public abstract class QuavoNoTestBase {
    protected Application app;
    protected ActivityController<QuavoNo> activityController;
    protected ServiceController<QuavoNoService> serviceController;
    protected QuavoNo activity;

    static {
        ShadowLog.stream = System.out;
    }

    /**
     * The client core outlives a test in the same JVM; its old settings would be saved over the
     * new test's when the service starts, and its login would count as this test's.
     */
    @Before
    public void forgetLastTestsSettings() {
        if (QuavoNoApp.getInstance() != null) {
            QuavoNoApp.getInstance().setConfig(null);
            QuavoNoApp.getInstance().setLoggedIn(false);
        }
    }

    /** One command to the stubs' control port; its reply line. */
    static String control(String command) {
        try (Socket s = new Socket("10.213.7.2", 9000)) {
            new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true).println(command);
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the stubs have logged so far. */
    static String stubLog() {
        try {
            return new String(Files.readAllBytes(Paths.get("target/stubs/stubs.log")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Whether the app has sent that broadcast with that text (null: any) in the extra; the client sends from its
     * own threads too.
     */
    protected boolean broadcast(String action, String extra, String text) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        synchronized (sent) {
            return sent.stream().anyMatch(i -> i.getAction().endsWith(action)
                    && (text == null || String.valueOf(i.getStringExtra(extra)).contains(text)));
        }
    }

    /** Settings as key/value pairs; "true"/"false" are stored as booleans. */
    protected SharedPreferences prefs(String... keyValues) {
        app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            String v = keyValues[i + 1];
            if (v.equals("true") || v.equals("false")) {
                e.putBoolean(keyValues[i], Boolean.parseBoolean(v));
            } else {
                e.putString(keyValues[i], v);
            }
        }
        e.commit();
        return prefs;
    }

    /** Logs in as N0CALL in the given network mode (proxy_mode_int). */
    protected QuavoNo startLoggedIn(String mode, String... keyValues) {
        prefs("myCall", "N0CALL", "password", "PASSWORD", "location", "Test QTH", "proxy_mode_int", mode);
        prefs(keyValues);
        start();
        waitFor(() -> QuavoNo.getService() != null && QuavoNo.getService().isLoggedIn(), 30000);
        return activity;
    }

    /** Logged in as N0CALL in that mode, with the station list in. */
    protected QuavoNoService loggedInWithStationList(String mode, String... keyValues) {
        startLoggedIn(mode, keyValues);
        QuavoNoService service = QuavoNo.getService();
        waitFor(() -> service.getStationMap() != null && service.getStationMap().containsKey("*ECHOTEST*"), 60000);
        return service;
    }

    protected QuavoNo start() {
        prefs();
        serviceController = Robolectric.buildService(QuavoNoService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QuavoNoService.class),
                serviceController.get().onBind(null));
        activityController = Robolectric.buildActivity(QuavoNo.class).setup();
        activity = activityController.get();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getComponent().getClassName().endsWith("QuavoNoService"));
        serviceController.withIntent(started).startCommand(0, 1);
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the time-out. */
    protected void waitFor(BooleanSupplier condition, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for that long. */
    protected void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    @After
    public void tearDown() {
        if (activityController != null) {
            activityController.pause().stop().destroy();
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
    }
}
