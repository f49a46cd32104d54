/*
 * Lists the user's favorite callsigns, taken from the service's Config, as rows in the inherited
 * IconicAdapter. favoritesList is created in onCreate and passed to the adapter as its backing
 * list, so the adapter's clear, add and remove change it, and position lookups read it directly.
 * refreshList rebuilds it in onViewCreated and again on every onResume, using a placeholder entry
 * for each favorite missing from the station map. A long press offers deletion, which removes the
 * row and the favorite in the service; a tap on an entry with a status reports it through
 * mCallback.
 */
package org.quavono.android;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.quavono.client.Config;
import org.quavono.client.StationEntry;

public class FragmentFavorites extends FragmentBaseStationList 
{
	private static final String TAG = "ActivityFavorites";


	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;

	/**
	 * Holds only StationEntry objects, real or placeholder, in the order refreshList adds them.
	 */
	private List<Object> favoritesList;

	public FragmentFavorites() {
		super();
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favoritesList = new LinkedList<>();
		return;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The title and back button belong to the host activity's layout, not to this fragment's,
		// so they must exist there. This list hides the back button.
		titleView = (TextView)getActivity().findViewById(R.id.list_title);
		titleView.setText(getString(R.string.favorites));

		Button backButton = (Button) getActivity().findViewById(R.id.back_button);
		backButton.setVisibility(View.GONE);
		// myAdapter must be set before refreshList, which clears and refills it.
		myAdapter = new IconicAdapter(getActivity(), R.layout.layout_stationlist_item, favoritesList);
		setListAdapter(myAdapter);
	    refreshList();
	    
		// When the user presses and holds on the favoritesList, we do a "context menu"
		// registration here
		ListView lv = getListView();
		registerForContextMenu(lv);   
	}	// end of onViewCreated()
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.layout_stationlist,container,false);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getActivity().getMenuInflater();
	    inflater.inflate(R.menu.favorites_context_menu, menu);
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.delete_favorite:
			// An ArrayAdapter uses the row position as its item id, so info.id indexes
			// favoritesList.
			long itemPos = info.id;
			deleteItem(itemPos);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	void deleteItem(long pos)
	{
	    StationEntry station = (StationEntry) favoritesList.get((int)pos);
	    // Removing through the adapter also removes the entry from favoritesList and updates the
	    // list view. The service then drops the callsign from its own favorites.
	    myAdapter.remove(station);  			
	    // Remove the station from the favorites list kept by the service
	    QuavoNoService host = QuavoNo.getService();
	    host.removeFromFavorites(station.callsign);
	    return;
	}
	

	public void onDestroy()
	{
		super.onDestroy();
		return;
	}

	public void onPause()
	{
		super.onPause();
		return;
	}

	public void onStop()
	{
		super.onStop();
	}

	@SuppressWarnings("unused")
	public void onResume()
	{
		super.onResume();
		if (DEBUG) Log.d(TAG, "onResume()");
		// Refreshing on every resume picks up favorites and login states that changed while this
		// fragment was hidden.
		refreshList();
		return;
	}

	@SuppressWarnings("unused")
	public void onStart()
	{
		super.onStart();
		if (DEBUG) Log.d(TAG, "onStart()");
		return;
	}

	private void refreshList() 
	{
		// Because the list is cleared first, a missing service or config leaves it empty.
		myAdapter.clear();
		QuavoNoService host = QuavoNo.getService();
		if (host != null) {
			Map<String, StationEntry> stationMap = host.getStationMap();
			Config config = host.getConfig();
			if (config != null) {
				Stack<String> favorites = config.getFavoritesList();
				boolean sortFavorites = config.isSortFavorites();
				// Collections.sort reorders the stack that getFavoritesList returned, in place.
				if (sortFavorites)
					Collections.sort(favorites);

				for (String fav : favorites) {
					StationEntry entry = null;
					if (stationMap != null)
						entry = stationMap.get(fav);
					// A favorite absent from the station map, or every favorite when there is no
					// map, becomes a placeholder whose location is the not_logged_in text.
					if (entry == null) {
						entry = new StationEntry();
						entry.callsign = fav;
						entry.location = getString(R.string.not_logged_in);
					}
					myAdapter.add(entry);
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object o = favoritesList.get(position);
		if (o instanceof StationEntry) {
			StationEntry entry = (StationEntry) o;
			// Only entries with a non-null status are reported; tapping any other row does
			// nothing.
			if (entry.status != null) {
				mCallback.onStationSelected(entry.callsign, entry.location, entry.nodeNum);
			}
		}
	}
}
