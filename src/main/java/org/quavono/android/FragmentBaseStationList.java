/*
 * Shows station lists in a ListFragment, where IconicAdapter renders three kinds of item
 * (StationEntry, plain String and TreeHeaderItem) as a label, a sublabel and an icon inside a row
 * layout that subclasses choose. onAttach stores the host activity as mCallback, so subclasses can
 * report selections through FragmentStationListListener. Subclasses assign titleView and myAdapter
 * themselves. Two helpers stand apart from the adapter: getMapSizeRecursive counts the stations in
 * a nested map, and getFlagImage loads a country flag drawable from the assets.
 */
package org.quavono.android;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.quavono.client.StationEntry;

public class FragmentBaseStationList extends ListFragment 
{
	private static final String TAG = "BaseStationList";
	
	/**
	 * Copied from QuavoNo.LOGLEVEL once, at class load. WARN is true above 0 and DEBUG above 1,
	 * and neither changes if LOGLEVEL is changed later.
	 */
	public static int LOGLEVEL = QuavoNo.LOGLEVEL;
	public static boolean WARN = LOGLEVEL > 0;
	public static boolean DEBUG = LOGLEVEL > 1;
	
	/**
	 * Serializable with a fixed serialVersionUID of 1, so serialized instances stay compatible
	 * while these three string fields are unchanged.
	 */
	static class StationListStackItem implements Serializable 
	{
		private static final long serialVersionUID = 1L;
		public String title;
		public String uri;
		public String lastTitle;
	}

	/**
	 * Header row for the adapter. For four fixed titles, getView picks the icon from the title and
	 * ignores the icon field.
	 */
	static class TreeHeaderItem 
	{
		public String title;
		public Drawable icon;
		public String subtitle;
	}

	/*
	 * Container Activity must implement this interface
	 */
	public interface FragmentStationListListener 
	{
		public void onSpecialItemSelected(String title);

		/**
		 * FragmentFavorites.onListItemClick calls this with the entry's callsign, location and
		 * nodeNum.
		 */
		public void onStationSelected(String callsign, String location, int nodeNum);
	}

	/**
	 * Stays null when the host activity does not implement FragmentStationListListener, because
	 * onAttach only prints the cast failure.
	 */
	protected FragmentStationListListener mCallback;
	/**
	 * Neither titleView nor myAdapter is set here; subclasses assign both in their onViewCreated.
	 */
	TextView titleView;
	IconicAdapter myAdapter;
	
