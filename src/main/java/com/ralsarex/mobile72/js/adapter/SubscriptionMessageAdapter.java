/*
 * Lists subscription messages, each with an avatar, title, content, relative date and unread
 * badge. Avatars load through the application's shared image loader using options built once in
 * the constructor. The badge is hidden at zero, and larger counts get smaller text, up to a "99+"
 * cap.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.SubscriptionMessage;
import com.ralsarex.mobile72.js.utils.DateUtils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Date;
import java.util.List;

public class SubscriptionMessageAdapter extends BaseAdapter {
    private List<SubscriptionMessage> mMessages;
    private LayoutInflater mInflater;
    /**
     * Shows ic_subscription while loading, for an empty URI and on failure, and caches images on
     * disc.
     */
    private DisplayImageOptions options;// 通过UniverImageLoader显示图片

    public SubscriptionMessageAdapter(Context context, List<SubscriptionMessage> messages) {
        mInflater = LayoutInflater.from(context);
        mMessages = messages;

        options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .showStubImage(R.drawable.ic_subscription)
                .showImageForEmptyUri(R.drawable.ic_subscription)
                .showImageOnFail(R.drawable.ic_subscription)

                .build();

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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_subscription_message_list, null);
            holder = new ViewHolder();
            holder.face = (CircularImage) convertView.findViewById(R.id.item_subscription_message_civ_face);//头像
            holder.title = (TextView) convertView.findViewById(R.id.item_subscription_message_tv_title);//名字
            holder.content = (TextView) convertView.findViewById(R.id.item_subscription_message_tv_content);//消息内容
            holder.date = (TextView) convertView.findViewById(R.id.item_subscription_message_tv_date);//时间
            holder.count = (TextView) convertView.findViewById(R.id.item_subscription_message_tv_number);//未读消息数
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BaseApplication.getInstance().imageLoader.displayImage(mMessages.get(position).face, holder.face, options);

        // A null or empty title or content is shown as an empty string.
        holder.title.setText(TextUtils.isEmpty(mMessages.get(position).title) ? "" : mMessages.get(position).title);

        holder.content.setText(TextUtils.isEmpty(mMessages.get(position).content) ? "" : mMessages.get(position).content);
        // date is a millisecond timestamp, turned into a Date and formatted relative to now.
        holder.date.setText(DateUtils.getRelativeDate(new Date(mMessages.get(position).date)));
        // Visibility is set in both branches because a recycled row may have shown a badge.
        if (mMessages.get(position).count == 0) { //-- 为0时不显示
            holder.count.setVisibility(View.GONE);
        } else {
            holder.count.setVisibility(View.VISIBLE);
            holder.count.setText("" + mMessages.get(position).count);//--显示在ui上的数字
            // The text shrinks as the number grows: 5 shows "5" at 10dp, 42 shows "42" at 8dp, and
            // 150 shows "99+" at 6dp.
            if (mMessages.get(position).count < 10) {
                holder.count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            } else if (mMessages.get(position).count <= 99) {
                holder.count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);//--设置字体大小8dp
            } else {
                holder.count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6);//--设置字体大小6dp
                holder.count.setText("99+");
            }
        }
        // Logs the avatar URL on every bind.
        LogUtils.d("url=" + mMessages.get(position).face);
        return convertView;
    }

    private class ViewHolder {
        private CircularImage face;
        private TextView title;
        private TextView content;
        private TextView date;
        private TextView count;
    }
}
