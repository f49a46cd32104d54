/*
 * Browses a station tree held by the service as nested maps, where each key maps either to a
 * StationEntry (a station row) or to another map (a header row that opens a deeper level). The
 * shown level is named by a Uri whose path segments are the keys from the root. Opening a header
 * pushes the current title, Uri and back-button title onto a stack, and the back button or
 * popToTop restores them. getItemListFromPathSegments turns one level into rows, and
 * updateListAdapter loads them into the adapter built over stationList, the list that
 * onListItemClick reads. The tree is read on the first onStart that finds a service, replaced on a
 * successful STATION_LIST_COMPLETE broadcast, and its recent-QSOs branch is rebuilt on
 * UPDATE_RECENT_QSOS.
 */
package org.quavono.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.quavono.client.QuavoNoApp;
import org.quavono.client.StationEntry;

public class ActivityStationList extends BaseStationList
{
	private static final String TAG = "ActivityStationList";
	private static final String EXTRA_ITEM_TITLE = "TITLE";
	private static final boolean newActivityForEachList = false;

	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;

	/**
	 * baseTitle is the heading of the shown level; backButtonTitle is the heading the back button
	 * returns to, and is null at the top.
	 */
	String baseTitle;
	String backButtonTitle;
	/**
	 * Loaded from string resources in onCreate and compared by equals against tree keys and
	 * baseTitle to pick icons, subtitles and sorting.
	 */
	private String RECENT_QSOS_TITLE;
	private String INITIAL_TITLE;
	private String LOCATIONS_TITLE;
	private String NODE_TYPES_TITLE;
	private String UNITED_STATES;
	Uri baseUri;
	List<String> pathSegments;
	private List<Object> stationList = new ArrayList<Object>();
	
	/**
	 * Each item saves a level left by opening a header; the first element is always the top level.
	 */
	Stack<StationListStackItem> stack = new Stack<StationListStackItem>();
	Button backButton;
	TextView titleView;
	private ProgressDialog progressDialog;
	private QuavoNoBroadcastReceiver r;
	Map<String, Object> treeRoot;
	/**
	 * Ensures the tree is loaded into the list only once, on the first onStart that finds a
	 * service.
	 */
	boolean fInitialized;
	IconicAdapter myAdapter;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On API level 4 and below the platform has no onBackPressed, so the Back key is caught
		// here and sent to the same handler.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT && keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			QuavoNo.handleBackButton(this);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		QuavoNo.handleBackButton(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.station_list_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.refresh:
	    	// The view returns to the root first because the refreshed tree replaces the old one;
	    	// the dialog appears only if the fetch started and is dismissed by the receiver.
	    	popToTop();
	    	if (QuavoNo.getService() != null && QuavoNo.getService().fetchStationList()) {
		    	progressDialog = ProgressDialog.show(this,
			    		getString(R.string.please_wait),
			    		getString(R.string.loading_station_list), true, true);
	    	}
	        return true;
	    case R.id.item_search:
	    	startSearch(null, false, null, false);
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	private void popToTop() {
		// Does nothing at the top (empty stack). firstElement is the bottom entry, saved when the
		// top level was left, so restoring it and clearing returns to the root in one step, for
		// example from Stations > Locations > X straight to Stations.
		if (stack.size() > 0) {
			StationListStackItem topItem = stack.firstElement();
			stack.clear();
			baseTitle = topItem.title;
			titleView.setText(baseTitle);
			baseUri = topItem.uri;
			backButtonTitle = topItem.lastTitle;
			backButton.setVisibility(View.GONE);
			List<Object> itemList = getItemListFromPathSegments(baseUri.getPathSegments());
			updateListAdapter(itemList);
		}
	}

