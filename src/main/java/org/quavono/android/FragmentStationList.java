package org.quavono.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.quavono.client.QuavoNoApp;
import org.quavono.client.StationEntry;

/**
 * Displays the station list as a hierarchical tree with drill-down navigation.
 * 
 * @see org.quavono.android.QuavoNoService
 */
public class FragmentStationList extends FragmentBaseStationList {
	
	/** Tag for logcat output */
	private static final String TAG = "ActivityStationList";
	
	/** logcat verbosity. Must be above this level */
	public static int LOGLEVEL = QuavoNo.LOGLEVEL; 

	/** Warning output to logcat */
	public static boolean WARN = LOGLEVEL > 0;
	/** Debugging output to logcat */
	public static boolean DEBUG = LOGLEVEL > 1;

	/** Extra for specifying a station tree path title. */
	private static final String EXTRA_ITEM_TITLE = "TITLE";
	
	/** The data adapter */
	IconicAdapter myAdapter;

	/** The screen title */
	TextView titleView;
	
	/** Current back button title */
	String backButtonTitle;

	/** The Back button */
	Button backButton;

	/** 
	 * @var baseUri
	 * The base URI specifies an entry path in the station 
	 * tree and is the base for new URIs generated when 
	 * a tree header item is selected for drill-down. 
	 */
	Uri baseUri;
	/** Title that corresponds to baseUri above */
	String baseTitle;

	/** The saved station tree */
	Map<String, Object> treeRoot;

	/** The current station items */
	private List<Object> stationList = new ArrayList<Object>();
	
	/** Path segments for the starting tree path */
	List<String> pathSegments;

	/** 
	 * Holds paths for the back button.
	 */
	Stack<StationListStackItem> stack = new Stack<StationListStackItem>();
	
	/** Search results */
	Map<String, Object> searchResults = new HashMap<String, Object>();
	
	/** The fetching dialog box */
	private ProgressDialog progressDialog;

	/** such as "Stations", preloaded from string table */
	private String INITIAL_TITLE;	
	private String LOCATIONS_TITLE;	
	private String NODE_TYPES_TITLE;	
	private String RECENT_QSOS_TITLE;	
	private String UNITED_STATES;
	private String SEARCH_RESULTS_TITLE;
	private String CALL_CQ_TITLE;
	
	QuavoNoBroadcastReceiver broadcastReceiver;
	
	boolean fInitialized;

	 
	
	/** Override options menu */
	public boolean onOptionsItemSelected(MenuItem item) { 

 		switch (item.getItemId()) {

		case R.id.action_search:
	    	// call the super class search dispatcher
			Activity activity = getActivity();			
			activity.onSearchRequested();
			return true;
            
		case R.id.refresh:
			popToTop();
			QuavoNoService service = QuavoNo.getService();
			if (null != service) {
				boolean status = service.fetchStationList();
				if (status) {
			        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.loading_station_list));
			        
				}
			}
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	/**
	 * Pop the stack completely. Might be used 
	 * to revert to top after a station list fetch.
	 */
	private void popToTop() {
		
		if (stack.size() > 0) {
			// firstElement is the bottom of the stack, the entry pushed at the root level.
			StationListStackItem sli = stack.firstElement();
			stack.clear();
			baseTitle = sli.title;
			if (null != titleView) titleView.setText(baseTitle);
			baseUri = Uri.parse(sli.uri);
			backButtonTitle = sli.lastTitle;
			
			// Hidden directly, since the root level has no back target.
			if (null != backButton) backButton.setVisibility(View.GONE);
	
			List<Object> stationList = getItemListFromPathSegments(baseUri.getPathSegments());
			updateListAdapter(stationList);
		}
	}
	
	/**
	 * Pop the stack one level
	 */
	private void popStack() {
		
		if (!stack.isEmpty()) {
			StationListStackItem sli = stack.pop();
			baseTitle = sli.title;
			baseUri = Uri.parse(sli.uri);
			backButtonTitle = sli.lastTitle;
			updateTitleViewAndBackButton();
	
			List<Object> stationList = getItemListFromPathSegments(baseUri.getPathSegments());
			updateListAdapter(stationList);
		}
	}

