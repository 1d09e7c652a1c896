package com.velrilia.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Caps an EditText at a number of characters and shows the count as "n/max" in a TextView.
 */
public class InputLengthController {

	public void config(EditText editText, final int maxLength, final TextView countView) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		countView.setText(editText.length() + "/" + maxLength);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				countView.setText(s.length() + "/" + maxLength);
			}
		});
	}
}
