/*
 * List row for one conversation, filled from a database Cursor. onFinishInflate finds the child
 * views, init caches column indexes, then bindView fills the row from the cursor's current
 * position; init must run before bindView, because until then every index field is 0. The avatar
 * and title come from the row's reserve columns when they are set, otherwise from contact,
 * discussion or classroom tables queried through DataHelper, filtered by the default account's
 * login name. Images go through the application's shared imageLoader, with a different options set
 * for users, classes and groups. Afterwards the message preview, the date and the unread badge are
 * set from the message type and the counts.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.DiscussionData;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.utils.FaceUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.sql.SQLException;
import java.util.List;

public class ChatListItem extends LinearLayout {

    Context mContext;

    private TextView mBuddyNameView;
    private TextView mMsgTextView;
    private TextView mDateView;
    private TextView mUnreadCountView;
    private ImageView mAvatarView;
	private ImageView unread_iv;

    /**
     * Filled by init and reused for every row bound from cursors with the same column layout.
     */
    private int mBuddyIdColumn;
    private int mMsgTypeColumn;
    private int mMsgBodyColumn;
    private int mRecieveTimeColumn;
    private int mSentTimeColumn;
    private int mIsInBoundColumn;
    private int mBuddyNameColumn;
    private int mChatTypeColumn;
    private int mUserIdColumn;
    private int mUnreadCountColumn;
    private int mPublicnumIcon;
    private int mBuddy_role_userid;
    /**
     * Both are captured once, when the view is constructed; bindView reads the default account
     * again instead of using these.
     */
    BaseApplication mBaseApp = BaseApplication.getInstance();
	AccountData account = mBaseApp.getDefaultAccount();
    public ChatListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mAvatarView = (ImageView) findViewById(R.id.avatar);
        mBuddyNameView = (TextView) findViewById(R.id.buddy_name);
        mMsgTextView = (TextView) findViewById(R.id.msg_text);
        mDateView = (TextView) findViewById(R.id.date);
        mUnreadCountView = (TextView) findViewById(R.id.unread_count);
		 unread_iv=(ImageView) findViewById(R.id.unread_iv);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if any named column is missing, so the
     * query behind the cursor must select all of them.
     */
    public void init(Cursor cursor) {
        mBuddyIdColumn = cursor.getColumnIndexOrThrow(
                          "buddy_id");
        mBuddyNameColumn = cursor.getColumnIndexOrThrow(
                          "buddy_name");
        mMsgBodyColumn = cursor.getColumnIndexOrThrow(
                          "msg_body");
        mRecieveTimeColumn = cursor.getColumnIndexOrThrow(
                          "msg_receive_time");
        mSentTimeColumn = cursor.getColumnIndexOrThrow(
                          "msg_sent_time");
        mIsInBoundColumn = cursor.getColumnIndexOrThrow(
                          "msg_is_inbound");
        mMsgTypeColumn = cursor.getColumnIndexOrThrow(
                          "msg_type");
        mChatTypeColumn = cursor.getColumnIndexOrThrow(
                          "chat_type");
        mUserIdColumn = cursor.getColumnIndexOrThrow(
                          "user_id");
        mUnreadCountColumn = cursor.getColumnIndexOrThrow(
                          "unread_count");
        mPublicnumIcon = cursor.getColumnIndexOrThrow(
        		 "publicnum_icon");
        mBuddy_role_userid = cursor.getColumnIndexOrThrow(
        	 "buddy_role_userid");
    }

    @SuppressWarnings("deprecation")
	public void bindView(Cursor cursor) {
        Resources rs = getResources();
        
        DataHelper helper = DataHelper.getHelper(mContext);
        ImageView 		avatarIcon 	= this.mAvatarView;
        TextView		buddyNameView = this.mBuddyNameView;
        TextView		msgText = this.mMsgTextView;
        TextView		dateText = this.mDateView;

        // This id is the lookup key for the contact id, and for the discussion and classroom
        // taskid, below.
        long creatorUserId = cursor.getLong(mBuddyIdColumn);
        int chattype = cursor.getInt(mChatTypeColumn);
        String msgBody = cursor.getString(mMsgBodyColumn);
        String buddyName = cursor.getString(mBuddyNameColumn);
        int unreadcount = cursor.getInt(mUnreadCountColumn);
        String pubicnum_icon=cursor.getString(mPublicnumIcon);
        String buddy_role_userid=cursor.getString(mBuddy_role_userid);
        // The reserve columns are looked up by name on every bind, unlike the columns cached in
        // init.
        String reserve6   	= cursor.getString(cursor.getColumnIndexOrThrow("reserve6"));//头像
        String reserve1   	= cursor.getString(cursor.getColumnIndexOrThrow("reserve1"));//账户头像
        String reserve4   	= cursor.getString(cursor.getColumnIndexOrThrow("reserve4"));//机构类型
        int msgType = cursor.getInt(mMsgTypeColumn);
        // Always empty, so the prefixes added to the preview below add no text.
        String leftCount = "";
        
        //根据登录名获取账户头像和名称
        String loginName = "";
        // With no default account, loginName is "", so the loginName-filtered queries only match
        // rows whose stored loginName is also empty.
        if(BaseApplication.getInstance().getDefaultAccount() == null){
        	loginName = "";
        }else{
        	loginName = BaseApplication.getInstance().getDefaultAccount().getLoginname();
        }
        	
        	if(chattype == 0){
        		buddyNameView.setText(buddyName);
	        	// When reserve1 is set, its value is thrown away and the avatar comes from the
	        	// Contact matched by id alone, without the loginName filter; if none is found or
	        	// the query fails, an empty string is passed to the image loader.
	        	if(!TextUtils.isEmpty(reserve1)){
	        		LogUtils.d("reserve**使用ol新字段展示："+buddyName);
	        		// 头像取联系人表中的记录
	        		reserve1 = "";
	        		try {
	        			QueryBuilder<Contact, Integer> builder = DataHelper.getHelper(getContext()).getContactData().queryBuilder();
	        			builder.where().eq("id", creatorUserId);
	        			Contact contact = builder.queryForFirst();
	        			if (contact != null) {
	        				reserve1 = contact.getAvatar();
	        			}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        		BaseApplication.getInstance().imageLoader.displayImage(reserve1, avatarIcon, BaseApplication.getInstance().defaultOptions);
	        	}else{
	        		LogUtils.d("reserve**沿用老逻辑展示："+buddyName);
	        		DisplayImageOptions options = BaseApplication.getInstance().defaultOptions;
	        		try {
	        			// 好友的头像名称
	        			QueryBuilder<Contact, Integer> builder = helper.getContactData().queryBuilder();
	        				// No match shows the default_user drawable, but a SQLException leaves
	        				// the avatar as it was, which for a reused row is the previous
	        				// conversation's image.
	        				builder.where().eq("loginName", loginName).and().eq("id", creatorUserId);
	        			List<Contact> mContacts =  builder.query();
	        			Contact userInfo = null ;
	        			if (mContacts!=null&&mContacts.size()>0) {
							userInfo = mContacts.get(0);
							BaseApplication.getInstance().imageLoader.displayImage(userInfo.getAvatar(), avatarIcon ,options);
						}else{
							avatarIcon.setImageResource(R.drawable.default_user);
						}
	        		} catch (SQLException e) {
	        			e.printStackTrace();
	        		}
	        	}
        	}else if(chattype == 1){
	        	// reserve6 holds the image for this path; reserve4 "0" or "2" selects the class
	        	// image options, and any other non-empty value selects the group options.
	        	if(!TextUtils.isEmpty(reserve4)){
	        		LogUtils.d("reserve**使用ol新字段展示："+buddyName);
	        		if(reserve4.equals("0")||reserve4.equals("2")){
	        			//班级
	        			BaseApplication.getInstance().imageLoader.displayImage(reserve6, avatarIcon, BaseApplication.getInstance().defaultOptionsClass);
	        		}else{
	        			BaseApplication.getInstance().imageLoader.displayImage(reserve6, avatarIcon, BaseApplication.getInstance().defaultOptionsGroup);
	        		}
	        		buddyNameView.setText(buddyName);
	        	}else{
	        		LogUtils.d("reserve**沿用老逻辑展示："+buddyName);
	        		// Without a name, the discussion table is tried first and then the classroom
	        		// table, and the title comes from whichever row is found; if neither matches,
	        		// the name view keeps its earlier text.
	        		if(StringUtils.isEmpty(buddyName)){
	        			try {
							QueryBuilder<DiscussionData,Integer> builder = helper.getDiscussionDao().queryBuilder();
							  builder.where().eq("taskid", creatorUserId);
							  DiscussionData data = builder.queryForFirst();
							  if(data!=null){
								  BaseApplication.getInstance().imageLoader.displayImage(data.discussionGroupAvatar, avatarIcon, BaseApplication.getInstance().defaultOptionsGroup);
								  buddyNameView.setText(data.discussionGroupName);
							  }else{
								  QueryBuilder<ClassRoom,Integer> builder2 = helper.getClassRoomData().queryBuilder();
								  builder2.where().eq("loginName", loginName).and().eq("taskid", creatorUserId);
								  ClassRoom cData = builder2.queryForFirst();
								  if(cData!=null){
									  buddyNameView.setText(cData.getName());
									  BaseApplication.getInstance().imageLoader.displayImage(cData.getAvatar(),avatarIcon,BaseApplication.getInstance().defaultOptionsClass);
								  }
							  }
						} catch (SQLException e) {
							e.printStackTrace();
						}
	            	}else{
	            		// The name comes from the cursor here, and the same
	            		// discussion-then-classroom lookup only supplies the avatar.
	            		buddyNameView.setText(buddyName);
	            		try {
							QueryBuilder<DiscussionData,Integer> builder = helper.getDiscussionDao().queryBuilder();
							  builder.where().eq("taskid", creatorUserId);
							  DiscussionData data = builder.queryForFirst();
							  if(data!=null){
								  BaseApplication.getInstance().imageLoader.displayImage(data.discussionGroupAvatar, avatarIcon, BaseApplication.getInstance().defaultOptionsGroup);
							  }else{
								  QueryBuilder<ClassRoom,Integer> builder2 = helper.getClassRoomData().queryBuilder();
								  builder2.where().eq("loginName", loginName).and().eq("taskid", creatorUserId);
								  ClassRoom cData = builder2.queryForFirst();
								  if(cData!=null){
									  BaseApplication.getInstance().imageLoader.displayImage(cData.getAvatar(),avatarIcon,BaseApplication.getInstance().defaultOptionsClass);
								  }
							  }
							} catch (SQLException e) {
								e.printStackTrace();
							}
	        		}
	        	}
        	}
        	
            // Types 1 and 4 show the body with face codes replaced, 2 and 3 show a localized
            // placeholder, and 5 shows the raw body; any other type leaves the preview text
            // unchanged.
            switch (msgType) {
                case 1:
                	// Reads the same column already held in msgBody.
                	msgBody = cursor.getString(mMsgBodyColumn);
                    msgText.setText("");
                    
                    msgText.append(leftCount);
                    msgText.append(FaceUtils.replaceFace(mContext, msgBody));
                    break;

                case 2:
                    msgText.setText(leftCount + rs.getString(R.string.audio));
                    break;

                case 3:
                    msgText.setText(leftCount + rs.getString(R.string.pic));
                    break;
				case 5:
					msgBody = cursor.getString(mMsgBodyColumn);
					// This runs after the chat-type branches, so for type 5 it replaces whatever
					// title was set above.
					buddyNameView.setText("缴费提醒");
                    msgText.setText( msgBody);
					break;
                case 4:
                	 msgBody = cursor.getString(mMsgBodyColumn);
                     msgText.setText(FaceUtils.replaceFace(mContext, msgBody));
                     break;
            }

        // Only the value 1 counts as inbound: for example, isInBound 1 shows msg_receive_time, and
        // 0 or any other value shows msg_sent_time.
        int isInBound = cursor.getInt(mIsInBoundColumn);
        boolean inBound = (isInBound == 1) ? true : false;
        String dateTime = inBound ?
                          cursor.getString(mRecieveTimeColumn) :
                          cursor.getString(mSentTimeColumn);
        dateText.setText(Utilities.getMessageListDate(dateTime));


        // Zero or a negative count hides both unread indicators.
        if (unreadcount <= 0) {
            mUnreadCountView.setVisibility(View.GONE);
            unread_iv.setVisibility(View.GONE);
        } else {
            switch(msgType) {
                case 1:
                case 2:
                case 3:
                	// A non-empty buddy_role_userid equal to "10020" (case ignored) shows only the
                	// plain unread image; otherwise the numeric badge shows the count, e.g. "3".
                	if(!StringUtils.isEmpty(buddy_role_userid)&&buddy_role_userid.equalsIgnoreCase("10020")){
                		unread_iv.setVisibility(View.VISIBLE);
                		unread_iv.setBackgroundResource(R.drawable.unread_bg1);
                		mUnreadCountView.setVisibility(View.GONE);
                	}else{
                		unread_iv.setVisibility(View.GONE);
                        mUnreadCountView.setVisibility(View.VISIBLE);
                        mUnreadCountView.setBackgroundResource(R.drawable.unread_bg);
                        mUnreadCountView.setText(String.valueOf(unreadcount));
                	}
                    break;
                // These types show the badge without setting its text, so it keeps whatever text
                // it last had; message types outside 1 to 5 leave both indicators as they were.
                case 4:
				case 5:
                    unread_iv.setVisibility(View.GONE);
                    mUnreadCountView.setVisibility(View.VISIBLE);
                    mUnreadCountView.setBackgroundResource(R.drawable.unread_bg);
                    break;
            }
        }
    }
}