	/**
	 * Re-fetch and cache the recent QSOs
	 */
	private void refreshRecentQSOs() {
		
		QuavoNoService service = QuavoNo.getService();
		Map<String, StationEntry> stationMap = service.getStationMap();
		if (treeRoot != null && stationMap != null) {
			Map<String, Object> recentQSOs = new HashMap<String, Object>();
			List<StationEntry> recentList = QuavoNoApp.getInstance().getConfig().getRecentsList();
			for (StationEntry se : recentList) {
				// A recent contact still in the current station map is shown with its live entry.
				StationEntry entry = stationMap.get(se.callsign);
				if (entry != null) {
					recentQSOs.put(se.callsign, entry);
				} else {
					// Contacts not in the station map keep their recents entry, with its location
					// replaced by the "not logged in" text.
					se.location = getString(R.string.not_logged_in);
					recentQSOs.put(se.callsign, se);
				}
			}
			treeRoot.put(RECENT_QSOS_TITLE, recentQSOs);
			// if currently browsing recent QSOs, update panel
			if (RECENT_QSOS_TITLE.equals(baseTitle)) {
				List<Object> stationList = getItemListFromPathSegments(baseUri.getPathSegments());
				updateListAdapter(stationList);
			}
		}
	}
	
	
    /**
     * Do a search query based on a string entered by the user.
     *
     * @param query text entered by the user
     */
    public void doSearchQuery(String query) {
    	
    	if (DEBUG) Log.d(TAG, "Received search query: " + query);
    	
    	if (query == null)
    		return;
    	
    	// Callsigns are compared as stored, while locations are uppercased, so a query matches
    	// either regardless of its own case.
    	query = query.toUpperCase(Locale.ENGLISH).trim();
    	int queryInt = 0;
    	try {
    		queryInt = Integer.parseInt(query);
    	} catch (NumberFormatException ignored) {
    		// A non-numeric query leaves 0 for the node number comparison.
    		queryInt = 0;
    	}
		
		
        QuavoNoService service = QuavoNo.getService();
        if (null == service || !fInitialized)
        	return;
        Map<String,StationEntry> stationMap = service.getStationMap();
		// The same map object is cleared and refilled on each search, and it is stored in treeRoot
		// under the search results title.
		searchResults.clear();
		if (stationMap != null) {
        	if (DEBUG) Log.d(TAG, "Searching...");
        	Collection<StationEntry> list = stationMap.values();
        	for (StationEntry e : list) {
        		if (e == null)
        			continue;
        		// add entry if list matches anything
        		if (e.callsign.contains(query)
        				|| e.location.toUpperCase(Locale.ENGLISH).contains(query)
						|| e.nodeNum == queryInt) {
        			searchResults.put(e.callsign, e);
        		}
        	}
        	if (DEBUG) Log.d(TAG, "Search complete.");
        	if (treeRoot != null) {
        		treeRoot.put(SEARCH_RESULTS_TITLE, searchResults);
        	}
        	// reset stations view to top of stack and search for station
    		// user should not need to go back to view results
        	stack.clear();
    		baseUri = Uri.fromParts("quavono", "/", ""); // all quavono URIs should be like this
            StationListStackItem item = new StationListStackItem();
            item.title = INITIAL_TITLE;
            item.uri = baseUri.toString();
            item.lastTitle = null;
            stack.push(item);
        	String nextTitle = SEARCH_RESULTS_TITLE;
        	Uri uri = Uri.withAppendedPath(baseUri, nextTitle);
    		// Set before updateTitleViewAndBackButton so the back button reads "< Stations".
    		backButtonTitle = INITIAL_TITLE;
            baseTitle = nextTitle;
            baseUri = uri;
            updateTitleViewAndBackButton();

        	List<Object>stationList = getItemListFromPathSegments(baseUri.getPathSegments());
        	updateListAdapter(stationList);
        	
        }
    }
	
	 
	/** Called when the fragment is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

		if (DEBUG)
			Log.d(TAG, "onCreate()");
		
		fInitialized = false;
		
		RECENT_QSOS_TITLE = getString(R.string.recent_qsos);
		INITIAL_TITLE = getString(R.string.stations);
		LOCATIONS_TITLE = getString(R.string.locations);
		NODE_TYPES_TITLE = getString(R.string.node_types);
		UNITED_STATES = getString(R.string.united_states);
		SEARCH_RESULTS_TITLE = getString(R.string.search_results);
		CALL_CQ_TITLE = "Call CQ";
		
        // register receiver for station list completion
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.quavono.android.STATION_LIST_COMPLETE");
        filter.addAction("org.quavono.android.UPDATE_RECENT_QSOS");
        broadcastReceiver = new QuavoNoBroadcastReceiver();
        // Not exported, so only broadcasts from within this app reach the receiver. It stays
        // registered until onDestroy.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		

		// this fragment contributes items to the options menu
		setHasOptionsMenu(true);
	
		
		// determine what Activity created us
		Intent intent = getActivity().getIntent(); 

		// A URI in the launching intent takes precedence over any saved state.
		if (intent.getData() != null) {
	        baseUri = intent.getData();
	        pathSegments = baseUri.getPathSegments();
	       
	        baseTitle = intent.getStringExtra(EXTRA_ITEM_TITLE);   	
	        
		} else if (savedInstanceState != null) {
			// try to restore old state from savedInstanceState
		
	        String uriString = savedInstanceState.getString("baseUri");
			if (uriString != null) {
				baseUri = Uri.parse(uriString);
				pathSegments = baseUri.getPathSegments();
			}
			
			baseTitle = savedInstanceState.getString("baseTitle");
			
			backButtonTitle = savedInstanceState.getString("backButtonTitle");

			Serializable stackObj = savedInstanceState.getSerializable("stack");
			// A stack that came back from the parcel as an ArrayList is logged and its entries
			// put back on the empty initial stack.
			try {
				stack = (Stack<StationListStackItem>) stackObj;
			} catch (Throwable t) {
				Log.w(TAG, "restoring savedInstanceState: " + t.toString());
				if (stackObj instanceof ArrayList<?>) {
					ArrayList<?> ar = (ArrayList<?>)stackObj;
					for (Object item : ar) {
						Log.i(TAG, item.toString());
						stack.add((StationListStackItem) item);
					}
				}
				
			}
		}
		  
		// With neither intent data nor saved state, the screen starts at the root titled
		// "Stations".
		if (baseTitle == null) {
			baseTitle = INITIAL_TITLE;
		}
	}

	
	
	/** If the system is terminating us, save any in-progress data here */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (DEBUG) Log.d(TAG, "onSaveInstanceState()");
		
