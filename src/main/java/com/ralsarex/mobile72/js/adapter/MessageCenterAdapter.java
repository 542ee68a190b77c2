/*
 * Feeds a list view of push messages: each row shows the message content as its title, the time
 * beneath it, an unread marker when the read flag is 0, and an icon chosen by message type. The
 * adapter works on the list passed to its constructor, so clear() empties that same list before
 * asking the view to redraw. Rows are recycled, with their child views cached in a ViewHolder
 * stored as the row's tag.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsarex.mobile72.js.data.PushMessage;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.sz.R;

import java.util.List;

public class MessageCenterAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so after notifyDataSetChanged the adapter shows whatever the caller has
	 * changed in this list.
	 */
	private List<PushMessage> mMessages;
	private Context mContext;

	public MessageCenterAdapter(Context context,  List<PushMessage> messages) {
		this.mContext = context;
		this.mMessages = messages;
	}
	
	/**
	 * Empties the shared list in place, which also empties the caller's list. A null list is
	 * skipped, but the refresh still runs.
	 */
	public void clear(){
	    if(mMessages!=null){
	        mMessages.clear();
	    }
	    notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The message's own id is the row id, not its position.
		return mMessages.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated and its views looked up only when there is none to recycle. A recycled
		// row reuses the holder from its tag, so every field below must be reset for each
		// position.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_message_center_list, null);
			holder = new ViewHolder();
			holder.icon = (CircularImage) convertView
					.findViewById(R.id.item_message_center_civ_face);
			holder.title = (TextView) convertView
					.findViewById(R.id.item_message_center_tv_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.item_message_center_tv_content);
			holder.unread = (TextView) convertView
					.findViewById(R.id.item_message_center_tv_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PushMessage item = mMessages.get(position);
		// A default icon is set first so that a recycled row does not keep the previous message's
		// icon when this message's type matches none of the cases below.
		holder.icon.setImageResource(R.drawable.contact_my_group);
		holder.title.setText(StringUtils.excludeNull(item.getContent(), ""));
		holder.content.setText(item.getTime());
		// Only a read flag of exactly 0 shows the unread marker. Both branches set the visibility
		// so that a recycled row is reset.
		if (item.getReadFlag()==0){
		    holder.unread.setVisibility(View.VISIBLE);
		}else{
		    holder.unread.setVisibility(View.GONE);
		}
		// Types 10011 and 10015 share one icon. Any type not listed keeps the default icon set
		// above.
		int chatid = item.getMessageType();
		if (chatid == 10007) {
			holder.icon.setImageResource(R.drawable.pm_friend_req);
		}else if(chatid == 10020){
			holder.icon.setImageResource(R.drawable.pm_notice_publicnumber);
		}else if(chatid == 10002){
			holder.icon.setImageResource(R.drawable.pm_huodong);
		}else if(chatid == 10001){
			holder.icon.setImageResource(R.drawable.pm_huati);
		}else if(chatid == 10016){
			holder.icon.setImageResource(R.drawable.pm_notice_brand_edu);
		}else if(chatid == 10017){
			holder.icon.setImageResource(R.drawable.pm_notice_expert_studio);
		}else if(chatid == 10004){
			holder.icon.setImageResource(R.drawable.pm_homework);
		}else if(chatid == 10006){
			holder.icon.setImageResource(R.drawable.pm_notice);
		}else if(chatid == 10014){
			holder.icon.setImageResource(R.drawable.pm_notice_courseware);
		}else if(chatid == 10018){
			holder.icon.setImageResource(R.drawable.pm_notice_score);
		}else if(chatid == 10013){
			holder.icon.setImageResource(R.drawable.pm_notice_office_sms);
		}else if(chatid == 10011){
			holder.icon.setImageResource(R.drawable.pm_notice_banjiquan);
		}else if(chatid == 10015){
			holder.icon.setImageResource(R.drawable.pm_notice_banjiquan);
		}else if(chatid == 10023){
			holder.icon.setImageResource(R.drawable.pm_class_verify_pass);
		}else if(chatid == 10022){
			holder.icon.setImageResource(R.drawable.pm_reply_join_class);
		}
		
		return convertView;
	}

	/**
	 * Caches the four child views of one row so that getView looks them up only once per inflated
	 * row.
	 */
	private class ViewHolder {
		private CircularImage icon;
		private TextView title;
		private TextView content;
		private TextView unread;
	}
}