	public FragmentBaseStationList() 
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		try {
			mCallback = (FragmentStationListListener) activity;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts StationEntry leaves in a nested map. It recurses into every Map value except the one
	 * whose key equals the all_areas string, so stations under that key are not counted, and it
	 * ignores values that are neither a Map nor a StationEntry. Every key must be a String or the
	 * cast throws ClassCastException. Example: {"A":{"x":e,"y":e}, all_areas:{"x":e}, "z":e} gives
	 * 2 + 0 + 1 = 3.
	 */
	public int getMapSizeRecursive(Map<?,?> map)
	{
		int totalSize = 0;
		
		String allAreasLabel = getString(R.string.all_areas);
		for(Map.Entry<?, ?> entry : map.entrySet()) {
			String mapKey=(String)entry.getKey();
			Object mapValue=entry.getValue();
			if ((mapValue instanceof Map<?,?>) && !mapKey.equals(allAreasLabel))
				totalSize += getMapSizeRecursive((Map<?,?>)mapValue);
			else if (mapValue instanceof StationEntry)
				totalSize++;
		}
		
		return totalSize;
	}

	/**
	 * Used for static method. Get flag for displaying "Monaco" or " South Korea" for example.
	 * @param country Name of the country.
	 * @param context Used to fetch the flag image from the assets
	 * @return The drawable. If not found, return null.
	 */
	static public Drawable getFlagImage(String country, Activity context) {
		Drawable ret = null;

		// Spaces become hyphens, so "South Korea" maps to flags/South-Korea-Flag-32.png, relative
		// to the assets root.
		String fileName = "flags/" + country.replace(' ', '-') + "-Flag-32.png";
		AssetManager assetManager = context.getAssets();

		try {
			InputStream istr = assetManager.open(fileName);
			// The finally block closes the stream even if decoding throws. An IOException from
			// opening or closing is caught below.
			try {
				ret = Drawable.createFromStream(istr, fileName);
			} finally {
				istr.close();
			}
		} catch (IOException e) {
			// A missing or unreadable asset is logged and returned as null rather than thrown, so
			// callers must handle null.
			Log.e(TAG, "Flag for country \"" + country + "\" not loaded: " + e.toString());
			return null;
		}
		return ret;
	}
	
	class IconicAdapter extends ArrayAdapter<Object> 
	{
		/**
		 * The layout id inflated for each new row. It must contain views with the ids label,
		 * sublabel and icon, which getView looks up on every call.
		 */
		int resource;
		
		public IconicAdapter(Activity context, int layoutId, List<Object> data) 
		{
			super(context, layoutId, data);
			resource = layoutId;
		}
		
		/**
		 * New rows are a LinearLayout wrapper with the resource layout inflated into it
		 * (attachToRoot true). That is why casting a recycled convertView to LinearLayout holds.
		 * The three child views are then filled according to the item's runtime type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Object thisItem = this.getItem(position);

			LinearLayout vitem = null;

			if (convertView == null) {
				vitem = new LinearLayout(getContext());
				FragmentActivity host = getActivity();
				// Inflation uses the host activity's inflater, so it happens only while the
				// fragment has an activity.
				if(host != null)
				{
					LayoutInflater inflater = host.getLayoutInflater();
					inflater.inflate(resource, vitem, true);
				}
			} 
			else {
				vitem = (LinearLayout) convertView;
			}

			TextView label = (TextView) vitem.findViewById(R.id.label);
			TextView sublabel = (TextView) vitem.findViewById(R.id.sublabel);
			ImageView icon = (ImageView) vitem.findViewById(R.id.icon);

			if (thisItem instanceof StationEntry) 
			{
				StationEntry entry = (StationEntry) thisItem;

				label.setText(entry.callsign);
				sublabel.setText(entry.location);
				// The icon follows the node type that StationEntry derives from the callsign
				// string alone.
				switch (StationEntry.getNodeType(entry.callsign)) 
				{
				case NODE_TYPE_SYSOP:
					icon.setImageResource(R.drawable.sysop);
					break;
				case NODE_TYPE_CONFERENCE:
					icon.setImageResource(R.drawable.group);
					break;
				case NODE_TYPE_REPEATER:
					icon.setImageResource(R.drawable.repeater2);
					break;
				case NODE_TYPE_USER:
					icon.setImageResource(R.drawable.usergreen);
					break;
				}
			} else if (thisItem instanceof String) 
			{
				// Zero-length string means an empty item (but with a height)
				String s = (String) thisItem;
				// The label is emptied so the string shows only in the sublabel line, with no icon.
				icon.setImageDrawable(null);
				label.setText("");
				sublabel.setText(s);
			} else if (thisItem instanceof TreeHeaderItem) {
				TreeHeaderItem item = (TreeHeaderItem) thisItem;
				label.setText(item.title);
				sublabel.setText(item.subtitle);
				// The four category titles get a fixed icon and an emptied sublabel, which
				// overrides the subtitle set just above. Any other title keeps its subtitle and
				// shows item.icon; a null icon clears the image.
				if (item.title.equals("Conferences")) {
					icon.setImageResource(R.drawable.group);
					sublabel.setText("");
				} else if (item.title.equals("Links")) {
					icon.setImageResource(R.drawable.sysop);
					sublabel.setText("");
				} else if (item.title.equals("Repeaters")) {
					icon.setImageResource(R.drawable.repeater2);
					sublabel.setText("");
				} else if (item.title.equals("Users")) {
					icon.setImageResource(R.drawable.usergreen);
					sublabel.setText("");
				} else {
					icon.setImageDrawable(item.icon);
				}
			}

			return vitem;
		}
	}
	
}	// end of FragmentBaseStationList class