	/**
	 * Relies on a non-empty stack, since pop on an empty Stack throws; it is reached only through
	 * the back button.
	 */
	private void popStack() {
		StationListStackItem lastItem = stack.pop();
		baseTitle = lastItem.title;
		titleView.setText(baseTitle);
		baseUri = lastItem.uri;
		backButtonTitle = lastItem.lastTitle;
		// A null saved back title means the restored level is the top, which has no back button.
		if (backButtonTitle == null) {
		    backButton.setVisibility(View.GONE);
		}
		else {
			backButton.setText("<" + backButtonTitle);
		}
		
		List<Object> itemList = getItemListFromPathSegments(baseUri.getPathSegments());
		updateListAdapter(itemList);
	}
	
	/**
	 * Rebuilds the recent-QSOs branch in recents order: a logged-in station's current entry is
	 * used, otherwise the stored entry is kept with its location overwritten by the "not logged
	 * in" text. The list is redrawn only if that branch is on screen.
	 */
	private void refreshRecentQSOs() {
		QuavoNoService service = QuavoNo.getService();
		Map<String, StationEntry> stationMap = service.getStationMap();
		if (treeRoot == null || stationMap == null) {
			return;
		}
		
		// LinkedHashMap keeps insertion order, and that order is shown unsorted; a repeated
		// callsign keeps its first position but takes the later value.
		Map<String, Object> recentQSOs = new LinkedHashMap<String, Object>();
		Stack<StationEntry> recentsList = QuavoNoApp.getInstance().getConfig().getRecentsList();
		for (StationEntry se : recentsList) {
			StationEntry seLoggedIn = stationMap.get(se.callsign);
			if (seLoggedIn != null) {
				recentQSOs.put(se.callsign, seLoggedIn);
			}
			else {
				se.location = getString(R.string.not_logged_in);
				recentQSOs.put(se.callsign, se);
			}
		}
		treeRoot.put(RECENT_QSOS_TITLE, recentQSOs);
		if (RECENT_QSOS_TITLE.equals(baseTitle)) {
			List<Object> itemList = getItemListFromPathSegments(baseUri.getPathSegments());
			updateListAdapter(itemList);
		}
	}
	
