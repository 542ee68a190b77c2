/*
 * Lists courseware types, each with a picture, a name and a check box showing isChecked. A tap
 * anywhere on a row flips that type's flag and redraws the list, so the box follows the flag
 * rather than its own click state. getDatas gives the current list so the caller can collect
 * checked types.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.CoursewareType;
import com.ralsarex.mobile72.sz.R;

import java.util.List;

/**
 * 发课件：课件类型列表。Each row shows the type's picture and name with a check box; tapping the row
 * toggles {@link CoursewareType#isChecked}.
 */
public class KejianAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Replaced wholesale by setDataAndNotiflData; getDatas returns whichever list was set last.
	 */
	private List<CoursewareType> datas;

	public KejianAdapter(Context context, List<CoursewareType> datas) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	public void setDataAndNotiflData(List<CoursewareType> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	public List<CoursewareType> getDatas() {
		return datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public CoursewareType getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_kejian, parent, false);
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.cbCheck = (CheckBox) convertView.findViewById(R.id.cbCheck);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CoursewareType item = getItem(position);
		holder.tvName.setText(item.name);
		// Set on every bind so a recycled row shows its own item's state.
		holder.cbCheck.setChecked(item.isChecked);
		BaseApplication.getInstance().imageLoader.displayImage(item.typePic, holder.ivPic,
				BaseApplication.getInstance().defaultOptionsPhoto);
		// A new listener is set on each bind, so a recycled row flips the item it now shows, not
		// the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, an unchecked type becomes checked, and notifyDataSetChanged redraws
				// its box as checked.
				item.isChecked = !item.isChecked;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView ivPic;
		TextView tvName;
		CheckBox cbCheck;
	}
}
