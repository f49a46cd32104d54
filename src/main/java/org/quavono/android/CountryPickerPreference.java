/*
 * Offers a multi-select preference listing every country from ITUPrefix, with "*" as an extra
 * first choice meaning all countries. The constructor sets a short initial list and then replaces
 * it with the full list via loadList; getSummary reports either all countries or the number
 * selected.
 */
package org.quavono.android;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.quavono.web.ITUPrefix;
import org.quavono.web.ITUPrefix.CountryItem;

/**
 * Klasse CountryPickerPreference unterstuetzt die Laender-Auswahl via
 * Multi-Select-Liste.
 */
public class CountryPickerPreference extends MultiSelectListPreference {

	public CountryPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEntries(new CharSequence[] {"(accept all)", "Afghanistan", "Armenia"});
		setEntryValues(new CharSequence[] {"*", "AF", "AR"});
		List<CountryItem> list = Arrays.asList( ITUPrefix.getInstance().getAllCountryItems());
		loadList(list);
	}
	
	/**
	 * Names become entries and codes entry values at matching indexes, so the "*" pair at index 0
	 * shifts each country by one; a null list keeps the current entries.
	 */
	void loadList(List<CountryItem> list) {
		if (list == null)
			return;
		List<CharSequence> lEntries = new ArrayList<>();
		List<CharSequence> lEntryValues = new ArrayList<>();
		lEntries.add("(accept all)");
		lEntryValues.add("*");
		for (CountryItem item: list) {
			lEntries.add(item.sName);
			lEntryValues.add(item.sCode);
		}
		setEntries(lEntries.toArray(new CharSequence[0]));
		setEntryValues(lEntryValues.toArray(new CharSequence[0]));
	}
	
	@Override
	public CharSequence getSummary() {
		Set<String> set = getValues();
		if (set == null)
			return "";
		// An empty selection counts as accepting all; the set from getValues is cleared and given
		// only "*", matching an explicit "(accept all)".
		if (set.contains("*") || set.size() == 0) {
			set.clear();
			set.add("*");
			return "All countries accepted";
		}
		
		// Example: selecting "AF" and "AR" yields "2 selected".
		int n = set.size();
		if (n == 1)
			return "1 selected";
		else
			return n+" selected";
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {

        super.onClick(dialog, which);
   }


}
