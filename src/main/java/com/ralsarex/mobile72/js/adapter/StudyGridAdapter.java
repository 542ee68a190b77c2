/*
 * Backs a grid with sticky headers for study items. updateData gives each item a section number
 * per recommendType, and getHeaderId returns that number to the header library. Each header is
 * titled from its item's recommendType. Cells pick a remote picture or a fixed drawable from the
 * item's sourseType.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.data.StudyData;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.widget.RoundImageView;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class StudyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private LayoutInflater mInflater;
	private List<StudyData> datas = new ArrayList<StudyData>();
	/**
	 * Static, so the counter is shared by every instance and never resets; section numbers keep
	 * growing across calls and adapters.
	 */
	private static int section = 1;
	/**
	 * Maps recommendType to its assigned section; per instance, while the counter it draws from is
	 * shared.
	 */
	private Map<Integer, Integer> sectionMap = new HashMap<Integer, Integer>();
	private Context context;

	public StudyGridAdapter(Context context, List<StudyData> datas) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		// No sections are assigned here; only updateData sets them.
		this.datas = datas;
	}
	public void updateData(List<StudyData> datas){
		this.datas = datas;
		// Types seen for the first time take the next counter value, and known types reuse theirs.
		// For example, types 0,0,3,0 on a fresh map with the counter at 1 give sections 1,1,2,1.
		ListIterator<StudyData> iterator = datas.listIterator();
		while (iterator.hasNext()) {
			StudyData data = iterator.next();
			int recommendType = data.recommendType;
			if (!sectionMap.containsKey(recommendType)) {
				data.setSection(section);
				sectionMap.put(recommendType, section);
				section++;
			} else {
				data.setSection(sectionMap.get(recommendType));
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position.
		return position;
	}

	public static class ViewHolder {
		RoundImageView item_image;
		TextView item_title;
		ImageView item_video;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder mViewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_gide, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.item_image = (RoundImageView) convertView
					.findViewById(R.id.img_pic);
			mViewHolder.item_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			mViewHolder.item_video = (ImageView) convertView
					.findViewById(R.id.img_video);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		StudyData item = datas.get(position);
		if (item != null) {
			mViewHolder.item_title.setText(item.recomContent);
			// Cancels any pending load for this recycled image view and clears its drawable, so an
			// earlier item's picture cannot show or arrive late.
			ImageLoader.getInstance().cancelDisplayTask(mViewHolder.item_image);
			mViewHolder.item_image.setImageDrawable(null);
			// 0：视频 1：word 2：ppt 3：excel 4：其他
			if ("0".equals(item.sourseType)) {
				// Type "0" and any type outside "0"–"3" load recomPic through the image loader.
				// The video icon is hidden in every branch.
				mViewHolder.item_video.setVisibility(View.GONE);
				
				ImageLoader.getInstance().displayImage(item.recomPic,mViewHolder.item_image,ImageUtils.options());
				
			}else if("1".equals(item.sourseType)){
				mViewHolder.item_video.setVisibility(View.GONE);
				// Types "1" to "3" set a fixed drawable as the view background instead of loading
				// a picture.
				mViewHolder.item_image.setBackgroundResource(R.drawable.study_word);
			}else if("2".equals(item.sourseType)){
				mViewHolder.item_video.setVisibility(View.GONE);
				mViewHolder.item_image.setBackgroundResource(R.drawable.study_ppt);
			}else if("3".equals(item.sourseType)){
				mViewHolder.item_video.setVisibility(View.GONE);
				mViewHolder.item_image.setBackgroundResource(R.drawable.study_excel);
			}else {
				mViewHolder.item_video.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(item.recomPic,mViewHolder.item_image,ImageUtils.options());
			}
		}

		return convertView;
	}

	public static class HeaderViewHolder {
		public TextView bar_title;
		public TextView br_more;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final HeaderViewHolder mHeaderHolder;

		if (convertView == null) {
			mHeaderHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.grid_header, parent, false);
			mHeaderHolder.bar_title = (TextView) convertView.findViewById(R.id.header);
			mHeaderHolder.br_more = (TextView) convertView.findViewById(R.id.more);
			convertView.setTag(mHeaderHolder);
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}
		// The header takes its title from the item at the given position: recommendType 0 gives
		// the teacher title, any other value the app title.
		StudyData item = datas.get(position);
		if (item != null) {
			if (item.recommendType == 0) {
				mHeaderHolder.bar_title.setText("教师推荐");
			}else {
				mHeaderHolder.bar_title.setText("应用推荐");
			}
		}
		// Every header's "more" opens the same personal-information page with Common.h5_Des3(),
		// whatever its section.
		mHeaderHolder.br_more.setOnClickListener(new View.OnClickListener() {// 给更多加事件，点击跳转
			@Override
			public void onClick(View v) {
				//个人资料
				NewWebViewActivity.actionStart(context,"个人资料", Consts.H5_PersonInformationUrlAddress, true,Common.h5_Des3(), "PersonInformation");
			}
		});

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Items in the same section report the same id, which is how the header library groups
		// them under one header.
		return datas.get(position).getSection();
	}

}
