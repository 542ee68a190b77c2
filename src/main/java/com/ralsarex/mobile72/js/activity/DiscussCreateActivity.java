/*
 * Lets the user pick people, classes or discussion groups, and then either starts a discussion
 * group, invites people into an existing one, or shares a link or image with the chosen people.
 * The integer extra isfromset picks the mode: 0 and 2 create a group, 1 invites, 3 shares. The
 * only other value, 0, is the default. onCreate runs initParam, which reads the extras, and then
 * initData. initData fills the list from the local database through initDatas, and server syncs
 * rebuild it again when they finish. The fields datas, checkboxMap, checkbox_datas, checkNum and
 * quickSearchMap are shared state, and all of them are indexed by row position. The confirm button
 * runs doValid and then either the share path or a confirm dialog that leads to createDiscussion
 * and one of two network requests.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.DiscussionData;
import com.ralsarex.mobile72.js.data.RefDiscussionMember;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.SendMsgUtil;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.QuickAlphabeticBar;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DiscussCreateActivity extends BaseActivity implements
		View.OnClickListener {
	
	private static final String TAG = "DiscussCreateActivity";

	private PullToRefreshListView mlistview;
	private GroupCreateAdapter adapter;
	private LinearLayout llNoneData;
	private Button btn_set;
	private QuickAlphabeticBar mQuickAlphabeticBar;
	/**
	 * Kept in a field so that the dialog's own OK and cancel listeners can dismiss it.
	 */
	private MyCommonDialog dialog;
	/**
	 * Read only in share mode (3). Whether it contains an image extension decides the message kind
	 * passed to sendGroup.
	 */
	private String url;
	
	/**
	 * Rows in display order: classes, then discussion groups (mode 0 only), then contacts from the
	 * database. Every position-keyed structure in this class refers to this list.
	 */
	private List<Contact> datas = new ArrayList<Contact>();
	/**
	 * Maps a category label to the first row carrying it. The alphabet bar uses it to jump to that
	 * row.
	 */
	private Map<String, Integer> quickSearchMap = new HashMap<String, Integer>(); 
	/**
	 * Row position to checked state. getView, doValid and the click handler all unbox its values
	 * directly.
	 */
	private HashMap<Integer, Boolean> checkboxMap = new HashMap<Integer, Boolean>();
	/**
	 * Filled by initDatas for preselected rows, then rebuilt from checkboxMap by doValid just
	 * before any send.
	 */
	private List<Contact> checkbox_datas = new ArrayList<Contact>(); //选中的数据
	/**
	 * Number of checked rows, shown on the confirm button as 确定(n).
	 */
	private int checkNum = 0;
	
	private AccountData accountData = null;
	/**
	 * Comma-separated ids from the "conactId" extra. In modes 1 and 2 it is split into strArray.
	 */
	private String intrantId;
	private String groupId;
	private int isfromset = 0;
	/**
	 * Ids that are preselected. getView grays these rows, taps on them are ignored, and in mode 1
	 * doValid drops them again before inviting.
	 */
	private String[] strArray = null;
	private List<ClassRoom> classroom_list = new ArrayList<ClassRoom>();
	private List<DiscussionData> discuss_list = new ArrayList<DiscussionData>();
	private List<Contact> contact_list = null;
	
	/**
	 * Kept so that a newer server response, or onDestroy, can cancel an earlier task that has not
	 * finished.
	 */
	private DiscussionGroupsListAfterTask discussionGroupsListAfterTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discusscreate);
		
		// If chat is switched off for the default account, a toast explains this and the activity
		// closes. finish() only schedules the close, so the setup below still runs, including the
		// receiver registration that onDestroy undoes.
		if(BaseApplication.getInstance().getDefaultAccount().receive_chat == 0)
		{
			Toast.makeText(context, "您已关闭聊天功能，无法发起群聊", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// Must run before initParam and initData, because initDatas writes to btn_set, llNoneData
		// and the adapter.
		initView();
		datas.clear();
		initParam();
		initData();
		// Another screen, or this one after a successful create or invite, sends this action. Key
		// 1 closes the screen; any other value reloads it.
		registerReceiver(refreshReceiver, new IntentFilter("broadcast_action_chat_set"));
	}
	
	private void initParam() {
		url = getIntent().getStringExtra("url");
		intrantId = getIntent().getStringExtra("conactId");
		groupId = getIntent().getStringExtra("groupId");
		isfromset = getIntent().getIntExtra("isfromset", 0);
		// Example: "12,34" in mode 2 gives strArray ["12","34"]. A null or empty extra, or modes 0
		// and 3, leave strArray null, so nothing is preselected.
		if((isfromset==1 || isfromset==2) && !"".equals(intrantId) && intrantId != null){
			strArray = intrantId.split(",");
		}
		
		// Mode 0 is titled 发起群聊 (start group chat); every other mode is titled 邀请好友 (invite
		// friends).
		if(isfromset == 0){
			setTitle("发起群聊");
		}else{
			setTitle("邀请好友");
		}
	}
	
	private void initView() {
		 findViewById(R.id.back).setOnClickListener(this);
		 llNoneData = (LinearLayout) findViewById(R.id.llNoneData);
		 btn_set = (Button) findViewById(R.id.set);
		 btn_set.setVisibility(View.VISIBLE);
		 btn_set.setOnClickListener(this);
		 // checkNum is still 0 at this point in onCreate, so the plain label shows. initDatas sets
		 // the real count later.
		 if(checkNum > 0){
			 btn_set.setText("确定("+checkNum+")");
		 }else{
			 btn_set.setText("确定");
		 }
		 mlistview = (PullToRefreshListView) findViewById(R.id.list);
		 adapter = new GroupCreateAdapter(this);
		 mlistview.setAdapter(adapter);
		 
		 mQuickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.contacts_bladeview);
		 // The tapped letter must equal a category label exactly. Letters with no rows leave pos
		 // at -1 and do nothing; otherwise the list jumps to the stored index plus one.
		 mQuickAlphabeticBar.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {
			@Override
			public void onItemClick(String s) {
				int pos = -1;
				if(quickSearchMap.containsKey(s)){
					pos = quickSearchMap.get(s);
				}
				if (pos != -1) {
					mlistview.setSel(pos+1);
				}
			}
		 });
		 
		 mlistview.setMode(PullToRefreshBase.Mode.DISABLED);
		 
	}
	
	private void initData(){
		
		// With no current account, nothing is loaded and the list stays empty.
		accountData = getCurAccount();
		if(accountData!=null){
			//个人
			if(isfromset == 1 || isfromset == 2 || isfromset == 3){
				initDatas(isfromset);
				if(datas!=null && datas.size() == 0){
					syncSmsContact();
				}
				
			}else{
				// Mode 0 first shows the classes and groups stored locally.
				// getDiscussionGroupsList then replaces discuss_list from the server and rebuilds
				// the rows again.
				classroom_list = ClassRoom.getAccountClassRoomList(mApp.mHelper, accountData);
				discuss_list = DiscussionData.getAccountDiscussionList(mApp.mHelper, accountData);
				initDatas(0);
				//同步讨论组数据
				getDiscussionGroupsList();
				
				try {
					// The contacts are re-read only to decide whether a server sync is needed.
					contact_list = Contact.getContactforSortandTypeKey(mApp.mHelper, accountData);
					if(contact_list == null || contact_list.size()==0)
						syncSmsContact();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
				
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds datas, the checks, the count and the alphabet index from the start.
	 * checkboxMap is keyed by position in datas, so every position needs an entry before getView
	 * or doValid reads it; a missing key returns null and unboxing it throws.
	 */
	private void initDatas(int isfromset){
		datas.clear();
		checkboxMap.clear();
		checkbox_datas.clear();
		checkNum = 0;
		quickSearchMap.clear();
		
		// Class and discussion rows go first, so each label forms one unbroken run, which sortData
		// and the header logic in getView both rely on.
		if(isfromset == 0){
			getAllDatas(classroom_list, discuss_list);
		}
		
		contact_list = Contact.getContactforSortandTypeKey(mApp.mHelper, accountData);
		datas.addAll(contact_list);
		
		sortData();//建立分类索引
		 
		// Example: strArray ["5","9"]. For the row with id 9, j=0 puts false, then j=1 puts true,
		// adds the row to checkbox_datas, counts it and breaks. For the row with id 3, false is
		// put twice. Ids in strArray that match no row are not counted.
		for(int i=0; i<datas.size(); i++){ //设置初始数据
			if(strArray!=null && strArray.length >0){
				for(int j=0; j<strArray.length; j++){
					if(!"".equals(strArray[j]) && strArray[j].equals(String.valueOf(datas.get(i).getId()))){ //判断checkbox是否是选中的
						checkboxMap.put(i, true);
						checkbox_datas.add(datas.get(i));
						checkNum++;
						break;
					}else{
						checkboxMap.put(i, false);
					}
				}
			}else{
				checkboxMap.put(i, false);
			}
		}
		if(checkNum > 0){
			btn_set.setText("确定("+checkNum+")");
		}else{
			btn_set.setText("确定");
		}
		// isEmpty goes through getCount, so this checks datas.size() and shows the empty
		// placeholder when there are no rows.
		if(adapter.isEmpty())
		{
			llNoneData.setVisibility(View.VISIBLE);
		}else{
			llNoneData.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Wraps classes and discussion groups as Contact rows whose label and sort key are "class" or
	 * "discussion". getView and the row click handler branch on that label.
	 */
	private void getAllDatas(List<ClassRoom> classData, List<DiscussionData> disData){
		//班级数据类型转化，并添加到数据集合中
		if(classData!=null&&classData.size()>0){
			for(int i=0; i<classData.size(); i++){
				ClassRoom classroom = classData.get(i);
				Contact contact = new Contact();
				contact.setId(classroom.getId());
				contact.setAvatar(classroom.getAvatar());
				contact.setName(classroom.getName());
				contact.setCategoryLabel("class");
				contact.setSortKey("class");
				contact.setTaskid(String.valueOf(classroom.getTaskid()));
				datas.add(contact);
			}
		}
		//讨论组数据类型转化，并添加到数据集合中
		if(disData!=null&&disData.size()>0){
			for(int i=0; i<disData.size(); i++){
				DiscussionData discuss = disData.get(i);
				Contact contact = new Contact();
				// An empty group id becomes 0. Any other value goes through Long.parseLong, which
				// throws on non-numeric text. The IM name is preferred over the plain group name
				// when present.
				if(StringUtils.isEmptyOrNull(discuss.discussionGroupId))
					contact.setId(0);
				else
					contact.setId(Long.parseLong(discuss.discussionGroupId));
				contact.setAvatar(discuss.discussionGroupAvatar);
				if(StringUtils.isEmptyOrNull(discuss.discussionGroupIMName))
					contact.setName(discuss.discussionGroupName);
				else
					contact.setName(discuss.discussionGroupIMName);
				contact.setCategoryLabel("discussion");
				contact.setSortKey("discussion");
				contact.setTaskid(String.valueOf(discuss.taskid));
				datas.add(contact);
			}
		}
	}
	
	/**
	 * Records the first index of each run of equal category labels for the alphabet bar. It relies
	 * on datas being grouped by label. If a label shows up in two separate runs, the later run's
	 * start wins.
	 */
	private void sortData(){
		Contact lastItem = null;
		for (int i = 0; i < datas.size(); i++) {
			Contact currentItem = datas.get(i);
			if (i == 0 ||lastItem!=null && !lastItem.getCategoryLabel().equals(currentItem.getCategoryLabel())) {
				quickSearchMap.put(currentItem.getCategoryLabel(), i);
			}
			lastItem = currentItem;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so that later getIntent calls see it. initParam is not run again
		// here, so mode, url and strArray keep the values from onCreate.
		this.setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
				finish();
			break;
			
		case R.id.set:
				// doValid rebuilds checkbox_datas. It returns false both on an empty selection and
				// after starting a one-to-one chat or profile itself, and in both cases the button
				// is re-enabled below.
				if(doValid(checkboxMap)){
					if(isfromset == 3){
						if(checkbox_datas!=null && checkbox_datas.size() > 0){
							
							if(!StringUtils.isEmptyOrNull(url)){
								// The button stays disabled until the handler receives 100 or 99.
								// Because it was just disabled, the check below is always true, so
								// the 正在分享 (sharing) toast always shows.
								btn_set.setEnabled(false);
								
								if(!btn_set.isEnabled()){
									Toast.makeText(context, "正在分享，请稍后！", Toast.LENGTH_SHORT).show();
								}
								
								String ids = "";
								String names = "";
								String userIds = "";
								Contact contact = null;
								
								for(int i=0; i < checkbox_datas.size(); i++){
									contact = checkbox_datas.get(i);
									if(contact.getType() == 4){
										ids += "100" + contact.getId()+"#";
										ids += "300" + contact.getId()+"#";
									}else if(contact.getType() == 3){
										ids += "300" + contact.getId()+"#";
									}else if(contact.getType() == 1){
										ids += "100" + contact.getId()+"#";
									}else{
										ids += contact.getId()+"#";
									}
									userIds += contact.getId()+"#";
									names += contact.getName()+"#";
								}
								
								ids = ids.substring(0, ids.length()-1);
								names = names.substring(0, names.length()-1);
								userIds = userIds.substring(0, userIds.length()-1);
								
								SendMsgUtil sendmsg = new SendMsgUtil(context,accountData,mApp);
								
								// A url containing jpg, png or jpeg (checked case-insensitively)
								// is sent with kind "6" and type 0. Anything else is sent with
								// kind "1" and the type of the last contact in the loop. The
								// result comes back to handler.
								if(url.toLowerCase().contains("jpg") || url.toLowerCase().contains("png") || url.toLowerCase().contains("jpeg")){
									sendmsg.sendGroup(url,ids, names, null, 0, 0, handler,"6",userIds);
								}else{
									sendmsg.sendGroup(url,ids, names, null, 0, contact.getType(), handler,"1",userIds);
								}
								
								
							}else{
								Toast.makeText(context, "分享链接为空!", Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						// Only modes 0, 1 and 2 reach this branch. Modes 0 and 2 ask about
						// creating a group, mode 1 about inviting.
						String tip = "";
						if(isfromset == 0 || isfromset == 2)
							tip = "是否创建讨论组？";
						else if(isfromset == 1)
							tip = "是否邀请好友进入讨论组？";
						dialog = new MyCommonDialog(this, "提示消息", tip, "取消", "确定");
						// The button stays disabled through the request; the create and invite
						// callbacks enable it again.
						dialog.setOkListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(dialog.isShowing()){
									dialog.dismiss();
								}
								btn_set.setEnabled(false);
								createDiscussion(); //创建讨论组
							}
						});
						dialog.setCancelListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(dialog.isShowing()){
									dialog.dismiss();
								}
								btn_set.setEnabled(true);
							}
						});
						dialog.show();
					}
				}else{
					btn_set.setEnabled(true);
				}
			break;

		default:
			break;
		}
	}

	/**
	 * 数据验证
	 */
	private boolean doValid(HashMap<Integer, Boolean> checkboxMap) {
		// Walks keys 0 to size-1 in row order, so checkbox_datas keeps the list order.
		checkbox_datas.clear();
		for(int i=0; i< checkboxMap.size(); i++){ //取得checkbox_datas中的信息
			if(checkboxMap.get(i)){
				checkbox_datas.add(datas.get(i));
			}
		}
		// In mode 1, members already in the group (strArray) are removed, so only new people are
		// invited. Each id removes at most one match.
		if(isfromset == 1 && strArray!= null){ //除去strArray中的数据
			for(int i=0; i<strArray.length; i++){
				for(int j=0; j<checkbox_datas.size(); j++){
					if(strArray[i].equals(String.valueOf(checkbox_datas.get(j).getId()))){
						checkbox_datas.remove(j);
						break;
					}
				}
			}
		}
		
		// The toast wording depends on the mode: mode 3 asks for friends to share with, the others
		// ask for group members.
		if (checkbox_datas.size()==0) {
			if(isfromset == 3){
				Toast.makeText(this.context, "您还没有选择分享的好友!", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this.context, "请选择讨论组成员", Toast.LENGTH_SHORT).show();
			}
			return false;
		}else{
			// In mode 0, picking a single person creates no group, and the method returns false on
			// every path through this block. A profile page opens if that contact is stored with
			// receiveMessage 0 and userType 1 or 2, or if the default account has receive_chat
			// "0". Otherwise a one-to-one chat opens with group id 0. A database exception is only
			// printed.
			if(isfromset ==0 && checkbox_datas.size()==1){
				Contact item = checkbox_datas.get(0);
				int isDiscuss=Consts.FROM_CONTACT;
				//进入单聊页面
				DataHelper helper = getDBHelper();
				try {
					QueryBuilder<Contact, Integer> builder = helper.getContactData().queryBuilder();
					builder.where().eq("id", item.getId())
					.and().eq("receiveMessage", 0)
					.and().in("userType", 1,2);
					List<Contact> contacts = builder.query();
					
					QueryBuilder<AccountData, Integer> builder2 = helper.getAccountDao().queryBuilder();
					builder2.where().eq("userId", BaseApplication.getInstance().getDefaultAccount().getUserId())
					.and().eq("receive_chat", "0");
					List<AccountData> accoutData_datas =  builder2.query();
					
					if((contacts!=null && contacts.size()>0) || (accoutData_datas!=null && accoutData_datas.size()>0)){
						HashMap<String, String> hashMap=new HashMap<String, String>();
						hashMap.put("userid",String.valueOf(item.getId()));
						NewWebViewActivity.actionStart(context,"好友信息", Consts.H5_PersonInformationUrlAddress,true, Common.h5_Des3(hashMap), new JxhdJavaScript(),"FriendInfo" );
					}else{
						long groupid=0;
						Intent imintent = NewChatActivity.getIntent(context, item.getId(), item.getName(), 0, 0, 0,isDiscuss,groupid);
						startActivity(imintent);
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 创建讨论组
	 */
	private void createDiscussion(){
		// Builds two parallel comma lists, ids and types, in selection order.
		StringBuffer sb_intrantId = new StringBuffer();
		StringBuffer sb_type = new StringBuffer();
		for (int i = 0; i < checkbox_datas.size(); i++) {
			if (i > 0) {
				sb_intrantId.append(",");
				sb_type.append(",");
			}
			sb_intrantId.append(checkbox_datas.get(i).getId());
			sb_type.append(checkbox_datas.get(i).getType());
		}
		
		// Example: selected ids 11 (type 1) and 12 (type 2), own userId 5 with doubleType 1, give
		// intrantId "11,12,5" and intrantType "1,2,4". In mode 1 your own id is not appended.
		if(isfromset != 1){ //除非邀请好友加入讨论组，还要将自己加入到id中
			sb_intrantId.append(",");
			sb_type.append(",");
			sb_intrantId.append(accountData.userId);
			if(accountData.doubleType == 1){
				sb_type.append("4");
			}else{
				sb_type.append(accountData.getUserType());
			}
		}
		
		String intrantId = sb_intrantId.toString();
		String intrantType = sb_type.toString();
		// toString never returns null, so the mode alone picks the call: 0 or 2 creates a group, 1
		// invites into groupId.
		if((isfromset == 0 || isfromset == 2) && intrantId!=null && intrantType!=null)
			creatdiscussionGroup(intrantId, intrantType, isfromset);
		else if(isfromset == 1 && intrantId!=null && intrantType!=null)
			inviteFriendTodiscussGroup(groupId, intrantId, intrantType);
	}
	
	/**
	 * 获取讨论组列表
	 */
	private void getDiscussionGroupsList(){
		// 请求个人讨论组列表
		HashMap<String, String> params = new HashMap<String, String>();
		// The response is saved off the main thread by DiscussionGroupsListAfterTask. On a
		// non-zero ret or a network error, the rows are rebuilt from whatever discuss_list and
		// classroom_list already hold.
		params.put("commandtype", "discussionGroupsList");
		
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_discussionGroupsList,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.optInt("ret") == 0) {
							List<DiscussionData> curDatas = DiscussionData
									.parseFromJsonList(response
											.optJSONArray("data"));
							
							// Cancels any earlier save task so that only the latest response is
							// written.
							Utilities.cancelTask(discussionGroupsListAfterTask);
							discussionGroupsListAfterTask = new DiscussionGroupsListAfterTask();
							discussionGroupsListAfterTask.execute(curDatas);
						} else {
							initDatas(0);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error, context);
						initDatas(0);
					}
				});
		
		BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);
	}
	
	/**
	 * 讨论组异步加载
	 */
	private class DiscussionGroupsListAfterTask extends AsyncTask<List<DiscussionData>, Void, Void> {
		@Override
		protected Void doInBackground(List<DiscussionData>... params) {
			try {
				List<DiscussionData> curDatas = params[0];
				
				// Deletes every stored discussion row and every member link before saving the new
				// ones. The list then holds only groups with a non-empty taskid, while every
				// non-null group is saved. An exception is printed and onPostExecute still runs.
				mApp.mHelper.getDiscussionDao().deleteBuilder().delete();
				mApp.mHelper.getRefDiscussionMemberDao().deleteBuilder().delete();
				
				discuss_list.clear();
				if (curDatas != null && curDatas.size() > 0) {
					for (int i = 0; i < curDatas.size(); i++) {
						DiscussionData discussionData = curDatas.get(i);
						if (discussionData != null) {
							if (!StringUtils.isEmptyOrNull(discussionData.taskid)) {
								discuss_list.add(discussionData);
							}
							DiscussionData.saveDiscussion(
									mApp.mHelper, discussionData);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread and rebuilds the rows with the refreshed discuss_list.
			datas.clear();
			initDatas(0);
			LogUtils.d(TAG+"发起群聊异步加载完成");
		}
	}
	
	/**创建讨论组**/
	private void creatdiscussionGroup(final String intrantId, final String intrantType, final int isfromset) {
		// The progress dialog cannot be cancelled. Every callback path below dismisses it.
		ProgressDialogUtils.showProgressDialog("创建中...", context, false);
		// 请求创建讨论组
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "creatdiscussionGroup");
		params.put("intrantId", intrantId);
		params.put("intrantType", intrantType);

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_creatdiscussionGroup,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {
							try {
								// Long.parseLong on taskid and on the group id throws if the
								// response lacks numeric values, and the catch below handles that.
								// CLEAR_TOP is set on the chat intent before it is started.
								DiscussionData curDatas = DiscussionData.parseFromJson(response);

								DiscussionData.saveDiscussion(mApp.mHelper, curDatas);

								int isDiscuss = Consts.FROM_DISCUSS;
								Intent intent = NewChatActivity.getIntent(
										context,
										Long.parseLong(curDatas.taskid),
										curDatas.discussionGroupName,
										0,
										1, 0,
										isDiscuss, Long.parseLong(curDatas.discussionGroupId));
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

								// Clears the selection and puts false at every position, so
								// checkboxMap still has an entry for each row.
								checkNum = 0;
								btn_set.setText("确定");
								checkbox_datas.clear();
								for(int i=0; i<datas.size(); i++){ //设置初始数据
									checkboxMap.put(i, false);
								}
								// Mode 2 calls finish before the broadcast; the other modes finish
								// after it. Calling finish twice is harmless.
								if(isfromset == 2)
									finish();
								
								// Key 1 makes refreshReceiver (this screen's and any other
								// registered one) close its screen.
								Intent data = new Intent("broadcast_action_chat_set");
								data.putExtra("key", 1);
								sendBroadcast(data);
								
								finish();

							} catch (Exception ex) {
								ProgressDialogUtils.dismissProgressBar();
								ex.printStackTrace();
							}
							btn_set.setEnabled(true);
						} else {
							btn_set.setEnabled(true);
                                ProgressDialogUtils.dismissProgressBar();
                                StatusUtils.handleStatus(response,context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, context);
						btn_set.setEnabled(true);
					}
				});
		
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	/**邀请好友加入讨论组**/
	private void inviteFriendTodiscussGroup(final String groupid, final String intrantId, final String intrantType) {
		ProgressDialogUtils.showProgressDialog("正在邀请...", context, false);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "inviteFriendTodiscussGroup");
		params.put("groupid", groupid);
		params.put("intrantId", intrantId);
		params.put("intrantType", intrantType);
		
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_inviteFriendTodiscussGroup,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {
							try {
								DiscussionData curDatas = DiscussionData.parseFromJson(response);

								// Removes the stored member links of this one group before saving
								// the response, so the group's member list is replaced rather than
								// merged.
								DeleteBuilder<RefDiscussionMember, Integer> deleteBuilder = mApp.mHelper.getRefDiscussionMemberDao().deleteBuilder();
								deleteBuilder.where().eq("discussionGroupId", curDatas.discussionGroupId);
								deleteBuilder.delete();
								DiscussionData.saveDiscussion(mApp.mHelper, curDatas);
								
								int isDiscuss = Consts.FROM_DISCUSS;
								Intent intent = NewChatActivity.getIntent(
										context,
										Long.parseLong(curDatas.taskid),
										curDatas.discussionGroupName, 0,
										1, 0, isDiscuss,
										Long.parseLong(curDatas.discussionGroupId));

								startActivity(intent);

								checkNum = 0;
								btn_set.setText("确定");
								checkbox_datas.clear();
								for(int i=0; i<datas.size(); i++){ //设置初始数据
									checkboxMap.put(i, false);
								}
								btn_set.setEnabled(true);
								
								Intent data = new Intent("broadcast_action_chat_set");
								// The same intent is set as the activity result and then broadcast
								// with key 1.
								setResult(RESULT_OK,data);
								data.putExtra("key", 1);
								sendBroadcast(data);
								
								finish();
								
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							btn_set.setEnabled(true);
							ProgressDialogUtils.dismissProgressBar();
							StatusUtils.handleStatus(response,context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						btn_set.setEnabled(true);
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, context);
					}
				});
		
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	/**
	 * Reads the activity's datas and checkboxMap directly, so any change to them needs
	 * notifyDataSetChanged to show.
	 */
	private class GroupCreateAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Reassigned on every getView call, so it always refers to the row currently being bound.
		 */
		private ViewHolder holder = null;

		public GroupCreateAdapter(Context context) {
			inflater = LayoutInflater.from(context);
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_discusscreate,null);
				holder = new ViewHolder();
				holder.categoryLayout = (LinearLayout) convertView.findViewById(R.id.category_layout);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.imIcon = (CircularImage) convertView.findViewById(R.id.imIcon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A new listener is attached on every bind. It captures position and reads datas at
			// that position when the row is tapped.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Contact item=datas.get(position);
					if (item != null) {
						// Tapping a discussion row opens that group's chat, clears the selection
						// and closes the picker.
						if ("discussion".equals(item.getCategoryLabel())) { //讨论组
							int isDiscuss = Consts.FROM_DISCUSS;
							Intent imintent = NewChatActivity.getIntent(context, Long.parseLong(item.getTaskid()), item.getName(), 0, 1, 0,isDiscuss,item.getId());
							startActivity(imintent);
							for(int i=0; i<datas.size(); i++){ //设置初始数据
								checkboxMap.put(i, false);
							}
							checkNum = 0;
							btn_set.setText("确定");
							checkbox_datas.clear();
							finish();
						}else if ("class".equals(item.getCategoryLabel())) { //班级
							int isDiscuss = Consts.FROM_CLAZZ;
							try {
								QueryBuilder<ClassRoom, Integer> builder= mApp.mHelper.getClassRoomData().queryBuilder();
								builder.where()
								       .eq("id", item.getId())
								       .and().eq("loginName", accountData.getLoginname());
								
								ClassRoom room = builder.queryForFirst();
								
								String oryType;
                                if(room!=null && 0==room.getClassroomType()){
                                	oryType= "0";
                                }else{
                                	oryType= "2";
                                }
								if(room!=null && room.getIsProhibitIM() != 0){
									Intent intent = new Intent(context, ChatSetClazzActivity.class);
									intent.putExtra("groupId", room.getId());
									intent.putExtra("isDiscuss", isDiscuss);
									intent.putExtra("orgType", oryType);
									intent.putExtra("orgId", String.valueOf(room.getId()));
									intent.putExtra("orgAvatar", room.getAvatar());
									intent.putExtra("orgName",room.getClassroomNickName());
									intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    Toast.makeText(context, "设置了禁止班级群聊!", Toast.LENGTH_SHORT).show();
									return;
								}
								Intent imintent = NewChatActivity.getIntent(context, Long.parseLong(item.getTaskid()),item.getName(),0,1,0,isDiscuss,item.getId());
								startActivity(imintent);
								finish();
							} catch (SQLException e) {
								e.printStackTrace();
							}
							
							for(int i=0; i<datas.size(); i++){ //设置初始数据
								checkboxMap.put(i, false);
							}
							checkNum = 0;
							btn_set.setText("确定");
							checkbox_datas.clear();
						}else{ //教职工及家长
							boolean isgray=false;
							if(strArray!=null){
								for(int i=0; i<strArray.length; i++){
									if(!StringUtils.isEmptyOrNull(strArray[i])){
										if(strArray[i].equals(String.valueOf(item.getId()))){
											isgray=true;
											break;
										}
									}
								}
							}
							
							CheckBox mCheckBox =(CheckBox) v.findViewById(R.id.checkbox);
							if(!isgray){
								if(item.getReceiveMessage() == 0){
									Toast.makeText(context, "对方关闭聊天，不可选!",Toast.LENGTH_SHORT).show();
								}else{
									if(mCheckBox.isChecked()){
										mCheckBox.setChecked(false);
										checkboxMap.put(position, false); 
									}else{
										mCheckBox.setChecked(true);
										checkboxMap.put(position, true); 
									}
									// Recounts the whole map after every toggle instead of adding
									// or subtracting one.
									int count = 0;
									for (int i = 0; i < checkboxMap.size(); i++) {
										if (checkboxMap.get(i)) {
											count++;
										}
									}
									checkNum = count;
									if(checkNum > 0){
										btn_set.setText("确定("+checkNum+")");
									}else{
										btn_set.setText("确定");
									}
								}
							}
						}
					}
				}
			});
			
			if(checkboxMap.get(position)){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
			
			// A header shows only on the first row, or when the label differs from the previous
			// row. Class and discussion rows get a disabled box with an arrow background; person
			// rows get a grey disabled box when preselected.
			Contact item = datas.get(position);
			boolean isgray = false;
			if (item != null) {
				if(strArray!=null){
					for(int i=0; i<strArray.length; i++){
						if(!StringUtils.isEmptyOrNull(strArray[i])){
							if(strArray[i].equals(String.valueOf(item.getId()))){
								isgray=true;
								break;
							}
						}
					}
				}
				holder.tvTitle.setText(item.getName());
				String categoryLabel =  item.getCategoryLabel();
				if(position>0){
					Object lastItem  = getItem(position-1);
					if(lastItem!=null && lastItem instanceof Contact &&((Contact)lastItem).getCategoryLabel().equals(categoryLabel)){
						holder.categoryLayout.setVisibility(View.GONE);
						if(!"".equals(categoryLabel) && categoryLabel!=null && categoryLabel.equals("class")){
							holder.checkBox.setEnabled(false);
							holder.checkBox.setBackgroundResource(R.drawable.item_arrow_right);
							ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsClassgroup());
						}else if(!"".equals(categoryLabel) && categoryLabel!=null && categoryLabel.equals("discussion")){
							holder.checkBox.setEnabled(false);
							holder.checkBox.setBackgroundResource(R.drawable.item_arrow_right);
							ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsDiscussion());
						}else{
							ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsContact());
							if(isgray){
								holder.checkBox.setEnabled(false);
								holder.checkBox.setBackgroundResource(R.drawable.round_gray);
							}else{
								holder.checkBox.setEnabled(true);
								holder.checkBox.setBackgroundResource(R.drawable.checkbox_round_selector);
							}
						}
					}else{
						holder.categoryLayout.setVisibility(View.VISIBLE);
						if(!"".equals(categoryLabel) && categoryLabel!=null && categoryLabel.equals("class")){
							holder.category.setText("选择一个班级");
							// TextView.setHeight takes pixels, so this header height does not
							// scale with screen density.
							holder.category.setHeight(70);
							holder.checkBox.setEnabled(false);
							holder.checkBox.setBackgroundResource(R.drawable.item_arrow_right);
							ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsClassgroup());
						}else if(!"".equals(categoryLabel) && categoryLabel!=null && categoryLabel.equals("discussion")){
							holder.category.setText("选择一个讨论组");
							holder.category.setHeight(70);
							holder.checkBox.setEnabled(false);
							holder.checkBox.setBackgroundResource(R.drawable.item_arrow_right);
							ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsDiscussion());
						}else{
							ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsContact());
							holder.category.setText(categoryLabel);
							if(isgray){
								holder.checkBox.setEnabled(false);
								holder.checkBox.setBackgroundResource(R.drawable.round_gray);
							}else{
								holder.checkBox.setEnabled(true);
								holder.checkBox.setBackgroundResource(R.drawable.checkbox_round_selector);
							}
						}
					}
				}else{
					holder.categoryLayout.setVisibility(View.VISIBLE);
					if(!"".equals(categoryLabel) && categoryLabel!=null && categoryLabel.equals("class")){
						holder.category.setText("选择一个班级");
						holder.category.setHeight(70);
						holder.checkBox.setEnabled(false);
						holder.checkBox.setBackgroundResource(R.drawable.item_arrow_right);
						ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsClassgroup());
					}else if(!"".equals(categoryLabel) && categoryLabel!=null && categoryLabel.equals("discussion")){
						holder.category.setText("选择一个讨论组");
						holder.category.setHeight(70);
						holder.checkBox.setEnabled(false);
						holder.checkBox.setBackgroundResource(R.drawable.item_arrow_right);
						ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsDiscussion());
					}else{
						ImageLoader.getInstance().displayImage(item.getAvatar(), holder.imIcon,ImageUtils.optionsContact());
						holder.category.setText(categoryLabel);
						if(isgray){
							holder.checkBox.setEnabled(false);
							holder.checkBox.setBackgroundResource(R.drawable.round_gray);
						}else{
							holder.checkBox.setEnabled(true);
							holder.checkBox.setBackgroundResource(R.drawable.checkbox_round_selector);
						}
					}
				}
				// In share mode, the box of a person with receiveMessage 0 is also disabled;
				// tapping that row still only shows the toast.
				if(item.getReceiveMessage() == 0 && isfromset == 3)
				{
					holder.checkBox.setEnabled(false);
				}
			}
			
			return convertView;
		}
		
		public final class ViewHolder {
			public LinearLayout categoryLayout;
			public TextView category;
			public CircularImage imIcon;
			public TextView tvTitle;
			public CheckBox checkBox;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the task keeps its onPostExecute from rebuilding rows after the screen is
		// gone. The receiver registered in onCreate is released here.
		Utilities.cancelTask(discussionGroupsListAfterTask);
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
	
	public static void actionStart(Context context,String groupId,String intrantId,int isfromset) {
		Intent intent = new Intent(context, DiscussCreateActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("conactId", intrantId);
		intent.putExtra("isfromset", isfromset);
		// SINGLE_TOP reuses an instance already on top, which goes through onNewIntent instead of
		// onCreate.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	public static void actionStart(Context context,String groupId,String intrantId,int isfromset, boolean isSingle) {
		Intent intent = new Intent(context, DiscussCreateActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("conactId", intrantId);
		intent.putExtra("isfromset", isfromset);
		// CLEAR_TOP also removes any activities above an existing instance of this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * Opens share mode with a url but no groupId or conactId, so strArray stays null and nothing
	 * is preselected.
	 */
	public static void actionStart_myfriend(Context context,String url,int isfromset) {
		Intent intent = new Intent(context, DiscussCreateActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("isfromset", isfromset);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * 同步通讯录数据
	 */
	private void syncSmsContact() {
		// This progress dialog can be cancelled.
		ProgressDialogUtils.showProgressDialog("", context, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getJoinedFriendList");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_getJoinedFriendList, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.optInt("ret") == 0) {
								List<Contact> contactList = Contact
										.parseFromJson(response
												.optJSONArray("data"));
								List<Contact> tmp1 = new ArrayList<Contact>();
								List<Contact> tmp2 = new ArrayList<Contact>();
								// usertype 1 contacts are stored under type 1, and all other
								// contacts under type 2. Both calls run even when the list is
								// empty, and then the rows are rebuilt for the current mode.
								if (null != contactList && contactList.size() > 0) {
									for (Contact c : contactList) {
										if (c.getUsertype() == 1) {
											tmp1.add(c);
										} else {
											tmp2.add(c);
										}
									}
								}
								syncContactsSuccess(tmp1, 1);
								syncContactsSuccess(tmp2, 2);
								initDatas(isfromset);
								ProgressDialogUtils.dismissProgressBar();
							} else {
								StatusUtils.handleStatus(response,
										context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, context);
					}
				});

		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * 同步通讯录更新本地数据库
	 */
	private void syncContactsSuccess(List<Contact> contacts, int userType) {
		try {
			DataHelper dataHelper = DataHelper.getHelper(context);
			String loginName = BaseApplication.getInstance().getDefaultAccount().getLoginname();

			// size() >= 0 holds for any non-null list, so even an empty list deletes every stored
			// row of this type for the account. For example, an empty tmp1 clears all usertype 1
			// contacts.
			if (contacts != null && contacts.size() >= 0) {
				DeleteBuilder<Contact, Integer> deleteContactBuilder = dataHelper.getContactData().deleteBuilder();
				deleteContactBuilder.where().eq("loginName", loginName).and().eq("usertype", userType);
				int result1 = deleteContactBuilder.delete();
				LogUtils.i("ContactData().deleteBuilder().delete():" + result1);

				for (Contact contact : contacts) {
					contact.setUsertype(userType);
					// A failed insert skips only that contact; the rest are still created.
					try {
						dataHelper.getContactData().create(contact);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results come from SendMsgUtil.sendGroup. 100 shows a success toast and closes the
			// screen; 99 shows a failure toast and keeps the screen open. Both enable the button
			// again.
			switch (msg.what) {
			case 100:
				Toast.makeText(context, "分享成功!", Toast.LENGTH_LONG).show();
				btn_set.setEnabled(true);
				finish();
				break;

			case 99:
				Toast.makeText(context, "分享失败!", Toast.LENGTH_LONG).show();
				btn_set.setEnabled(true);
				break;

			default:
				break;
			}
		};
	};
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing key reads as 0, so it reloads through initData, which may start a new
			// contact sync.
			int data = intent.getIntExtra("key", 0);
			if (data == 1) {
				finish();
			} else {
				initData();
			}
		}
	};
	
}
