/*
 * Shows the inbox or send box of messages, with a batch mode that adds check boxes. The list, the
 * direction flag and the batch flag are the state read by getView; changing any of them through
 * the setters redraws every row. Check state lives on each JXBean, so select-all, all-checked and
 * checked-items all work on the same objects the rows show.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 家校互动/办公短信列表的适配器。Each row shows the kind of message, the other party (the
 * receivers in the send box, the sender in the inbox), the time and the content; unread inbox
 * messages carry a dot. In batch mode ({@link #showChecked()}) every row shows a check box bound
 * to {@link JXBean#checked}.
 */
public class ClazzJxhdInfoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts empty so getCount works before any data is set; after setDataAndNotifyDataSetChanged
	 * it is the caller's list itself.
	 */
	private List<JXBean> datas = new ArrayList<JXBean>();
	/** true: 发件箱, false: 收件箱 */
	private boolean isSend;
	private boolean showChecked;

	public ClazzJxhdInfoAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/** true 显示发件箱，false 显示收件箱 */
	public void setSendOrReceive(boolean isSend) {
		this.isSend = isSend;
		notifyDataSetChanged();
	}

	public void setDataAndNotifyDataSetChanged(List<JXBean> datas) {
		// Keeps the caller's list, so later changes to it show on the next redraw.
		this.datas = datas;
		notifyDataSetChanged();
	}

	public List<JXBean> getDatas() {
		return datas;
	}

	public void removeItem(int position) {
		// Does not redraw; the list changes on screen only after the next notifyDataSetChanged.
		datas.remove(position);
	}

	/** 移除 id 相同的第一条 */
	public void removeItemById(long id) {
		// Also leaves the redraw to the caller; an id that is not in the list changes nothing.
		for (int i = 0; i < datas.size(); i++) {
			if (datas.get(i).getId() == id) {
				datas.remove(i);
				break;
			}
		}
	}

	/** 标记为已读 */
	public void updateReadStatus(int position) {
		// Changes only the bean in memory; the unread dot goes away on the redraw that follows.
		getItem(position).setReadFlag(1);
		notifyDataSetChanged();
	}

	public boolean isShowChecked() {
		return showChecked;
	}

	/** 进入批量模式，显示勾选框 */
	public void showChecked() {
		showChecked = true;
		notifyDataSetChanged();
	}

	/** 退出批量模式，隐藏勾选框 */
	public void hideChecked() {
		showChecked = false;
		notifyDataSetChanged();
	}

	public void setAllChecked(boolean checked) {
		for (JXBean item : datas) {
			// Checks or unchecks every row whether or not batch mode is on.
			item.checked = checked;
		}
		notifyDataSetChanged();
	}

	/** 列表不为空且每一条都已勾选 */
	public boolean isAllChecked() {
		if (datas.isEmpty()) {
			return false;
		}
		for (JXBean item : datas) {
			if (!item.checked) {
				return false;
			}
		}
		return true;
	}

	public List<JXBean> getCheckedDatas() {
		// A new list in display order, so removing from it does not change the adapter's data.
		List<JXBean> checked = new ArrayList<JXBean>();
		for (JXBean item : datas) {
			if (item.checked) {
				checked.add(item);
			}
		}
		return checked;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public JXBean getItem(int position) {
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
			convertView = inflater.inflate(R.layout.item_clazz_jxhd_info, parent, false);
			holder = new ViewHolder();
			holder.cbChecked = (CheckBox) convertView.findViewById(R.id.cbChecked);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.vUnread = convertView.findViewById(R.id.vUnread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JXBean item = getItem(position);

		holder.cbChecked.setVisibility(showChecked ? View.VISIBLE : View.GONE);
		// Check state is reapplied on every bind so a recycled row never keeps the box of the row
		// it showed before.
		holder.cbChecked.setChecked(item.checked);
		holder.tvType.setText(getTypeName(item.getSmsMessageType()));
		// Send box rows show the receivers after "发给："; inbox rows show the sender.
		holder.tvName.setText(isSend ? "发给：" + nullToEmpty(item.getRecvUserName())
				: nullToEmpty(item.getSendUserName()));
		// showTime is preferred; an empty or null one falls back to recvTime.
		holder.tvTime.setText(TextUtils.isEmpty(item.getShowTime()) ? nullToEmpty(item.getRecvTime())
				: item.getShowTime());
		holder.tvContent.setText(nullToEmpty(item.getMessageContent()));
		// INVISIBLE keeps the dot's space, so text lines up in read and unread rows; read flag 0
		// means unread and is only shown in the inbox.
		holder.vUnread.setVisibility(!isSend && item.getReadFlag() == 0 ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/** 消息类型：1 办公短信，2 通知，4 成绩，6 回复，14 作业，16 课件 */
	private static String getTypeName(String smsMessageType) {
		// Matching is on the exact string, so a type such as "3" or null gets the generic "消息".
		if ("1".equals(smsMessageType)) {
			return "短信";
		} else if ("2".equals(smsMessageType)) {
			return "通知";
		} else if ("4".equals(smsMessageType)) {
			return "成绩";
		} else if ("6".equals(smsMessageType)) {
			return "回复";
		} else if ("14".equals(smsMessageType)) {
			return "作业";
		} else if ("16".equals(smsMessageType)) {
			return "课件";
		}
		return "消息";
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	static class ViewHolder {
		CheckBox cbChecked;
		TextView tvType;
		TextView tvName;
		TextView tvTime;
		TextView tvContent;
		View vUnread;
	}
}
