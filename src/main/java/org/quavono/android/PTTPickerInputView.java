/*
 * Text field that captures key presses instead of typing them: any key code of 100 or more
 * replaces the text with that number and is consumed, while lower codes are handled normally.
 */
package org.quavono.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class PTTPickerInputView extends AppCompatEditText {
	public PTTPickerInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode >= 100) {
			this.setText(Integer.toString(keyCode));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
