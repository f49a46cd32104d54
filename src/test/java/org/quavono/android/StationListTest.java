/*
 * Robolectric UI tests that drive the QuavoNo activity through helpers inherited from
 * QuavoNoTestBase (startLoggedIn, waitFor, idle and the activity and activityController fields).
 * The screen is read back through the list's adapter. Rows are clicked through the Robolectric
 * shadow, and menu choices are handed straight to onMenuItemSelected. The tests cover drilling
 * into the station tree and coming back, a refresh behind a progress dialog, restoring the
 * drill-down from a parcelled Bundle, a search intent, and the station detail's favorite and
 * connect buttons. They also cover the older detail activity and the sorted favorites list with
 * its delete.
 */
package org.quavono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.quavono.client.QuavoNoApp;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class StationListTest extends QuavoNoTestBase {
    /** A fresh client core, as in a new process: the last test's one would save its settings over these. */
    private ListView list() {
        // Can be null before the activity has laid out its list; rows() allows for that.
        return activity.findViewById(android.R.id.list);
    }

    /** The labels of the rows on screen; each row shows its icon. */
    private List<String> rows() {
        ListView list = list();
        List<String> labels = new ArrayList<>();
        // The condition checks for a null list and a null adapter on every step, so an absent list
        // gives an empty result instead of throwing. Each getView call gets a null convertView, so
        // every row is built fresh.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Every caller of rows() thereby also checks that each row has an icon drawable.
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
            labels.add(((TextView) row.findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    private void click(String label) {
        // The position is the label's index in the rows on screen now, so the label must already
        // be shown; idle() then lets the click's effects run before the caller reads the screen.
        shadowOf(list()).performItemClick(rows().indexOf(label));
        idle();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // Only the id matters here: a RoboMenuItem carrying it is delivered as an options-panel
        // choice without any menu being inflated or opened.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    @Test
    public void showsTheTreeWithDrillDownBackAndRefresh() {
        startLoggedIn("2");
        waitFor(() -> rows().contains("Locations"), 30000);
        assertEquals(Arrays.asList("*ECHOTEST*", "Locations", "Repeaters", "Links", "Conferences", "Users",
                "Recent QSOs", "Call CQ"), rows());
        click("Locations");
        List<String> continents = rows();
        // The first continent is expected to hold exactly one child, "United States".
        click(continents.get(0));
        assertEquals(Arrays.asList("United States"), rows()); // with its flag
        activity.findViewById(R.id.back_button).performClick();
        assertEquals(continents, rows());
        menu(R.id.refresh);
        // The refresh must show a progress dialog at once. The latest dialog is captured right
        // after the menu choice, and the test then waits for it to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing(), 30000);
        assertEquals("Stations", text(activity.getWindow().getDecorView(), R.id.list_title));
        // After the refresh the list is back at the top level, where "Call CQ" is the eighth
        // entry, as in the first assertion.
        assertEquals("Call CQ", rows().get(7));
    }

    @Test
    public void drillDownComesBackFromTheParcelOfAStoppedProcess() {
        startLoggedIn("2");
        waitFor(() -> rows().contains("Locations"), 30000);
        click("Locations");
        List<String> continents = rows();
        click(continents.get(0));
        Bundle saved = new Bundle();
        // Pausing, saving into the Bundle and stopping follows the order Android uses when a
        // process in the background is stopped.
        activityController.pause().saveInstanceState(saved).stop();
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back forces every saved value through
        // parcelling, so state that only survives as a live object would be lost here. The test's
        // class loader lets the app's own classes be read back.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // A new activity built from the restored Bundle must come back on the same drill-down
        // level, with the back button returning to the continents.
        activityController = Robolectric.buildActivity(QuavoNo.class).setup(restored);
        activity = activityController.get();
        waitFor(() -> rows().equals(Arrays.asList("United States")), 10000);
        activity.findViewById(R.id.back_button).performClick();
        assertEquals(continents, rows());
    }

    @Test
    public void searchShowsTheMatchingStations() {
        startLoggedIn("2");
        waitFor(() -> rows().contains("Locations"), 30000);
        // The search arrives as a new intent on the running activity; the lower-case query "k1s"
        // is expected to match K1STB.
        activityController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "k1s"));
        idle();
        assertEquals("Search Results", text(activity.getWindow().getDecorView(), R.id.list_title));
        assertEquals(Arrays.asList("K1STB"), rows());
    }

    @Test
    public void stationDetailAddsAFavoriteAndConnects() {
        startLoggedIn("2");
        waitFor(() -> rows().contains("*ECHOTEST*"), 30000);
        click("*ECHOTEST*");
        // The station detail is a fragment found under the tag "detail".
        FragmentStationDetail detail = (FragmentStationDetail) activity.getSupportFragmentManager().findFragmentByTag("detail");
        View v = detail.getView();
        assertEquals("*ECHOTEST*", text(v, R.id.callsign));
        assertEquals("Echo Test Conference", text(v, R.id.location));
        assertEquals("Node 1", text(v, R.id.node_num));
        assertNotNull(((ImageView) v.findViewById(R.id.icon)).getDrawable());
        v.findViewById(R.id.buttonFavorites).performClick();
        assertTrue(QuavoNo.getService().isFavorite("*ECHOTEST*"));
        // Once the station is a favorite, the button is disabled so it cannot be added twice.
        assertFalse(v.findViewById(R.id.buttonFavorites).isEnabled());

        // Connect: the QSO starts and the QSO screen replaces the dialog; then end it.
        v.findViewById(R.id.buttonConnect).performClick();
        // Pressing Connect shows a dialog first; the wait below then expects a FragmentQSO in the
        // container, with the detail fragment removed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentQSO, 10000);
        assertFalse(detail.isAdded());
        menu(R.id.menu_end_qso);
        waitFor(() -> QuavoNo.getService().getQSOState() == QuavoNoApp.eQSOState.QSO_STATE_IDLE, 10000);
    }

    /** The older details screen, before its Connect is pressed: a QSO started elsewhere closes it. */
    @Test
    public void oldDetailScreenClosesOnAQsoStartedElsewhere() {
        // The older detail screen is started on its own with its callsign and location extras,
        // without logging in.
        ActivityStationDetail old = Robolectric.buildActivity(ActivityStationDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityStationDetail.class).putExtra("callsign", "K1STB").putExtra("location", "Here"))
                .setup().get();
        // The broadcast is sent from the activity itself; after idle() the activity must be
        // finishing.
        old.sendBroadcast(new Intent("org.quavono.android.QSO_START"));
        idle();
        assertTrue(old.isFinishing());
    }

    @Test
    public void favoritesListSortedOpensAndDeletes() {
        // The favorites are given unsorted but are expected on screen sorted by callsign.
        startLoggedIn("2", "favoritesList", "K1STB,*ECHOTEST*,W1XYZ");
        waitFor(() -> rows().contains("Users"), 30000);
        menu(R.id.menu_favorites);
        idle();
        assertEquals(Arrays.asList("*ECHOTEST*", "K1STB", "W1XYZ"), rows());
        click("K1STB");
        FragmentStationDetail detail = (FragmentStationDetail) activity.getSupportFragmentManager().findFragmentByTag("detail");
        assertEquals("K1STB", text(detail.getView(), R.id.callsign));
        detail.dismiss();

        // Delete from the context menu, and an addition elsewhere shows at once.
        View row = list().getAdapter().getView(2, null, list());
        // No real long press happens, so getMenuInfo is overridden to supply the row, position 2
        // and id 2 that a context menu on that row would carry.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.delete_favorite) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 2, 2);
            }
        });
        idle();
        assertEquals(Arrays.asList("*ECHOTEST*", "K1STB"), rows());
        // A favorite added through the service must show after idle() without the list being
        // opened again.
        QuavoNo.getService().addToFavorites("N0CALL");
        idle();
        assertEquals(Arrays.asList("*ECHOTEST*", "K1STB", "N0CALL"), rows());
    }
}
