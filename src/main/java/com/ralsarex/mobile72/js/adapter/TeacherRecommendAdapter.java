/*
 * Lists teacher-recommended items with picture, title, view count, subject, grade and period.
 * Whether the user is a teacher is read once from SharedPreferences in the constructor. That flag
 * picks the send button's icon and what a tap does. A tap either opens the send screen or builds a
 * share link from the item's URL query and shows the share dialog.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.TeacherRecommend;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 教师推荐项适配器
 *
 */
public class TeacherRecommendAdapter extends BaseAdapter {

	private List<TeacherRecommend> datas = null;
	private Context context;
	private ImageLoader imageLoader = null;
	private SharedPreferences sp = null;
	private boolean isTeacher = false;

	public TeacherRecommendAdapter(Context context,
			List<TeacherRecommend> datas) {
		this.context = context;
		this.datas = datas;
		imageLoader = BaseApplication.getInstance().imageLoader;
		// The preferences file name and the entry key are both Consts.SP_KEY_IS_TEACHER; mode 0 is
		// private mode.
		sp = context.getSharedPreferences(Consts.SP_KEY_IS_TEACHER, 0);
		// Read only once, so a later change to the stored value takes effect only in a new
		// adapter.
		isTeacher = sp.getBoolean(Consts.SP_KEY_IS_TEACHER, false);
	}

	/**
	 * Replaces the list and redraws the rows from the new data.
	 */
	public void setDataAndNotiflData(List<TeacherRecommend> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public TeacherRecommend getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_teacherrecommend, null);
			holder.flLeft = (FrameLayout) convertView
					.findViewById(R.id.flLeft);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);

			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvBrowse = (TextView) convertView
					.findViewById(R.id.tvBrowse);
			holder.tvTag = (TextView) convertView.findViewById(R.id.tvTag);
			holder.ivSend = (ImageView) convertView.findViewById(R.id.ivSend);
			holder.tvClassNum = (TextView) convertView.findViewById(R.id.tvClassNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final TeacherRecommend item = getItem(position);
		imageLoader.displayImage(item.recomPic, holder.imageView,
				BaseApplication.getInstance().defaultOptionsPhoto);
		// The play icon is shown on every row.
		holder.ivPlay.setVisibility(View.VISIBLE);

		// The icon is set on every bind because recycled rows may come from either case.
		if (isTeacher) {
			holder.ivSend.setImageResource(R.drawable.tuijian);
		} else {
			holder.ivSend.setImageResource(R.drawable.fenxiang);
		}

		holder.tvTitle.setText(item.recomContent);
		holder.tvBrowse.setText("浏览："+item.recomViewNum);
		holder.tvTag.setText(item.recomSubject + " " + item.recomGrade);
		holder.tvClassNum.setText(item.learnPeriod);
		holder.ivSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isTeacher) {
					JxhdSendContainActivity.actionStart_Kejian(context,
							item.recomPic, item.recomContent, item.recomID,
							item.variety + "");
				} else {
					int isFromShare = 2;
					// The character class splits on a literal '?', so params[1] is the text after
					// the first '?'. For example, ".../p?id=5&t=2" gives "id=5&t=2", and the share
					// URL becomes SERVER_SHARE_KEJIAN + "&id=5&t=2".
					String[] params = item.recomUrl.split("[?]");
					String url = Consts.SERVER_SHARE_KEJIAN + "&" + params[1];
					Common.showShareTypeDialog(context, item.recomPic,
							item.recomContent, url, item.recomContent,
							item.recomID, isFromShare);
				}
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's views so recycled rows skip findViewById; flLeft is filled but not read in
	 * getView.
	 */
	class ViewHolder {
		FrameLayout flLeft;
		ImageView imageView;
		ImageView ivPlay;

		TextView tvTitle;
		TextView tvBrowse;
		TextView tvTag;
		TextView tvClassNum;
		ImageView ivSend;
	}
}
