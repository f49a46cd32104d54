/*
 * Multi-select preference listing languages supplied by CQClient, with display names as entries
 * and language codes as values. If the client has no list yet, the preference offers only English
 * ("en") and asks the client to fetch the list, filling in the real entries when the fetch
 * completes. On a fetch error the placeholder stays. The summary reports how many languages are
 * selected.
 */
package org.quavono.android;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.quavono.client.CQClient;

public class LanguagePickerPreference extends MultiSelectListPreference {

	public LanguagePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		CQClient cqClient = CQClient.getInstance(getContext());
		List<CQClient.Language> languages = cqClient.getLanguageList();

		if (languages == null) {
			setEntries(new CharSequence[]{"English"});
			setEntryValues(new CharSequence[]{"en"});
			cqClient.fetchLanguagesList(new CQClient.JSONFetchStatus() {
				@Override
				public void onFetchComplete() {
					loadList(cqClient.getLanguageList());
				}

				@Override
				public void onFetchError(String message) {
				}
			});
		} else {
			loadList(languages);
		}
	}

	/**
	 * A null list is ignored. Names and codes are added in the same loop, so entry i always
	 * matches value i.
	 */
	void loadList(List<CQClient.Language> languages) {
		if (languages != null) {
			List<CharSequence> entries = new ArrayList<>();
			List<CharSequence> entryValues = new ArrayList<>();

			for (CQClient.Language language : languages) {
				entries.add(language.name);
				entryValues.add(language.code);
			}
			setEntries(entries.toArray(new CharSequence[0]));
			setEntryValues(entryValues.toArray(new CharSequence[0]));
		}
	}

	@Override
	public CharSequence getSummary() {
		Set<String> vals = getValues();

		if (vals != null) {
			if (vals.size() == 0) {
				// An empty selection counts as English, so the summary never reads "0 selected". The
				// stored selection itself is left as it is.
				vals = Collections.singleton("en");
			}
			// For example, selecting "en" and "de" gives "2 selected", and an empty selection
			// gives "1 selected".
			return vals.size() + " selected";
		} else {
			return "";
		}
	}
}