		// These keys must match the ones read back in onCreate.
		if (baseUri != null)
			savedInstanceState.putString("baseUri", baseUri.toString());
		savedInstanceState.putString("baseTitle", baseTitle);
		savedInstanceState.putString("backButtonTitle", backButtonTitle);
		savedInstanceState.putSerializable("stack", stack);
	}


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.station_list_menu, menu);
    }

    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 

        // Inflate the layout for this fragment 
        return inflater.inflate(R.layout.layout_stationlist, container, false); 
    } 
    
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
    	
    	super.onViewCreated(v, savedInstanceState);
		titleView = (TextView) v.findViewById(R.id.list_title);
		titleView.setText(R.string.stations);
		backButton = (Button) v.findViewById(R.id.back_button);
		backButton.setVisibility(View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popStack();
			}
			
		});
		myAdapter = new IconicAdapter(getActivity(), R.layout.layout_stationlist_item, stationList);
		setListAdapter(myAdapter);
    }
    
	/** Called after onCreate(). */
	@Override
	public void onStart() {
		if (DEBUG) Log.d(TAG, "onStart()");
		super.onStart();
		
        QuavoNoService service = QuavoNo.getService();
        // The tree is loaded only once per fragment instance. Until then fInitialized stays false
        // and search queries are ignored.
        if (service != null && ! fInitialized) {
        	
	        // get station tree
	        treeRoot = service.getStationTree();

	    	List<Object> stationList = getItemListFromPathSegments(pathSegments);
	    	updateListAdapter(stationList);
	    	fInitialized = true;
        }

    	updateTitleViewAndBackButton();

	}
	
	 
	
	/** Always paired with onResume() */
	@Override
	public void onPause() {
		super.onPause();
		if (DEBUG) Log.d(TAG, "onPause()");
	}

	
	
	/** Always paired with onPause() */
	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG) Log.d(TAG, "onResume()");
	}

	
	
	/** paired with onStart() */
	@Override
	public void onStop() {
		super.onStop();
		if (DEBUG) Log.d(TAG, "onStop()");
	}

	
	
	/** Invoked by the framework before the fragment is destroyed. Always paired with onCreate() */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (DEBUG) Log.d(TAG, "onDestroy()");
		
		Activity activity = getActivity();
        // Pairs with the registration in onCreate.
        activity.unregisterReceiver(broadcastReceiver);
	}

	
	
	/**
	 * Repopulate the adapter from the station list and redraw it
	 * 
	 * @param dataList a list of items to populate this view
	 */
    private void updateListAdapter(List<Object> dataList) {
		
    	if (myAdapter == null) {
			Log.w(TAG, "myAdapter is null");
			return;
		}
	     
	    myAdapter.clear();
	     
	     if (dataList != null) {
	    	 if (DEBUG) Log.d(TAG, "Repopulating adapter...");
			 for (Object item : dataList) {
				 if (item == null)
					 continue;
				 // Both branches add the item; only null entries are skipped.
				 if (item instanceof StationEntry) {
					 myAdapter.add(item);
				 } else {
					 myAdapter.add(item);
				 }
			 }

			 if (DEBUG) Log.d(TAG, "Repopulate complete.");
		 }
    }
 

    /**
     * Sorts tree root items in a defined order.
     */
    static class TreeRootSorter implements Comparator<Object> {


		String[] sort = {"*ECHOTEST*", "Locations", "Repeaters", "Links", "Conferences", "Users", "Recent QSOs", "Call CQ"};
    	List<String> sortList = Arrays.asList(sort);
    	
		@Override
		public int compare(Object arg0, Object arg1) {
			
			// If either item is null the pair counts as equal.
			if (arg0 != null && arg1 != null) {
				String name1, name2;
				if (arg0 instanceof StationEntry)
					name1 = ((StationEntry)arg0).callsign;
				else if (arg0 instanceof TreeHeaderItem)
					name1 = ((TreeHeaderItem)arg0).title;
				else
					name1 = arg0.toString();
				if (arg1 instanceof StationEntry)
					name2 = ((StationEntry)arg1).callsign;
				else if (arg1 instanceof TreeHeaderItem)
					name2 = ((TreeHeaderItem)arg1).title;
				else
					name2 = arg1.toString();
						
	    		// Names missing from sortList get index -1, so they sort ahead of every listed
	    		// name and keep their relative order, since Collections.sort is stable.
	    		int index1 = sortList.indexOf(name1);
	    		int index2 = sortList.indexOf(name2);
	    		if (index1 < index2)
	    			return -1;
	    		else if (index1 > index2)
	    			return 1;
			}
    		return 0;

		}		
    }

    

    /**
     * Sort tree entries alphabetically. Handles
     * both TreeHeaderItem and StationEntry.
     */
    static class TreeEntrySorter implements Comparator<Object> {

		@Override
		public int compare(Object arg0, Object arg1) {
			if (arg0 != null && arg1 != null) {
				String name1;
				if (arg0 instanceof StationEntry)
					name1 = ((StationEntry)arg0).callsign;
				else if (arg0 instanceof TreeHeaderItem)
					name1 = ((TreeHeaderItem)arg0).title;
				else
					name1 = arg0.toString();
				
				String name2;
				if (arg1 instanceof StationEntry)
					name2 = ((StationEntry)arg1).callsign;
				else if (arg1 instanceof TreeHeaderItem)
					name2 = ((TreeHeaderItem)arg1).title;
				else
					name2 = arg1.toString();
				
				// Plain String.compareTo is case-sensitive, so uppercase names sort before
				// lowercase ones.
				return name1.compareTo(name2);
			}
			
			return 0;
		}

    }
	
	
    /**
     * Broadcast listener
     */
    class QuavoNoBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (DEBUG) 
				Log.d(TAG, "broadcast onReceive(" + intent.getAction() + ")");

				if (intent.getAction().equals("org.quavono.android.STATION_LIST_COMPLETE")) {
		    	 
			    	// this is just a notification that station list update has completed.
					// we now need to get it from the service and put it in this activity's 
					// data structures and pop the drill-down stack to the top-level view.
					boolean success = intent.getBooleanExtra("success", true);
					// A missing "success" extra counts as success. On failure the old tree and the
					// current drill-down position are kept.
					if (success) { // else try using the old list
						// Resets navigation against the old tree first; the list is then rebuilt
						// from the root of the newly fetched tree.
						popToTop();
						treeRoot = QuavoNo.getService().getStationTree();
						fInitialized = true;
			    		List<Object> list = getItemListFromPathSegments(null);
			    		updateListAdapter(list);
			    	}
					
					// The dialog is dismissed whether or not the fetch succeeded.
					if (progressDialog != null)
						progressDialog.dismiss();
					
					progressDialog = null;
				} else if (intent.getAction().equals("org.quavono.android.UPDATE_RECENT_QSOS")) {
					refreshRecentQSOs();
				}
		}
    }
    

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
		// The position indexes stationList, the same list handed to IconicAdapter in
		// onViewCreated, so rows and items line up only while the adapter keeps filling that list.
		Object item = stationList.get(position);
    	if (item instanceof String) {
    		mCallback.onSpecialItemSelected((String)item);
    	} else if (item instanceof StationEntry) { // station tapped
    		StationEntry entry = (StationEntry)item;
    		// Now trigger a tap on the node row
	        // notify the parent activity
	        mCallback.onStationSelected(entry.callsign, entry.location, entry.nodeNum);
    	} else {
	        
			// drill down to sub-list
	        // Get the title of the "subtree" we just tapped on
	        TreeHeaderItem treeHeader = (TreeHeaderItem) stationList.get(position);    
	        String nextTitle = treeHeader.title;
	        // "Call CQ" appears as a header but is handed to the callback instead of being drilled
	        // into.
	        if (nextTitle.equals(CALL_CQ_TITLE)) {
				mCallback.onSpecialItemSelected(nextTitle);
	        } else {
		        if (baseUri == null) {
		    		// This is the starting screen. baseUri will be null.				
		    		baseUri = Uri.fromParts("quavono", "/", ""); // all quavono URIs should be like this
		        }      
		
		        // The tapped title becomes a new path segment; getItemListFromPathSegments later
		        // looks it up as a key at that level of treeRoot.
		        Uri uri = Uri.withAppendedPath(baseUri, nextTitle);

				// The current level is pushed before any field changes, so popStack can restore
				// title, URI and back-button caption exactly as they were.
				StationListStackItem sli = new StationListStackItem();
				sli.title = baseTitle;
				sli.uri = baseUri.toString();
				sli.lastTitle = backButtonTitle;
				stack.push(sli);
		
				backButtonTitle = baseTitle;
				
				baseTitle = nextTitle;
				baseUri = uri;
				
		        updateTitleViewAndBackButton();

				List<Object>stationList = getItemListFromPathSegments(baseUri.getPathSegments());
		    	updateListAdapter(stationList);
	        }
    	}
    }

    
    
    /** Set the screen title and back button visibilities */
    private void updateTitleViewAndBackButton() {

    	titleView.setText(baseTitle);

    	// The back button is shown only with a non-empty caption. A previous title of "Locations"
    	// reads "< Locations".
    	if (backButtonTitle != null && backButtonTitle.length() > 0) {
			backButton.setText("< " + backButtonTitle);
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.GONE);
		}  		
       
    }
    
    
   /** Get a station list from a path, as represented by path segments from a URI */
    @SuppressWarnings("unchecked")
	private List<Object> getItemListFromPathSegments(List<String> pathSegments) {	
    	
		Map<String, Object> currentRoot = treeRoot;
    	
		// Returns null before the service has supplied a tree; updateListAdapter then just clears
		// the adapter.
		if (currentRoot == null)
			return null;

		// A null list of segments yields the root level.
		if (pathSegments != null) {
			
	        for (String segment : pathSegments) {
	        	Map<String, Object>branchRoot = (Map<String, Object>) currentRoot.get(segment);
	        	// An unknown segment stops the walk and the deepest level reached so far is
	        	// listed, rather than returning nothing.
	        	if (branchRoot == null) {
	        		Log.e(TAG, "Path segment not found: \"" + segment + "\" in list containing " + pathSegments.size() + " item(s)");
	        		break;
	        	}
	        	else
	        		currentRoot = branchRoot;
	        }
		}
		
		List<Object> list = new ArrayList<Object>();
    	Object key, value;
    	TreeHeaderItem item;
    	int count;
    	
    	// add items to list
		for (Iterator<String> it = currentRoot.keySet().iterator(); it.hasNext(); ) {
			key = it.next();
			value = currentRoot.get(key);
    			
			// check data type
    		if (value instanceof StationEntry) {
    			list.add(value);
    		} else {				
    			item = new TreeHeaderItem(); // create new header item
    								
    			item.title = (String) key;

    			// skip subtitles for some items
    			if (! (key.equals(LOCATIONS_TITLE) ||  key.equals(NODE_TYPES_TITLE)
    					|| key.equals(RECENT_QSOS_TITLE)
    					|| key.equals(SEARCH_RESULTS_TITLE)
    					|| key.equals(CALL_CQ_TITLE))) {
    	    			// Count example: a region map holding three stations across its sub-maps
    	    			// gives "3 nodes"; exactly one gives "1 node".
    	    			if (value instanceof Map<?, ?>) { 
    						count = getMapSizeRecursive((Map<String, Object>) value);

    	    				if (count == 1)
    	    					item.subtitle = "1 " + getString(R.string.node);
    	    				else
    	    					item.subtitle = count + " " + getString(R.string.nodes);
    					}
    			}
    			// add icons for root tree items like "users" and "repeaters"
    			// or for certain locations
    			if (baseTitle.equals(INITIAL_TITLE)
    					|| baseTitle.equals(LOCATIONS_TITLE)
    					|| baseTitle.equals(NODE_TYPES_TITLE)
    					|| baseTitle.equals(RECENT_QSOS_TITLE)
    					|| baseTitle.equals(SEARCH_RESULTS_TITLE)
        					|| baseTitle.equals(UNITED_STATES)
    					|| baseTitle.equals(CALL_CQ_TITLE)) {
    				item.icon = getResources().getDrawable(R.drawable.web);
    			} else {
    				item.icon = getFlagImage(item.title, getActivity());
    			}
				list.add(item);
    		}
    	}
		
    	// For the root tree, sort uses a pre-defined order
    	if (currentRoot == treeRoot)
    		Collections.sort(list, new TreeRootSorter());
    	else
        	Collections.sort(list, new TreeEntrySorter());
    	
 		return list;
    }
    
}
