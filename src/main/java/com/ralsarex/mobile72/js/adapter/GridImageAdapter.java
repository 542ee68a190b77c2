/*
 * Fills a grid of contact avatars and nicknames, where a tap opens a profile web page chosen by
 * the contact's role and the viewer's identity. In discussion mode the last list entry is drawn as
 * an add tile instead of a contact. Tapping that tile collects the other members' ids and opens
 * the discussion-creation screen. The adapter reads the current account once, when it is
 * constructed, and uses it to exclude or recognise the signed-in user.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.DiscussCreateActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.Parent;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridImageAdapter extends BaseAdapter {
	private List<Contact> datas;
	private Context context;
	private String groupId;
	private int isDiscuss;
	private AccountData accountData = null;

	public GridImageAdapter(Context context, List<Contact> datas,
			String groupId, int isDiscuss) {
		this.context = context;
		this.groupId = groupId;
		this.datas = datas;
		this.isDiscuss = isDiscuss;
		// The context must be a BaseActivity, or this cast throws; the account is read once here
		// and reused by every click handler.
		accountData = ((BaseActivity)context).getCurAccount();
		 
	}

	public void updataData(List<Contact> datas) {
		this.datas = datas;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Contact getItem(int postion) {
		return datas.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		// In discussion mode the last row always gets a newly inflated view rather than a recycled
		// one, so the add tile never reuses a contact row's holder.
		if (convertView == null || 
				(isDiscuss == Consts.FROM_DISCUSS && postion == (datas.size() - 1))) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.grid_item_img, null);
			holder = new ViewHolder();
			holder.item_img = (CircularImage) convertView
					.findViewById(R.id.item_img);
			holder.item_nickname = (TextView) convertView
					.findViewById(R.id.item_nickname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every entry, including the last one in discussion mode, is read from datas, so getCount
		// counts the add tile as an item.
		final Contact item = datas.get(postion);
		if (item != null) {
			if (isDiscuss == Consts.FROM_DISCUSS
					&& postion == (datas.size() - 1)) {
				holder.item_img.setBackgroundResource(R.drawable.add_round);
				holder.item_nickname.setText("");
				holder.item_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						StringBuffer sb = new StringBuffer();
						List<Contact> newDatas= new ArrayList<Contact>() ;
						// The loop stops before the last entry, which is the add tile, and drops
						// the signed-in user. For example, ids 5, 7 (current user) and 9 followed
						// by the tile give "5,9".
						for(int i = 0; i< datas.size()-1;i++){
							if(datas.get(i).getId()!=accountData.userId){
								newDatas.add(datas.get(i));
							}
						}
						for (int i = 0; i < newDatas.size(); i++) {
							if (i > 0) {
								sb.append(",");
							}
							sb.append(newDatas.get(i).getId());
						}
						String intrantId = sb.toString();
						int isfromset = 1;
						// The 1 passed here marks that the creation screen was opened from this
						// member grid.
						DiscussCreateActivity.actionStart(context, groupId, intrantId, isfromset);
					}
				});
			} else {
				ImageLoader.getInstance().displayImage(item.getAvatar(),
						holder.item_img, ImageUtils.optionsContact());
				holder.item_nickname.setText(item.getName());
				holder.item_img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						long contactId = item.getId();
						List<Parent> parent_datas = item.getParentList();
						// Tapping your own avatar opens the personal page without a user id
						// parameter, so the page shows the signed-in account.
						if (accountData.getUserId() == contactId) {
							NewWebViewActivity.actionStart(context, "个人资料", Consts.H5_PersonInformationUrlAddress,
									true, Common.h5_Des3(), new JxhdJavaScript(), "PersonInformation");
						} else {
							// Roles 1 and 2 open the friend page for the contact's own id,
							// whatever the mode.
							if(item.getMemberRole() == 1 || item.getMemberRole() == 2){
								HashMap<String, String> paramMap = new HashMap<String, String>();
								paramMap.put("userid", String.valueOf(item.getId()));
								NewWebViewActivity.actionStart( context, "好友信息",
										Consts.H5_PersonInformationUrlAddress, true,
										Common.h5_Des3(paramMap), new JxhdJavaScript(), "FriendInfo");
							}else if (isDiscuss == Consts.FROM_CLAZZ && item.getMemberRole() == 3) {
								// In class mode a role-3 member's page is opened for the first
								// listed parent instead. With no parents, the tap does nothing.
								if (parent_datas!=null && parent_datas.size() > 0) {
									HashMap<String, String> paramMap = new HashMap<String, String>();
									paramMap.put("userid", String.valueOf(parent_datas.get(0).parentId));
									NewWebViewActivity.actionStart( context, "好友信息",
											Consts.H5_PersonInformationUrlAddress, true,
											Common.h5_Des3(paramMap), new JxhdJavaScript(), "FriendInfo");
								}
							}else{
								// Any other role, or role 3 outside class mode, falls back to the
								// contact's own id.
								HashMap<String, String> paramMap = new HashMap<String, String>();
								paramMap.put("userid", String.valueOf(item.getId()));
								NewWebViewActivity.actionStart( context, "好友信息",
										Consts.H5_PersonInformationUrlAddress, true,
										Common.h5_Des3(paramMap), new JxhdJavaScript(), "FriendInfo");
							}

							
						}
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Cached on each inflated row through setTag so recycled rows skip the findViewById lookups.
	 */
	public final class ViewHolder {
		public CircularImage item_img;
		public TextView item_nickname;
	}

}
