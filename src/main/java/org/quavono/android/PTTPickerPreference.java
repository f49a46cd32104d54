/*
 * Dialog preference that stores a push-to-talk key code as an int. The dialog shows a
 * PTTPickerInputView prefilled with the current code. On OK its text is parsed and persisted, and
 * text that is not a number stores 0. On cancel both the field and the stored value stay
 * unchanged.
 */
package org.quavono.android;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import java.util.Objects;

public class PTTPickerPreference extends DialogPreference {
	PTTPickerInputView pickerInput;

	Integer keyCode;

	public PTTPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.layout_ptt_key);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		pickerInput = view.findViewById(R.id.keyCodeInput);
		if (pickerInput != null) {
			if (keyCode != null) {
				pickerInput.setText(Integer.toString(keyCode));
			}
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		Integer key = null;
		if(restorePersistedValue) {
			// Restore existing state
			try {
				// getPersistedInt throws when the stored value has another type, and the catch
				// then falls back to 0.
				key = getPersistedInt(0);
			} catch (Exception e) {
				key = 0;
			}
		} else if (defaultValue != null) {
			// Set default state from the XML attribute
			key = Integer.parseInt(defaultValue.toString());
			if (key != null) {
				persistInt(key);
			}
		}
		if (key != null) {
			keyCode = key;
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if (pickerInput != null) {
				try {
					keyCode = Integer.parseInt(
						Objects.requireNonNull(pickerInput.getText()).toString()
					);
				} catch (NumberFormatException e) {
					// Text that is empty or not a number becomes key code 0.
					keyCode = 0;
				}
				if (keyCode != null) {
					persistInt(keyCode);
				}
			}
		}
	}
}
