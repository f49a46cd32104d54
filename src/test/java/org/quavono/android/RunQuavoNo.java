package org.quavono.android;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: QuavoNo under Robolectric against the stubs, printing its log and the station list
 * it shows, until stopped. Left out of the test run; the README's start command runs it.
 */
public class RunQuavoNo extends QuavoNoTestBase {
    @Test
    public void run() throws InterruptedException {
        if (System.getProperty("callsign") != null) {
            prefs("myCall", System.getProperty("callsign"), "password", System.getProperty("password", ""));
        }
        start();
        String shown = "";
        while (true) {
            idle();
            ListView list = activity.findViewById(android.R.id.list);
            StringBuilder sb = new StringBuilder();
            ListAdapter adapter = list == null ? null : list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                sb.append("  ").append(((TextView) row.findViewById(R.id.label)).getText()).append("  ")
                        .append(((TextView) row.findViewById(R.id.sublabel)).getText()).append('\n');
            }
            if (!sb.toString().equals(shown)) {
                shown = sb.toString();
                System.out.println("Station list on screen:\n" + shown);
            }
            Thread.sleep(100);
        }
    }
}
