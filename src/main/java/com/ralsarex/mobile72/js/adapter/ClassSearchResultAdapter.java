/*
 * Lists classes for joining, one row per class with avatar, nickname, school and creator. The
 * adapter works on the list handed to its constructor; testSearch refills that same list in place
 * and redraws, so the caller's list reference stays valid and shows the new results.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.sz.R;

import java.util.List;

/**
 * 加入班级：班级搜索结果。Each row shows the class avatar, name, school and creator.
 */
public class ClassSearchResultAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list, not a copy; clear and addAll in testSearch change it for the caller too.
	 */
	private List<ClassRoom> datas;

	public ClassSearchResultAdapter(Context context, List<ClassRoom> datas) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	/**
	 * Fills the results from the classes stored on this device for the signed-in account; it
	 * takes no keyword and asks no server.
	 */
	public void testSearch() {
		BaseApplication app = BaseApplication.getInstance();
		List<ClassRoom> result = ClassRoom.getAccountClassRoomList(app.mHelper, app.getDefaultAccount());
		// A null result leaves the list empty rather than showing the previous results.
		datas.clear();
		if (result != null) {
			datas.addAll(result);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public ClassRoom getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the class id, so the id passed to item click listeners identifies the class, not
		// the row position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The first inflation stores a holder in the view's tag; recycled views reuse it and skip
		// findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_class_search_result, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvSchool = (TextView) convertView.findViewById(R.id.tvSchool);
			holder.tvCreator = (TextView) convertView.findViewById(R.id.tvCreator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ClassRoom item = getItem(position);
		holder.tvName.setText(item.getClassroomNickName());
		holder.tvSchool.setText(item.getSchoolName());
		// A missing creator name shows just the label with nothing after it.
		holder.tvCreator.setText("创建者：" + (item.getCreatePersonName() == null ? "" : item.getCreatePersonName()));
		// The class default image options are used for rows with no avatar.
		BaseApplication.getInstance().imageLoader.displayImage(item.getAvatar(), holder.ivIcon,
				BaseApplication.getInstance().defaultOptionsClass);
		return convertView;
	}

	static class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvSchool;
		TextView tvCreator;
	}
}
