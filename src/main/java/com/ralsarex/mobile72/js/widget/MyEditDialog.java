/*
 * Reuses MyCommonDialog's frame with its own layout, adds a length-limited input, and exposes that
 * input through getEditView so the OK listener can read it.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import com.ralsarex.mobile72.sz.R;

/**
 * 输入对话框：a title, one input of at most maxLen characters prefilled with text (null leaves it
 * empty, the cursor at its end), a cancel button and an OK button. A button without a listener
 * just closes the dialog (as in MyCommonDialog).
 */
public class MyEditDialog extends MyCommonDialog {

	private EditText etInput;

	public MyEditDialog(Context context, int maxLen, String title, String text, String cancelText,
			String okText) {
		super(context, R.layout.dialog_my_edit, title, cancelText, okText);
		etInput = (EditText) findViewById(R.id.etDialogInput);
		// These filters replace any from the layout and also apply to setText below, so prefilled
		// text longer than maxLen is cut.
		etInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
		if (text != null) {
			etInput.setText(text);
			etInput.setSelection(etInput.getText().length());
		}
	}

	public EditText getEditView() {
		return etInput;
	}
}
