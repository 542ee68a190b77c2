/*
 * Hosts three message-sending screens (homework, courseware and notice) as fragments behind three
 * tabs, with a shared send button in the header. onCreate reads the launch extras set by the
 * static actionStart helpers, builds the fragment for the requested tab in edit,
 * courseware-redirect, preset-recipient or blank mode, and shows it through clickTab. The selected
 * state of the tab views records which fragment is active. Send, activity results and back
 * handling are routed only to that fragment. Both the back key and the text back button ask for
 * confirmation before leaving.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.fragment.JxhdSendHomeworkFragment;
import com.ralsarex.mobile72.js.fragment.JxhdSendKejianFragment;
import com.ralsarex.mobile72.js.fragment.JxhdSendNoticeFragment;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 发信息容器activity
 *内部拥有homework,notice,courseware
 */
public class JxhdSendContainActivity extends BaseActivity implements View.OnClickListener {
	
	private String TAG=JxhdSendContainActivity.class.getSimpleName();
	
	/**
	 * The selected state of these three tabs is the only record of which fragment is showing;
	 * clickTab keeps at most one of them selected, and send, onActivityResult and onBackPressed
	 * all branch on it.
	 */
	private TextView tab1,tab2,tab3;//布置作业、发课件、通知
	
	private Button btnRight;//发送
	
	private MyCommonDialog dialog;
	
	/**
	 * Each fragment field is assigned when its tab is opened (fragment1 also when isRec is set),
	 * so the field of a tab never opened stays null; other methods reach a field only through its
	 * selected tab.
	 */
	JxhdSendHomeworkFragment fragment1;//布置作业
	JxhdSendKejianFragment fragment2;//发课件
	JxhdSendNoticeFragment fragment3;//通知
	
	/**
	 * When true, the three recipient strings below are read from the intent and passed to every
	 * fragment built for a tab, including ones built later on tab taps; they become null if the
	 * caller did not put those extras.
	 */
	boolean isRec = false;//是否带收件人跳转过来的
	String userOrgIds="";
	String userIds="";
	String userNames="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jxhd_send_contain);
		
		setTitle("发信息");
		
		initView();
		
		// type picks the first tab: 1 homework, 2 courseware, 3 notice; any other value matches no
		// case, so no tab is selected and no fragment is attached.
		int type=getIntent().getIntExtra("type", 1); //默认跳到作业
		boolean isEdit=getIntent().getBooleanExtra("isEdit", false);
		String id="";
		String time="";
		String showtime="";
		// Only edit mode reads the item id and both times; otherwise they stay empty strings.
		if(isEdit){
			id=getIntent().getStringExtra("id");
			time=getIntent().getStringExtra("time");
			showtime=getIntent().getStringExtra("showtime");
		}
		// Set only by actionStart_Kejian and only consulted for type 2.
		boolean isRedirect=getIntent().getBooleanExtra("isRedirect", false);
		
		isRec = getIntent().getBooleanExtra("isRec", false);
		// Builds the homework fragment with the recipients up front; the switch below may replace
		// it for type 1, and a later tap on tab1 replaces it as well.
		if (isRec) {
			userOrgIds=getIntent().getStringExtra("userOrgIds");
			userIds=getIntent().getStringExtra("userIds");
			userNames=getIntent().getStringExtra("userNames");
			fragment1=JxhdSendHomeworkFragment.newInstance(userOrgIds, userIds, userNames);
		}
			
