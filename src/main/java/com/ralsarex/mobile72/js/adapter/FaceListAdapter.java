/*
 * Shows the face panel's grid, one image per face, with the face text as the image's content
 * description. The list passed in fixes both the order and the count.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralsarex.mobile72.js.utils.FaceUtils;
import com.ralsarex.mobile72.sz.R;

import java.util.List;

/**
 * 表情面板的适配器：one image per face, in the order of the list.
 */
public class FaceListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<FaceUtils.Face> faces;

	public FaceListAdapter(Context context, List<FaceUtils.Face> faces) {
		this.inflater = LayoutInflater.from(context);
		this.faces = faces;
	}

	@Override
	public int getCount() {
		return faces.size();
	}

	@Override
	public FaceUtils.Face getItem(int position) {
		return faces.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so a click listener finds the face with getItem(position).
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_face_list, parent, false);
		}
		// No holder is kept; the image view is found again on each bind.
		ImageView ivFace = (ImageView) convertView.findViewById(R.id.ivFace);
		FaceUtils.Face face = getItem(position);
		ivFace.setImageResource(face.imageId);
		// Screen readers announce the face's text instead of an unnamed image.
		ivFace.setContentDescription(face.text);
		return convertView;
	}
}
