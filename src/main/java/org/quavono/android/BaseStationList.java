/*
 * Base list screen for browsing stations, showing three kinds of rows through IconicAdapter:
 * StationEntry rows, plain String message rows and TreeHeaderItem group headers. Each row's icon
 * is chosen from the station's node type or the header title. getMapSizeRecursive counts stations
 * in a nested map, and getFlagImage loads a country flag from the app assets.
 */
package org.quavono.android;

import android.app.Activity;
import android.app.ListActivity;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.quavono.client.StationEntry;

public class BaseStationList extends ListActivity {
	private static final String TAG = "BaseStationList";
    public static int LOGLEVEL = QuavoNo.LOGLEVEL;
    public static boolean WARN  = LOGLEVEL > 0;
    public static boolean DEBUG = LOGLEVEL > 1;

	IconicAdapter myAdapter;
	TextView titleView;
	
	/**
	 * Group header row: title and subtitle text, plus an icon used when the title has no built-in
	 * icon.
	 */
	static class TreeHeaderItem {
		public String title;
		public String subtitle;
		public Drawable icon;
	}

	static class StationListStackItem {
		public Uri uri;
		public String title;
		public String lastTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Recursively counts and returns the number of StationEntries in a given
	 * Map (must not contain Maps which contain itself). Sub-maps stored under
	 * the "all areas" key are not descended into.
	 */
	@SuppressWarnings("unchecked")
	public int getMapSizeRecursive(Map<?,?> m) {
		// Example: {"A": {x: entry, y: entry}, all-areas: {z: entry}, "w": entry} counts 3,
		// because the all-areas sub-map is skipped.
		int n=0;
		String allAreas = getString(R.string.all_areas);
		
		for (Map.Entry<?, ?> e : m.entrySet()) {
			// Every key must be a String, or the cast throws ClassCastException. Values that are
			// neither Maps nor StationEntries are ignored.
			String k = (String)e.getKey();
			Object o = e.getValue();
			if (o instanceof Map && !k.equals(allAreas)) {
				n += getMapSizeRecursive((Map<?,?>) o);
			} else if (o instanceof StationEntry){
				n++;
			}
		}
		
		return(n);
	}
	
    public static Drawable getFlagImage(String country, Activity act) {
		// Spaces become hyphens, so "United States" loads "flags/United-States-Flag-32.png".
		String fn = "flags/" + country.replace(' ', '-') + "-Flag-32.png";
		AssetManager am = act.getAssets();
		try {
			InputStream ist = am.open(fn);
			try {
				// The finally block closes the stream even if decoding throws.
				return Drawable.createFromStream(ist, fn);
			} finally {
				ist.close();
			}
		} catch (IOException ioe) {
			Log.e(TAG, "Flag for country \"" + country + "\" not loaded: " + ioe.toString());
		}
    	// Returns null when the asset cannot be opened or read, so callers get no flag.
    	return null;
    }

	class IconicAdapter extends ArrayAdapter<Object> {
		/**
		 * Layout resource inflated for each new row.
		 */
		int resource;

		public IconicAdapter(Activity context, int resource, List<Object> objects) {
			super(context, resource, objects);
			this.resource = resource;
		}

		public View getView(int position, final View convertView,
				final ViewGroup parent) {
			Object bo = getItem(position);
			LinearLayout itemView;
			
			// If convertView is null, a new row is created.
			if (convertView == null) {
				// Inflate the row layout into a new LinearLayout.
				itemView = new LinearLayout(getContext());
				LayoutInflater inflater = getLayoutInflater();
				// With attachToRoot true, the row's views are placed inside itemView. Recycled
				// convertViews come from this method, so casting them to LinearLayout holds.
				inflater.inflate(resource, itemView, true);
			} else {
				itemView = (LinearLayout) convertView;
			}

			TextView label = (TextView) itemView.findViewById(R.id.label);
			TextView subLabel = (TextView) itemView.findViewById(R.id.sublabel);
			ImageView icon = (ImageView) itemView.findViewById(R.id.icon);

			if (bo instanceof StationEntry) {
				StationEntry se = (StationEntry) bo;
				label.setText(se.callsign);
				subLabel.setText(se.location);
				// Picks the icon from the node type given by the callsign. Other types set no
				// icon.
				switch (StationEntry.getNodeType(se.callsign)) {
				case NODE_TYPE_USER:
					icon.setImageResource(R.drawable.usergreen);
					break;
				case NODE_TYPE_SYSOP:
					icon.setImageResource(R.drawable.sysop);
					break;
				case NODE_TYPE_REPEATER:
					icon.setImageResource(R.drawable.repeater);
					break;
				case NODE_TYPE_CONFERENCE:
					icon.setImageResource(R.drawable.group);
					break;
				default:
					break;
				}
			} else if (bo instanceof String) {
				// Message rows show only the sublabel, with the label and icon blanked.
				icon.setImageDrawable(null);
				label.setText("");
				subLabel.setText((String) bo);
			} else if (bo instanceof TreeHeaderItem) {
				TreeHeaderItem hdr = (TreeHeaderItem)bo;
				label.setText(hdr.title);
				subLabel.setText(hdr.subtitle);
				// These four header titles use built-in icons. Any other title falls back to
				// hdr.icon, which may be null.
				if (hdr.title.equals("Conferences")) {
					icon.setImageResource(R.drawable.group);
				} else if (hdr.title.equals("Links")) {
					icon.setImageResource(R.drawable.sysop);
				} else if (hdr.title.equals("Repeaters")) {
					icon.setImageResource(R.drawable.repeater);
				} else if (hdr.title.equals("Users")) {
					icon.setImageResource(R.drawable.usergreen);
				} else {
					icon.setImageDrawable(hdr.icon);
				}
			}
			return itemView;
		}
	}


}
