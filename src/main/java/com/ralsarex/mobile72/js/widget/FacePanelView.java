/*
 * Sets up a seven-column stretched grid at construction and installs one item-click listener. That
 * listener looks up the tapped item and forwards it to whatever OnFaceClickListener is set at that
 * moment, so the listener can be set or replaced at any time.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralsarex.mobile72.js.adapter.FaceListAdapter;
import com.ralsarex.mobile72.js.utils.FaceUtils;

/**
 * 表情面板：a grid of the faces of a {@link FaceListAdapter}; tapping one reports it through
 * {@link OnFaceClickListener}.
 */
public class FacePanelView extends GridView {

	private static final int COLUMNS = 7;

	public interface OnFaceClickListener {
		void onFaceClick(FaceUtils.Face face);
	}

	private OnFaceClickListener mOnFaceClickListener;

	public FacePanelView(Context context) {
		super(context);
		init();
	}

	public FacePanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FacePanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setNumColumns(COLUMNS);
		// Columns are stretched to fill the panel, so cell width follows the panel width.
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnFaceClickListener != null) {
					// The adapter's items must be FaceUtils.Face objects for this cast; with no
					// listener set, taps are ignored.
					mOnFaceClickListener.onFaceClick((FaceUtils.Face) parent.getItemAtPosition(position));
				}
			}
		});
	}

	/**
	 * Accepts only a FaceListAdapter and passes it straight to GridView.
	 */
	public void setAdapter(FaceListAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setOnFaceClickListener(OnFaceClickListener listener) {
		mOnFaceClickListener = listener;
	}
}
