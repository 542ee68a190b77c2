/*
 * Wraps a plain Dialog that shows custom_dialog_layout in a transparent window, so only the
 * layout's own panel is visible. The setters only store the title, message and buttons. show fills
 * the prompt parts of the layout from them, unless setCustomView has put a layout in, in which
 * case the prompt is never built. The dismiss listener set in the constructor hides the soft
 * keyboard of the EditText given to setHideKeyBoard.
 */
package com.ralsarex.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.ui.R;

/**
 * 自定义对话框。
 * <p>
 * Two forms: a prompt with title, message and up to two buttons (set through the chained
 * setters, shown on {@link #show()}), or a custom view put into the layout's custom view
 * container by {@link #setCustomView(int)}. Its views can be looked up with
 * {@link #findViewById(int)} right after setCustomView. The layout's parts other than
 * {@code dialog_layout} are read through the app R, where the layout declares them.
 */
public class CustomDialog {

	private final Context mContext;
	private final Dialog mDialog;

	private View mCustomView;
	private String mTitle;
	private String mMessage;
	private String mPositiveText;
	private String mNegativeText;
	private DialogInterface.OnClickListener mPositiveListener;
	private DialogInterface.OnClickListener mNegativeListener;
	private EditText mHideKeyBoardEdit;

	public CustomDialog(Context context) {
		this(context, false);
	}

	/**
	 * @param isTrans true: the panel has no background, the custom view draws its own (bottom
	 *                sheets); false: the content sits on the layout's white panel
	 */
	public CustomDialog(Context context, boolean isTrans) {
		mContext = context;
		mDialog = new Dialog(context);
		// Android requires window features to be requested before setContentView, so this line
		// must stay above the next two.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(context).inflate(R.layout.custom_dialog_layout, null);
		mDialog.setContentView(root);
		LinearLayout dialogLayout = (LinearLayout) mDialog.findViewById(R.id.dialog_layout);
		Window window = mDialog.getWindow();
		// A transparent window background removes the default dialog frame, leaving the layout's
		// own panel, or nothing when isTrans is set, as the visible background.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (isTrans) {
			dialogLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		// The listener is set once here, so the keyboard is hidden however the dialog closes: by a
		// button, by going back, or by a touch outside.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hideKeyBoard();
			}
		});
	}

	public Dialog getDialog() {
		return mDialog;
	}

	/** 把布局layoutRes放进对话框的自定义区域，替换之前的自定义布局 */
	public CustomDialog setCustomView(int layoutRes) {
		// The container is emptied first, so a second call replaces the previous custom layout
		// instead of stacking under it.
		FrameLayout container = (FrameLayout) findViewById(com.ralsarex.mobile72.sz.R.id.dialog_custom_view_container);
		container.removeAllViews();
		// The container is passed so the root's layout attributes are resolved against it, but
		// attachToRoot is false, and the view is added explicitly on the next line.
		mCustomView = LayoutInflater.from(mContext).inflate(layoutRes, container, false);
		container.addView(mCustomView);
		// The container is shown explicitly, so the custom part appears whatever visibility the
		// layout gives it.
		container.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * This searches the whole dialog layout, so it finds both the fixed parts and any custom view.
	 * Like Dialog.findViewById, it returns null for an id that is not there.
	 */
	public View findViewById(int id) {
		return mDialog.findViewById(id);
	}

	public CustomDialog setTitle(String title) {
		mTitle = title;
		return this;
	}

	public CustomDialog setMessage(String message) {
		mMessage = message;
		return this;
	}

	public CustomDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		mPositiveText = text;
		mPositiveListener = listener;
		return this;
	}

	public CustomDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		mNegativeText = text;
		mNegativeListener = listener;
		return this;
	}

	public CustomDialog setCancelable(boolean flag) {
		mDialog.setCancelable(flag);
		return this;
	}

	public CustomDialog setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public CustomDialog setOnShowListener(DialogInterface.OnShowListener listener) {
		mDialog.setOnShowListener(listener);
		return this;
	}

	/** 对话框关闭时收起edit的软键盘 */
	public CustomDialog setHideKeyBoard(EditText edit) {
		// Only a reference is kept. Its window token is read when the dialog is dismissed.
		mHideKeyBoardEdit = edit;
		return this;
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	public void show() {
		// The prompt is filled from the fields as they are at each call, so changing the setters
		// between shows takes effect the next time.
		if (mCustomView == null) {
			buildPromptView();
		}
		mDialog.show();
	}

	public void dismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private void hideKeyBoard() {
		if (mHideKeyBoardEdit != null) {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The manager is looked up from the dialog's context, and nothing is done if it is
			// unavailable.
			if (imm != null) {
				imm.hideSoftInputFromWindow(mHideKeyBoardEdit.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Fills the prompt parts of the layout: the title, the message and the buttons that were set;
	 * the others stay hidden. Button 1 is the positive and button 2 the negative button, as in
	 * Android's own dialogs.
	 */
	private void buildPromptView() {
		if (mTitle != null) {
			findViewById(com.ralsarex.mobile72.sz.R.id.dialog_title_container).setVisibility(View.VISIBLE);
			((TextView) findViewById(com.ralsarex.mobile72.sz.R.id.dialog_title)).setText(mTitle);
		}
		if (mMessage != null) {
			TextView message = (TextView) findViewById(com.ralsarex.mobile72.sz.R.id.dialog_content_message_text);
			message.setText(mMessage);
			message.setVisibility(View.VISIBLE);
		}
		// Both buttons are bound when either text is set, so a button whose text is null is hidden
		// by bindButton.
		if (mPositiveText != null || mNegativeText != null) {
			findViewById(com.ralsarex.mobile72.sz.R.id.dialog_buttons_container).setVisibility(View.VISIBLE);
			bindButton((Button) findViewById(com.ralsarex.mobile72.sz.R.id.dialog_button1), mPositiveText,
					mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton((Button) findViewById(com.ralsarex.mobile72.sz.R.id.dialog_button2), mNegativeText,
					mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
		}
	}

	private void bindButton(Button button, String text, final DialogInterface.OnClickListener listener,
			final int which) {
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener, the dialog stays open unless the listener dismisses it. Without
				// one, the click only dismisses the dialog.
				if (listener != null) {
					// The dialog and the button constant are passed, so one listener shared by
					// both buttons can tell them apart.
					listener.onClick(mDialog, which);
				} else {
					mDialog.dismiss();
				}
			}
		});
	}
}
