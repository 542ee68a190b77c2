/*
 * Feeds an expandable list with one group per school, whose children are that school's contacts.
 * The constructor keeps the school list and queries the account table for the default account to
 * set isRecieveChat. Child rows show a category caption only where the label changes from the row
 * before. Tapping a row opens a web page about that contact. The group row shows the school name
 * and an arrow that follows the expanded state.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.SchoolData;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SchContactAdapter extends BaseExpandableListAdapter
{
	/**
	 * Groups of the list; never null after the constructor, so the count methods can read it
	 * directly.
	 */
	private List<SchoolData> schData;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ImageLoader imageLoader = null;
	/**
	 * Set to false when the default account has a row with receive_chat "0"; it keeps its initial
	 * true if the query throws.
	 */
	private boolean isRecieveChat = true;

	public SchContactAdapter(Context context, ImageLoader imageLoader, List<SchoolData> data)
	{
		this.mContext = context;
		this.imageLoader = imageLoader;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.schData = data;
		// A null list becomes empty, so getGroupCount returns 0 instead of throwing.
		if (schData == null)
		{
			schData = new ArrayList<SchoolData>();
		}

		DataHelper helper = DataHelper.getHelper(context);
		QueryBuilder<AccountData, Integer> qb;
		try
		{
			qb = helper.getAccountDao().queryBuilder();
			// Matches rows for the default account's user id whose receive_chat column equals "0";
			// one or more matches set the flag to false.
			qb.where().eq("userId", BaseApplication.getInstance().getDefaultAccount().getUserId()).and()
					.eq("receive_chat", "0");
			List<AccountData> data2 = qb.query();
			if (data2 != null && data2.size() > 0)
			{
				isRecieveChat = false;
			}
			else
			{
				isRecieveChat = true;
			}
		}
		catch (SQLException e)
		{
			// On SQLException the flag is left at its previous value, true.
			e.printStackTrace();
		}

	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		List<Contact> lstContact = schData.get(groupPosition).getSchContact();
		// Out-of-range positions, including -1, yield null; getChildView relies on this for the
		// first child of a group.
		if (lstContact != null && childPosition >= 0 && childPosition < lstContact.size())
		{
			return lstContact.get(childPosition);
		}
		return null;

	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// The id is only the position within the group, which agrees with hasStableIds returning
		// false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent)
	{
		ChildViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new ChildViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.sch_contact_childitem, null);
			viewHolder.tvCategory = (TextView)convertView.findViewById(R.id.tvCategory);
			viewHolder.tvInfo = (TextView)convertView.findViewById(R.id.tvInfo);
			viewHolder.imgAvater = (ImageView)convertView.findViewById(R.id.imgAvater);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ChildViewHolder)convertView.getTag();
		}

		final Contact item = (Contact)getChild(groupPosition, childPosition);
		if (item != null)
		{
			imageLoader.displayImage(item.getAvatar(), viewHolder.imgAvater);

			// The previous sibling decides the caption: for child 0 the lookup at -1 returns null,
			// so the caption shows; for child 3 whose label equals child 2's, it is hidden.
			Contact lastItem = (Contact)getChild(groupPosition, childPosition - 1);
			String categoryLabel = item.getCategoryLabel();
			if (lastItem != null && lastItem.getCategoryLabel().equals(categoryLabel))
			{
				viewHolder.tvCategory.setVisibility(View.GONE);
			}
			else
			{
				// Visibility is set in both branches because a recycled row may carry the state of
				// another contact.
				viewHolder.tvCategory.setVisibility(View.VISIBLE);
				viewHolder.tvCategory.setText(categoryLabel);
			}
			String infos = item.getName();
			// The phone is appended only when showPhone equals PHONE_SHOW, giving for example "Li
			// ( 13800000000 ) ".
			if (Contact.PHONE_SHOW == item.getShowPhone())
			{
				infos += " ( " + item.getPhone() + " ) ";
			}
			viewHolder.tvInfo.setText(infos);
		}
		// A new listener is set on every bind, replacing the one from the row's previous contact.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HashMap<String, String> hashMap = new HashMap<String, String>();
				// The user id, fromView "0" and the school id go through Common.h5_Des3, and its
				// result is handed to the page as its parameters.
				hashMap.put("userid", String.valueOf(item.getId()));
				hashMap.put("fromView", "0");
				hashMap.put("schoolId", item.getSchoolId());
				NewWebViewActivity.actionStart(mContext, "好友信息",
						Consts.H5_PersonInformationUrlAddress, true, Common.h5_Des3(hashMap), new JxhdJavaScript(),
						"FriendInfo");
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A school with a null contact list counts as having no children.
		return schData.get(groupPosition).getSchContact() == null ? 0 : schData.get(groupPosition).getSchContact()
				.size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return schData.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return schData.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		GroupViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new GroupViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.sch_contact_gpitem, null);
			viewHolder.tvSchName = (TextView)convertView.findViewById(R.id.tvSchName);
			viewHolder.imgGpArrow = (ImageView)convertView.findViewById(R.id.imgGpArrow);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (GroupViewHolder)convertView.getTag();
		}
		// The arrow drawable is set on every bind so a recycled group view matches its current
		// expanded state.
		if (isExpanded)
		{
			viewHolder.imgGpArrow.setBackgroundResource(R.drawable.expandable_groupitem_onclick);
		}
		else
		{
			viewHolder.imgGpArrow.setBackgroundResource(R.drawable.expandable_groupitem);
		}
		SchoolData group = (SchoolData)getGroup(groupPosition);
		viewHolder.tvSchName.setText(group.getSchoolName());
		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1)
	{
		// Children are never selectable; taps are handled by the listener set on the row view in
		// getChildView.
		return false;
	}

	private class ChildViewHolder
	{
		public TextView tvCategory;
		public TextView tvInfo;
		public ImageView imgAvater;
	}

	private class GroupViewHolder
	{
		public TextView tvSchName;
		public ImageView imgGpArrow;
	}

}