	@Override
    public void onCreate(Bundle icicle)     
    {
	    super.onCreate(icicle);
	    
   	    if (DEBUG) Log.d(TAG, "onCreate()");

	    this.fInitialized = false;
	    
	    RECENT_QSOS_TITLE = getString(R.string.recent_qsos);
	    INITIAL_TITLE = getString(R.string.stations);
	    LOCATIONS_TITLE = getString(R.string.locations);
	    NODE_TYPES_TITLE = getString(R.string.node_types);
	    UNITED_STATES = getString(R.string.united_states);

	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("org.quavono.android.STATION_LIST_COMPLETE");
	    intentFilter.addAction("org.quavono.android.UPDATE_RECENT_QSOS");
	    r = new QuavoNoBroadcastReceiver();
	    registerReceiver(r, intentFilter);
	    
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

	    setContentView(R.layout.layout_stationlist);
	    
	    titleView = (TextView)findViewById(R.id.list_title);
	    baseTitle = getString(R.string.stations); // #### this is redundant with EXTRA_ITEM_TITLE
	    titleView.setText(R.string.stations);
	    backButton = (Button)findViewById(R.id.back_button);
	    backButton.setVisibility(View.GONE);
	    
	    backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popStack();
			}
		});
	    
	   	myAdapter = new IconicAdapter(this, R.layout.layout_stationlist_item, stationList);
	   	setListAdapter(myAdapter);
	   	
	    Intent intent = getIntent();
	    // At the top there may be no Uri; pathSegments is used only for the first load in onStart.
	    baseUri = intent.getData();
	    pathSegments = null;
	    if (baseUri != null) {
	    	pathSegments = baseUri.getPathSegments();
	    }
	    baseTitle = intent.getStringExtra(EXTRA_ITEM_TITLE);
	    if (baseTitle == null) {
	    	baseTitle = INITIAL_TITLE;
	    }
    }	

	@Override
	protected void onDestroy() {
		unregisterReceiver(r);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
   	    if (DEBUG) Log.d(TAG, "onStart()");
		
		super.onStart();
		QuavoNoService service = QuavoNo.getService();
		if (service != null) {
	        if (!fInitialized) {
	        	// If no service exists yet, the list stays empty until a later onStart or a
	        	// STATION_LIST_COMPLETE broadcast.
	        	treeRoot = service.getStationTree();
	        	List<Object> itemList = getItemListFromPathSegments(pathSegments);
	        	updateListAdapter(itemList);
		   		fInitialized = true;
	        }
		}
	}

	private void updateListAdapter(List<Object> itemList) {
		
		// Old rows are cleared first; a null itemList leaves the list empty, and null elements are
		// skipped.
		myAdapter.clear();
		
		if (itemList != null) {		
			if (DEBUG) Log.d(TAG, "Repopulating adapter...");

			for (Iterator<Object> i = itemList.iterator(); i.hasNext(); ) {
				Object o = i.next();
				if (o != null) {
					if (o instanceof StationEntry) {
						myAdapter.add(o);
					}
					else {
						myAdapter.add(o);
					}
				}
			}
			if (DEBUG) Log.d(TAG, "Repopulate complete.");
		}
	}
	
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	
    	Object o = stationList.get(position);
    	if (o instanceof StationEntry) {
    	    StationEntry se = (StationEntry)o;
    
	    	Intent intent = new Intent(this, ActivityStationDetail.class);
	    	intent.putExtra("callsign", se.callsign);
	    	intent.putExtra("location", se.location);
	        startActivity(intent);
    	}
    	else {
    		// Any row that is not a StationEntry is taken to be a header.
    		TreeHeaderItem hdrItem = (TreeHeaderItem)o;
    		String itemName = hdrItem.title;
    		
    		if (baseUri == null) {
    			// The first descent from a level with no Uri creates a base Uri so the clicked key
    			// can be appended.
    			baseUri = Uri.fromParts("quavono", "/", "");
    		}
    		// The new Uri's path ends with the clicked key, so getItemListFromPathSegments can
    		// walk to this level from treeRoot.
    		Uri newUri = Uri.withAppendedPath(baseUri, itemName);
    		// Remember where we were
    		StationListStackItem existingItem = new StationListStackItem();
    		existingItem.title = baseTitle;
    		existingItem.uri = baseUri;
    		existingItem.lastTitle = backButtonTitle;
    		stack.push(existingItem);
    		backButtonTitle = baseTitle;
    		baseTitle = itemName;
    		baseUri = newUri;

    		titleView.setText(baseTitle);
    		backButton.setText("<" + backButtonTitle);
    		backButton.setVisibility(View.VISIBLE);
    		
    		List<Object> itemList = getItemListFromPathSegments(baseUri.getPathSegments());
    		updateListAdapter(itemList);
    	}
    }		

	/**
	 * Follows one key per path segment from treeRoot; an unknown segment is logged and the walk
	 * stops, listing the deepest level reached. A null tree gives null, which shows an empty list.
	 */
	private List<Object> getItemListFromPathSegments(List<String> pathSegments) {
		if (treeRoot == null) {
			return null;
		}
		
		Map<String, Object> levelMap = treeRoot;
		if (pathSegments != null) {
			for (String part : pathSegments) {
				@SuppressWarnings("unchecked")
				Map<String, Object> nextLevelMap = (Map<String, Object>)levelMap.get(part);
				if (nextLevelMap == null) {
					Log.e(TAG, "Path segment not found: \"" + part + "\" in list containing " + pathSegments.size() + " item(s)");
					break;
				}
				else {
					levelMap = nextLevelMap;
				}
			}
		}
		
		List<Object> resultList = new ArrayList<Object>();
		for (Iterator<String> i = levelMap.keySet().iterator(); i.hasNext(); ) {
			String key = i.next();
			Object o = levelMap.get(key);
			if (o instanceof StationEntry) {
				resultList.add(o);
			}
			else {
				TreeHeaderItem headerItem = new TreeHeaderItem();
				headerItem.title = key;
				// Headers other than the three grouping headers get a node count from
				// getMapSizeRecursive: 1 gives "1 node" and 3 gives "3 nodes".
				if (!key.equals(LOCATIONS_TITLE)
				&&  !key.equals(NODE_TYPES_TITLE)
				&&  !key.equals(RECENT_QSOS_TITLE)
				&&  o instanceof Map
					) {
					@SuppressWarnings("unchecked")
				    int nCount = getMapSizeRecursive((Map<String, Object>)o);
					if (nCount == 1) {
					    headerItem.subtitle = "1 " + getString(R.string.node);
					}
					else {
						headerItem.subtitle = nCount + " " + getString(R.string.nodes);
					}
				}
				
				// The icon depends on the level being shown, not on the key: top-level and
				// grouping levels use the web drawable, and deeper levels use getFlagImage for the
				// header's title.
				if (baseTitle.equals(INITIAL_TITLE)
				||  baseTitle.equals(LOCATIONS_TITLE)
				||  baseTitle.equals(NODE_TYPES_TITLE)
				||  baseTitle.equals(RECENT_QSOS_TITLE)
				||  baseTitle.equals(UNITED_STATES)
					) {
					headerItem.icon = getResources().getDrawable(R.drawable.web);
				}
				else {
				    headerItem.icon = getFlagImage(headerItem.title, this);
				}
				resultList.add(headerItem);
			}
		}
		
	    // sort the list
		if (!baseTitle.equals(RECENT_QSOS_TITLE)) {
		    Collections.sort(resultList, new TreeEntrySorter());
		}
		
		return resultList;
	}
	
	class QuavoNoBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (DEBUG) Log.d(TAG, "broadcast onReceive(" + intent.getAction() + ")");
			
			if (intent.getAction().equals("org.quavono.android.STATION_LIST_COMPLETE")) {
				// A missing "success" extra counts as success. On failure the old tree stays, but
				// the dialog is still dismissed.
				boolean fSuccess = intent.getBooleanExtra("success", true);
				if (fSuccess) {
				    // The view returns to the root before the swap because the old path may not
				    // exist in the new tree; the list is then built from the root (null path).
				    popToTop();
					treeRoot = QuavoNo.getService().getStationTree();
					List<Object> itemList = getItemListFromPathSegments(null);
				    updateListAdapter(itemList);
				}
				if (progressDialog != null) {
				    progressDialog.dismiss();
				}
				progressDialog = null;
			}
			else if (intent.getAction().equals("org.quavono.android.UPDATE_RECENT_QSOS")) {
				refreshRecentQSOs();
			}
		}
	}

	/**
	 * Stations sort by callsign and headers by title, so both appear in one order.
	 * String.compareTo is case-sensitive, so "Z" comes before "a"; a null on either side counts as
	 * equal.
	 */
	static class TreeEntrySorter implements Comparator<Object> {
		@Override
		public int compare(Object object1, Object object2) {
			String s1;
			String s2;
			if (object1 == null || object2 == null) {
				return 0;
			}
			if (object1 instanceof StationEntry) {
				s1 = ((StationEntry)object1).callsign;
			}
			else if (object1 instanceof TreeHeaderItem) {
				s1 = ((TreeHeaderItem)object1).title;
			}
			else {
				s1 = object1.toString();
			}
			if (object2 instanceof StationEntry) {
				s2 = ((StationEntry)object2).callsign;
			}
			else if (object2 instanceof TreeHeaderItem) {
				s2 = ((TreeHeaderItem)object2).title;
			}
			else {
				s2 = object2.toString();
			}
			return s1.compareTo(s2);
		}
	}
}
