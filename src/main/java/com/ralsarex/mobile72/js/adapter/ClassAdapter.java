/*
 * Renders a list of classrooms whose layout depends on classroomType and on a teacher flag read
 * from SharedPreferences. Type 0 shows a VIP badge with school and grade lines; a type above 0
 * centres the name vertically and hides those lines. For non-teachers the unread badge follows the
 * unread count; for teachers it is shrunk to a small dot shown only when the class has a reply,
 * and a star marks rows whose user role is 0.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ClassAdapter extends BaseAdapter {

	private List<ClassRoom> datas = null;
	private ImageLoader imageLoader = null;
	private Context context;
	private DataHelper mHelper;

	private SharedPreferences sp = null;
	private boolean isTeacher = false;

	public ClassAdapter(Context context, DataHelper mHelper,
			List<ClassRoom> datas) {
		super();
		this.context = context;
		this.datas = datas;
		this.imageLoader = BaseApplication.getInstance().imageLoader;
		this.mHelper = mHelper;
		// The preference file and the key share the same constant.
		sp = context.getSharedPreferences(Consts.SP_KEY_IS_TEACHER, Context.MODE_PRIVATE);
		// Read once at construction; a later change to the flag does not reach an existing
		// adapter.
		isTeacher = sp.getBoolean(Consts.SP_KEY_IS_TEACHER, false);
	}

	/**
	 * Swaps in the given list reference, then asks the list view to redraw.
	 */
	public void setDataAndNotiflData(List<ClassRoom> classes) {
		this.datas = classes;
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
		return datas.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// With a null root the row's own layout_* attributes are ignored when inflating.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_class, null);
			holder.ivIcon = (CircularImage) convertView
					.findViewById(R.id.ivIcon);
			holder.tvClassName = (TextView) convertView
					.findViewById(R.id.tvClassName);
			holder.tvSchoolName = (TextView) convertView
					.findViewById(R.id.tvSchoolName);
			holder.tvGradeName = (TextView) convertView
					.findViewById(R.id.tvGradeName);
			holder.tvVip = (TextView) convertView.findViewById(R.id.tvVip);
			holder.ivStar = (ImageView) convertView.findViewById(R.id.ivStar);
			holder.tvUnReadCount = (TextView) convertView.findViewById(R.id.tvUnReadCount);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ClassRoom item = getItem(position);
		
		// Type 0 shows the badge here; a type above 0 hides it again below, and a negative type
		// ends with it hidden and the school and grade lines shown.
		if(item.getClassroomType()==0){
			holder.tvVip.setVisibility(View.VISIBLE);
		}else{
			holder.tvVip.setVisibility(View.GONE);
		}
		
		// These are the view's own params, so addRule changes them in place; the else branch
		// passes 0 to clear the centring a recycled row may keep from an earlier type above 0.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tvClassName.getLayoutParams();
		if(item.getClassroomType()>0){
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.tvClassName.setLayoutParams(params);
			
			holder.tvSchoolName.setVisibility(View.GONE);
			holder.tvGradeName.setVisibility(View.GONE);
			holder.tvVip.setVisibility(View.GONE);
			
		}else{
			params.addRule(RelativeLayout.CENTER_VERTICAL,0);
			holder.tvClassName.setLayoutParams(params);
			
			holder.tvSchoolName.setVisibility(View.VISIBLE);
			holder.tvGradeName.setVisibility(View.VISIBLE);
		}

		String className = item.getClassroomNickName();
		// Names over 10 characters keep the first 10 plus "...", e.g. 12 characters become 13;
		// null or empty names pass through unchanged.
		if(!TextUtils.isEmpty(className)){
			if(className.length() > 10){
				className = className.substring(0, 10) + "...";
			}
		}
		holder.tvClassName.setText(className);
		// The grade name is resolved through the data helper from the grade id.
		holder.tvGradeName.setText(item.getGradeName(mHelper, item.getGradeId()));
		holder.tvSchoolName.setText(item.getSchoolName());
		// The star shows only for a teacher on a row with user role 0.
		if(isTeacher){
			if(item.getUserRole()==0){
				holder.ivStar.setVisibility(View.VISIBLE);
			}else{
				holder.ivStar.setVisibility(View.GONE);
			}
		}else{
			holder.ivStar.setVisibility(View.GONE);
		}
		
		if(!isTeacher){
			// Zero hides the badge; 1 to 99 shows it with empty text; 100 or more also sets the
			// text size to 10sp.
			if(item.getUnreadCount()==0){
				holder.tvUnReadCount.setVisibility(View.GONE);				
			} else if(item.getUnreadCount() < 100){
				holder.tvUnReadCount.setText("");
				holder.tvUnReadCount.setVisibility(View.VISIBLE);
			} else{
				holder.tvUnReadCount.setText("");
				holder.tvUnReadCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				holder.tvUnReadCount.setVisibility(View.VISIBLE);
			}
		} else{
			// For a teacher the badge becomes a square of the dip_ten size with a dip_twenty_five
			// right margin; its visibility is then set by hasReply.
			int width_10dp = context.getResources().getDimensionPixelOffset(R.dimen.dip_ten);
			int margin_25dp = context.getResources().getDimensionPixelOffset(R.dimen.dip_twenty_five);
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.tvUnReadCount.getLayoutParams();
			params1.height = width_10dp;
			params1.width = width_10dp;
			params1.rightMargin = margin_25dp;
			holder.tvUnReadCount.setLayoutParams(params1);

			holder.tvUnReadCount.setVisibility(View.VISIBLE);
			if(item.isHasReply()){
				holder.tvUnReadCount.setText("");
				holder.tvUnReadCount.setVisibility(View.VISIBLE);		
			} else{
				holder.tvUnReadCount.setVisibility(View.GONE);	
			}
		}
		
		// Loads the avatar with the application's default class image options.
		imageLoader.displayImage(item.getAvatar(), holder.ivIcon,
				BaseApplication.getInstance().defaultOptionsClass);

		return convertView;
	}

	/**
	 * Holds the row views found once at inflation and reused through the view tag.
	 */
	class ViewHolder {
		CircularImage ivIcon;
		TextView tvClassName;
		TextView tvSchoolName;
		TextView tvGradeName;
		TextView tvVip;

		ImageView ivStar;

		TextView tvUnReadCount;
	}
}