		// Within each case the precedence is edit mode first, then the courseware redirect (type 2
		// only), then preset recipients, then a blank fragment.
		switch (type) {
		case 1:
			if(isEdit){
				fragment1=JxhdSendHomeworkFragment.newInstanceEdit(id, time, showtime);
			}else{
				if (isRec) {
					userOrgIds=getIntent().getStringExtra("userOrgIds");
					userIds=getIntent().getStringExtra("userIds");
					userNames=getIntent().getStringExtra("userNames");
					fragment1=JxhdSendHomeworkFragment.newInstance(userOrgIds, userIds, userNames);
				} else {
					fragment1=JxhdSendHomeworkFragment.newInstance();
				}
			}
			clickTab(tab1, fragment1);
			break;
		case 2:
			if(isEdit){
				fragment2=JxhdSendKejianFragment.newInstanceEdit(id, time, showtime);
			}else{
				if(isRedirect){
					String coursewarePic=getIntent().getStringExtra("coursewarePic");
					String coursewareName=getIntent().getStringExtra("coursewareName");
					String coursewareId=getIntent().getStringExtra("coursewareId");
					String variety=getIntent().getStringExtra("variety");
					fragment2=JxhdSendKejianFragment.newInstance(coursewarePic, coursewareName,coursewareId,"0",variety);
				}else if(isRec){
					fragment2=JxhdSendKejianFragment.newInstance(userOrgIds, userIds, userNames);
				}else{
					fragment2=JxhdSendKejianFragment.newInstance();//发课件
				}
			}
			clickTab(tab2, fragment2);
			break;
		case 3:
			if(isEdit){
				fragment3=JxhdSendNoticeFragment.newInstanceEdit(id, time, showtime);
			}else if(isRec){
				fragment3=JxhdSendNoticeFragment.newInstance(userOrgIds, userIds, userNames);
			}else{
				fragment3=JxhdSendNoticeFragment.newInstance();
			}
			clickTab(tab3, fragment3);
			break;
		}
	}

	/**
	 * Hides the icon back button in favour of the text one and turns the right header button into
	 * the send button; every control here is handled by onClick.
	 */
	private void initView(){
		findViewById(R.id.back).setVisibility(View.GONE);
		findViewById(R.id.tvBack).setVisibility(View.VISIBLE);
		findViewById(R.id.tvBack).setOnClickListener(this);
		
    	btnRight = (Button) findViewById(R.id.set);
    	btnRight.setText("发送");
    	btnRight.setVisibility(View.VISIBLE);
    	btnRight.setOnClickListener(this);
		
		
		tab1=(TextView) findViewById(R.id.tab1);
		tab1.setOnClickListener(this);
		tab2=(TextView) findViewById(R.id.tab2);
		tab2.setOnClickListener(this);
		tab3=(TextView) findViewById(R.id.tab3);
		tab3.setOnClickListener(this);
	}

	
	/**
	 * 编辑跳转
	 * @param context
	 * @param type
	 * @param id
	 * @param time
	 * @param showtime
	 */
	public static void actionStartEdit(Context context,int type,String id,String time,String showtime){
		// Opens the tab given by type with its fragment built in edit mode from id, time and
		// showtime.
		Intent intent=new Intent(context, JxhdSendContainActivity.class);
		intent.putExtra("isEdit", true);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("time", time);
		intent.putExtra("showtime", showtime);
		context.startActivity(intent);
	}
	/**
	 * 带课件跳转过来
	 * @param context
	 * @param coursewarePic
	 * @param coursewareName
	 * @param coursewareId
	 * @param variety
	 */
	public static void actionStart_Kejian(Context context,String coursewarePic,String coursewareName,String coursewareId,String variety) {
		// Always opens the courseware tab (type 2) with the given courseware preselected.
		Intent intent = new Intent(context, JxhdSendContainActivity.class);
		intent.putExtra("isRedirect", true);
		intent.putExtra("type", 2);
		intent.putExtra("coursewarePic", coursewarePic);
		intent.putExtra("coursewareName", coursewareName);
		intent.putExtra("variety", variety);
		intent.putExtra("coursewareId", coursewareId);
		context.startActivity(intent);
	}
	
	/**
	 * 带收件人跳转过来
	 * @param context
	 * @param type
	 * @param userOrgIds
	 * @param userIds
	 * @param userNames
	 */
	public static void actionStart(Context context,int type,String userOrgIds,String userIds,String userNames) {
		// Opens the tab given by type with isRec set, so that tab and any tab opened later are
		// prefilled with these recipients.
		Intent intent = new Intent(context, JxhdSendContainActivity.class);
		intent.putExtra("isRec", true);
		intent.putExtra("type", type);
		intent.putExtra("userOrgIds", userOrgIds);
		intent.putExtra("userIds", userIds);
		intent.putExtra("userNames", userNames);
		context.startActivity(intent);
	}
	
	/**
	 * 启动activity
	 */
	public static void actionStart(Context context,int type) {
		// context is cast to Activity to start with request code 1, so passing a non-Activity
		// context throws ClassCastException.
		Intent intent = new Intent(context, JxhdSendContainActivity.class);
		intent.putExtra("type", type);
		((Activity)context).startActivityForResult(intent,1);
	}

	/**
	 * Consumes the back key by returning true and shows a confirmation dialog instead; only OK
	 * leaves, through onBackPressed, so the homework fragment can react before the activity
	 * closes. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//表示返回键
		 if(keyCode == KeyEvent.KEYCODE_BACK) {
			//新建提示框
			dialog=new MyCommonDialog(this,"提示消息","是否放弃本次编辑？","取消","确定");
			dialog.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//判断提示框是否再显示，如果是就隐藏
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					//关闭此界面
					onBackPressed();
				}
			});
			dialog.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//隐藏提示框
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
			dialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		// Tab taps log an analytics event and switch fragments; tvBack and the send button are
		// handled below.
		switch (v.getId()) {
			case R.id.tab1:
			  // A tap on an unselected tab builds a fresh fragment, so edit-mode ids from the intent are not reused.
			  // clickTab swaps the new instance in only when this tab was not already selected.
			  MobclickAgent.onEvent(context, "clickHomePlusSentHomework");
			  if (isRec && !tab1.isSelected()) {
				  userOrgIds=getIntent().getStringExtra("userOrgIds");
				  userIds=getIntent().getStringExtra("userIds");
				  userNames=getIntent().getStringExtra("userNames");
				  fragment1=JxhdSendHomeworkFragment.newInstance(userOrgIds, userIds, userNames);
			  } else if (!tab1.isSelected()) {
				  fragment1=JxhdSendHomeworkFragment.newInstance();
			  }
			  clickTab(tab1, fragment1);
			  break;
			case R.id.tab2://发课件
			  MobclickAgent.onEvent(context, "clickHomePlusSentNotice");
			  if (isRec && !tab2.isSelected()) {
				  userOrgIds=getIntent().getStringExtra("userOrgIds");
				  userIds=getIntent().getStringExtra("userIds");
				  userNames=getIntent().getStringExtra("userNames");
				  fragment2=JxhdSendKejianFragment.newInstance(userOrgIds, userIds, userNames);
			  } else if (!tab2.isSelected()) {
				  fragment2 =JxhdSendKejianFragment.newInstance();
			  }
			  clickTab(tab2, fragment2);
			 
			break;
			case R.id.tab3:
			  MobclickAgent.onEvent(context, "clickHomePlusSentCourseware");
			  if (isRec && !tab3.isSelected()) {
				  userOrgIds=getIntent().getStringExtra("userOrgIds");
				  userIds=getIntent().getStringExtra("userIds");
				  userNames=getIntent().getStringExtra("userNames");
				  fragment3=JxhdSendNoticeFragment.newInstance(userOrgIds, userIds, userNames);
			  } else if (!tab3.isSelected()) {
				  fragment3=JxhdSendNoticeFragment.newInstance();
			  }
			  clickTab(tab3, fragment3);
			  break;
			// Asks the same question as the back key, but OK calls finish() directly, so the
			// homework fragment's onBackPressed is not run on this path.
			case R.id.tvBack:
			  //新建提示框
			  dialog=new MyCommonDialog(this,"提示消息","是否放弃本次编辑？","取消","确定");
			  dialog.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//判断提示框是否再显示，如果是就隐藏
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					//关闭此界面
					finish();
				}
			 });
			 dialog.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//隐藏提示框
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			 });
			 dialog.show();
			break;
			// Send is delegated to the fragment of the selected tab; if no tab is selected,
			// nothing is sent.
			case R.id.set:	//发送
			  if(tab1.isSelected()){
				fragment1.send();
			  }else if(tab2.isSelected()){
				fragment2.send();
			  }else if(tab3.isSelected()){
				fragment3.send();
			}
		 break;
		default:
		break;
		}
	}
	
	/**
	 * Tapping the already selected tab keeps the current fragment and only hides the keyboard.
	 * Otherwise all tabs are deselected, v is selected and f replaces whatever is in
	 * content_frame. v must be one of tab1 to tab3 for the single-selection rule to hold.
	 */
	private void clickTab(View v,BaseFragment f){
		if(!v.isSelected()){
			tab1.setSelected(false);
			tab2.setSelected(false);
			tab3.setSelected(false);
			v.setSelected(true);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
		}
		
		Utils.hideKeyBoard(context, v);//隐藏键盘
	}
	
	/**
	 * A result delivered to the activity is forwarded only to the fragment behind the selected
	 * tab.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(tab1.isSelected()){
			fragment1.onActivityResult(requestCode, resultCode, data);
		}
		if(tab2.isSelected()){
			fragment2.onActivityResult(requestCode, resultCode, data);
		}
		if(tab3.isSelected()){
			fragment3.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Only the homework fragment is told before super.onBackPressed runs; super runs in every
	 * case.
	 */
	@Override
	public void onBackPressed() {
		if(tab1.isSelected()){
			fragment1.onBackPressed();
		}
		super.onBackPressed();
	}

	
}
