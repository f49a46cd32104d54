/*
 * Robolectric tests of logging in through the shared base. They cover a clean login with its
 * notification, a logoff followed by the timed re-login, and the wrong-password,
 * unvalidated-callsign and unreachable-directory failures. Each result is checked through what the
 * activity shows or starts and the stub's STATE reply.
 */
package org.quavono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.quavono.client.QuavoNoApp;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends QuavoNoTestBase {
    /** A fresh client core, as in a new process: the last test's one would save its settings over these. */
    /** The message of the alert dialog on screen, or "". */
    static String alertMessage() {
        // Only a dialog still on screen counts, so an alert dismissed earlier gives an empty
        // string.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
    }

    @Test
    public void logsInWithNotificationRefreshesAndLogsOut() throws Exception {
        startLoggedIn("2", "taskbarNotifications", "true");
        // A clean login must leave every dialog it opened, such as the please-wait one, closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(QuavoNoService.TASK_BAR_NOTIFICATION_ID);
        assertEquals("Logged in as N0CALL", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(control("STATE").contains("N0CALL/"));

        QuavoNo.getService().logoff();
        waitFor(() -> !control("STATE").contains("N0CALL/"), 10000);

        // The ticker logs in again when the refresh, due in 5 minutes, falls due.
        Field next = QuavoNoApp.class.getDeclaredField("tNextLogin");
        next.setAccessible(true);
        // More than 290 s ahead matches the 5 minute refresh; setting it to 0 below makes the
        // refresh due at once.
        assertTrue(next.getLong(QuavoNoApp.getInstance()) > System.currentTimeMillis() + 290000);
        next.setLong(QuavoNoApp.getInstance(), 0);
        waitFor(() -> control("STATE").contains("N0CALL/"), 10000);
    }

    @Test
    public void wrongPasswordOpensTheSettings() {
        prefs("myCall", "N0CALL", "password", "WRONG", "proxy_mode_int", "2");
        start();
        // Polls the started activities until the settings screen appears, which the
        // PASSWORD_PROMPT broadcast opens.
        waitFor(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            return i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(ActivityPreferences.class.getName());
        }, 30000);
    }

    @Test
    public void unvalidatedCallsignGetsItsMessage() {
        prefs("myCall", "N1UNV", "password", "UNVPW", "proxy_mode_int", "2");
        start();
        waitFor(() -> alertMessage().contains("\"N1UNV\" has not been validated"), 30000);
    }

    @Test
    public void unreachableDirectoryGivesTheNetworkAlert() {
        // The directory is turned off at the stub and turned back on in finally, so later tests
        // find it running.
        assertEquals("OK directory off", control("DIRECTORY OFF"));
        try {
            prefs("myCall", "N0CALL", "password", "PASSWORD", "proxy_mode_int", "2");
            start();
            waitFor(() -> alertMessage().startsWith("There was a problem communicating with the QuavoNo server"), 30000);
        } finally {
            control("DIRECTORY ON");
        }
    }
}
