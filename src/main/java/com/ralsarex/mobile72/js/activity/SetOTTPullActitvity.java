/*
 * Shows and toggles this account's push-notification receive flags, plus local sound and vibration
 * switches. On create, the switches are first painted from the OTTPullData rows already stored,
 * then repainted from the server's current flags. Every row passed to setViewData is drawn, saved
 * back to the database, and, for types 90 to 93, copied onto the current AccountData. A tap sends
 * the inverted flag to the server, and the view and storage change only on a success reply;
 * isenble keeps a second toggle from being sent until that reply or an error arrives. Sound and
 * vibration live in SharedPreferences named after the user id, and each change is announced by
 * broadcast.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.OTTPullData;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.sz.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetOTTPullActitvity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	
	private static final String TAG = "SetOTTPullActitvity";
	private ImageView back ;
	/**
	 * Replaced wholesale, first by the database query in initData and then by the parsed server
	 * list; it is only iterated to feed setViewData.
	 */
	private List<OTTPullData> datas = new ArrayList<OTTPullData>();
	private TextView recvImg_jxhd_sms,recvImg_openDN,recvImg_jxhd,recvImg_chat,recvImg_sysMsg,recvImg_recvImAPNS,tvInfo_jxhd_sms;
	/**
	 * Each pair holds the message type code and the flag (1 means on) last applied to that switch
	 * by setViewData, and onClick sends that type with the inverted flag. Both stay 0 until a
	 * matching row has been seen.
	 */
	private int msmType_recvImg_jxhd_sms,flag_recvImg_jxhd_sms;
	private int msmType_recvImg_openDN,flag_recvImg_openDN;
	private int msmType_recvImg_jxhd,flag_recvImg_jxhd;
	private int msmType_recvImg_chat,flag_recvImg_chat;
	private int msmType_recvImg_sysMsg,flag_recvImg_sysMsg;
	private int msmType_recvImg_recvImAPNS,flag_recvImg_recvImAPNS;
	private AccountData accountData = null;
	
	private CheckBox mcbNoice; // 声音
	private CheckBox mcbVibrate; // 震动
	private SharedPreferences mPreference;
	
	public static final String SP_KEY_NOICE_SWITCH = "isOpenNoice";
	public static final String SP_KEY_VIBRATE_SWITCH = "isOpenVibrate";
	
	/**
	 * Cleared when a toggle request is sent and set again in both its success and error callbacks,
	 * so at most one toggle request is pending and taps in between are ignored.
	 */
	private boolean isenble = true ;
	/**
	 * These start true, so the secure-push switch is drawn as enabled until rows of type 90 or 92
	 * report otherwise.
	 */
	private boolean flag_chat = true;
	private boolean flag_system = true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setott_pull);
		setTitle("消息通知");
		initView();
		initData();
	}

	private void initView() {
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);	
		recvImg_jxhd_sms = (TextView)findViewById(R.id.recvImg_jxhd_sms);
		recvImg_jxhd_sms.setOnClickListener(this);
		recvImg_openDN = (TextView)findViewById(R.id.recvImg_openDN);
		recvImg_openDN.setOnClickListener(this);
		recvImg_jxhd = (TextView)findViewById(R.id.recvImg_jxhd);
		recvImg_jxhd.setOnClickListener(this);
		recvImg_chat = (TextView)findViewById(R.id.recvImg_chat);
		recvImg_chat.setOnClickListener(this);
		recvImg_sysMsg = (TextView)findViewById(R.id.recvImg_sysMsg);
		recvImg_sysMsg.setOnClickListener(this);
		recvImg_recvImAPNS = (TextView)findViewById(R.id.recvImg_recvImAPNS);
		recvImg_recvImAPNS.setOnClickListener(this);
		
		tvInfo_jxhd_sms = (TextView)findViewById(R.id.tvInfo_jxhd_sms);
		mcbNoice = (CheckBox) findViewById(R.id.recvImg_set_noise);
		mcbVibrate = (CheckBox) findViewById(R.id.recvImg_set_vibrate);
	}
	/**
	 * 先从数据库获取当前帐号的推送状态，然后获取网络数据
	 */
	private void initData() {
		accountData = getCurAccount();
		try {
			// Stored rows are painted before the network fetch so the screen reflects the last
			// known state at once. An SQLException here also skips getSmsType, because the call
			// sits inside the same try.
			datas = mApp.mHelper.getOTTDao().queryForAll();
			for (int i = 0; i < datas.size(); i++) {
				setViewData(datas.get(i));
			}
			getSmsType();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// The file name is the user id, so each account keeps its own sound and vibration
		// switches; both default to true when they are absent.
		mPreference = BaseApplication.getInstance().getSharedPreferences(accountData.userId + "", Context.MODE_PRIVATE);
		mcbNoice.setChecked(mPreference.getBoolean(SP_KEY_NOICE_SWITCH, true));
		mcbVibrate.setChecked(mPreference.getBoolean(SP_KEY_VIBRATE_SWITCH, true));
		
		// The listeners are attached only after the initial setChecked calls, so loading the saved
		// values triggers no write, toast or broadcast.
		mcbVibrate.setOnCheckedChangeListener(this);
		mcbNoice.setOnCheckedChangeListener(this);
		
	}
	
	private void setViewData(OTTPullData ott){
		// Types 6 and 7 drive the same switch, so when both rows arrive the one processed last
		// decides the state and the type sent on the next tap.
		if(ott.smsmessagetype == 6 || ott.smsmessagetype == 7){//家校互动短信
			if(ott.flag == 1){
				recvImg_jxhd_sms.setBackgroundResource(R.drawable.checkbox_on);
			}else{
				recvImg_jxhd_sms.setBackgroundResource(R.drawable.checkbox_off);
			}
			msmType_recvImg_jxhd_sms = ott.smsmessagetype;
			flag_recvImg_jxhd_sms = ott.flag;
		}else if(ott.smsmessagetype == 9){//消息通知
			if(ott.flag == 1){
				recvImg_openDN.setBackgroundResource(R.drawable.checkbox_on);
			}else{
				recvImg_openDN.setBackgroundResource(R.drawable.checkbox_off);
			}
			msmType_recvImg_openDN = ott.smsmessagetype;
			flag_recvImg_openDN = ott.flag;
		}else if(ott.smsmessagetype == 91){//教学活动OTT
			if(ott.flag == 1){
				recvImg_jxhd.setBackgroundResource(R.drawable.checkbox_on);
			}else{
				recvImg_jxhd.setBackgroundResource(R.drawable.checkbox_off);
			}
			msmType_recvImg_jxhd = ott.smsmessagetype;
			flag_recvImg_jxhd = ott.flag;
		}
		else if(ott.smsmessagetype == 90){//系统通知OTT推送
			if(ott.flag == 1){
				recvImg_sysMsg.setBackgroundResource(R.drawable.checkbox_on);
				flag_system = true;
			}else{
				recvImg_sysMsg.setBackgroundResource(R.drawable.checkbox_off);
				flag_system =false ;
			}
			msmType_recvImg_sysMsg = ott.smsmessagetype;
			flag_recvImg_sysMsg = ott.flag;
			// The secure-push switch depends on both this flag and the chat flag, so it is redrawn
			// here using its own stored flag. If a type 93 row was processed earlier, its look is
			// corrected now.
			setRecvImg_recvImAPNS(flag_recvImg_recvImAPNS , flag_system , flag_chat);
		}else if(ott.smsmessagetype == 92){//家校聊天OTT推送
			if(ott.flag == 1){
				flag_chat = true ;
				recvImg_chat.setBackgroundResource(R.drawable.checkbox_on);
			}else{
				recvImg_chat.setBackgroundResource(R.drawable.checkbox_off);
				flag_chat = false ;
			}
			msmType_recvImg_chat = ott.smsmessagetype;
			flag_recvImg_chat = ott.flag;
			setRecvImg_recvImAPNS(flag_recvImg_recvImAPNS , flag_system , flag_chat);
		}else if(ott.smsmessagetype == 93){//聊天安全推送
			// This type's drawing uses whatever flag_system and flag_chat hold at this moment. For
			// example, a 93 row arriving before a 92 row with flag 0 is first drawn as active,
			// then redrawn as disabled when the 92 row is applied.
			setRecvImg_recvImAPNS(ott.flag , flag_system , flag_chat);
			msmType_recvImg_recvImAPNS = ott.smsmessagetype;
			flag_recvImg_recvImAPNS = ott.flag;
		}
		
		// This runs for every row, including rows that came from the database itself, from the
		// server list, or from a successful toggle.
		try {
			mApp.mHelper.getOTTDao().createOrUpdate(ott);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Only types 90 to 93 are mirrored into AccountData; types 6, 7 and 9 are kept only in the
		// OTT table, yet the account is saved after every row.
		if (ott.smsmessagetype == 91) {
			accountData.receive_jxhd = ott.flag;
		} else if (ott.smsmessagetype == 92) {
			accountData.receive_chat = ott.flag;
		} else if (ott.smsmessagetype == 90) {
			accountData.receive_ott = ott.flag;
		}
		else if (ott.smsmessagetype == 93) {
			accountData.recvImAPNS = ott.flag;
		}
		try {
			AccountData.updateAccountSet(mApp.mHelper, accountData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Four looks: enabled on or off when both the system and chat flags are true, otherwise the
	 * greyed variants. For example, smsFlag 1 with chat off gives checkbox_on_unenlable. A flag
	 * other than 0 or 1 matches no branch and leaves the background unchanged.
	 */
	private void setRecvImg_recvImAPNS(int smsFlag , boolean flag_system , boolean flag_chat){
		if (smsFlag == 1 && flag_system && flag_chat){
			recvImg_recvImAPNS.setBackgroundResource(R.drawable.checkbox_on);
		}
		else if(smsFlag == 0 && flag_system && flag_chat){
			recvImg_recvImAPNS.setBackgroundResource(R.drawable.checkbox_off);
		}
		else if(smsFlag == 1 && (!flag_system || !flag_chat)){
			recvImg_recvImAPNS.setBackgroundResource(R.drawable.checkbox_on_unenlable);
		}
		else if(smsFlag == 0 && (!flag_system || !flag_chat)){
			recvImg_recvImAPNS.setBackgroundResource(R.drawable.checkbox_off_unenlable);
		}
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.recvImg_jxhd_sms:
			if(isenble){
				isenble = false ;
				// The guard is cleared before sending, and the local flag is not changed here; it
				// changes only once the server confirms.
				settingsReceiveFlag(msmType_recvImg_jxhd_sms, flag_recvImg_jxhd_sms == 0 ? 1 : 0);
			}
			break;
		case R.id.recvImg_openDN:
			if(isenble){
				isenble = false ;
				settingsReceiveFlag(msmType_recvImg_openDN, flag_recvImg_openDN == 0 ? 1 : 0);
			}
			break;
		case R.id.recvImg_jxhd:
			if(isenble){
				isenble = false ;
				settingsReceiveFlag(msmType_recvImg_jxhd, flag_recvImg_jxhd == 0 ? 1 : 0);
			}
			break;
		case R.id.recvImg_sysMsg:
			if(isenble){
				isenble = false ;
				settingsReceiveFlag(msmType_recvImg_sysMsg, flag_recvImg_sysMsg == 0 ? 1 : 0);
			}
			break;
		case R.id.recvImg_chat:
			if(isenble){
				isenble = false ;
				settingsReceiveFlag(msmType_recvImg_chat, flag_recvImg_chat == 0 ? 1 : 0);
			}
			break;
		case R.id.recvImg_recvImAPNS://聊天安全推送
			// While the chat or system flag is off, the switch is drawn greyed and taps on it are
			// ignored.
			if(isenble && flag_chat && flag_system){//聊天和系统通知都开启时才可切换
				isenble = false ;
				settingsReceiveFlag(msmType_recvImg_recvImAPNS, flag_recvImg_recvImAPNS == 0 ? 1 : 0);
			}
			break;	
		default:
			break;
		}
	}
	
	private void getSmsType() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getReceiveFlag");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_getReceiveFlag, Request.Method.POST, params,
				true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Any ret other than 0 is handed to StatusUtils and leaves the locally
						// painted state untouched.
						if (response.optInt("ret") == 0) {
							try {
								datas = OTTPullData.parseFromJsonList(response.getJSONArray("acceptList"));
								// An empty list leaves the state painted from the database as it
								// was.
								if(datas.size() > 0){
									for (int i = 0; i < datas.size(); i++) {
										setViewData(datas.get(i));
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							StatusUtils.handleStatus(response, SetOTTPullActitvity.this);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error, SetOTTPullActitvity.this);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,  SetOTTPullActitvity.class.getSimpleName());
	}
	
	private void settingsReceiveFlag(final int smsmessagetype , final int flag) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "settingsReceiveFlag");
		params.put("smsmessagetype", String.valueOf(smsmessagetype));
		params.put("flag", String.valueOf(flag));

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_settingsReceiveFlag, Request.Method.POST, params,
				true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Reset before ret is checked, so a rejected request also unlocks the
						// switches.
						isenble = true ;
						if (response.optInt("ret") == 0) {
							// A fresh row carrying only the type and the new flag reuses
							// setViewData, which repaints, persists and mirrors the change onto
							// AccountData in one pass.
							OTTPullData ott = new OTTPullData();
							ott.smsmessagetype = smsmessagetype;
							ott.flag = flag;
							
							setViewData(ott);
							
							if(flag == 0){
								T.showShort(SetOTTPullActitvity.this, "关闭");
							}else{
								T.showShort(SetOTTPullActitvity.this, "开启");
							}
						} else {
							StatusUtils.handleStatus(response, SetOTTPullActitvity.this);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						isenble = true ;
						StatusUtils.handleError(error, SetOTTPullActitvity.this);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,  SetOTTPullActitvity.class.getSimpleName());
	}
	
	
	@Override
	protected void onDestroy() {
		// Cancels both kinds of request by the tag used when queuing them, so their listeners do
		// not run against this finished activity.
		BaseApplication.getInstance().cancelPendingRequests(SetOTTPullActitvity.class.getSimpleName());
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit writes synchronously, so the new value is stored before the broadcast below is
		// sent. A change from any other CompoundButton would still commit, toast and broadcast
		// without writing a key.
		SharedPreferences.Editor editor = mPreference.edit();
		if (buttonView.getId() == R.id.recvImg_set_noise) {
			editor.putBoolean(SP_KEY_NOICE_SWITCH, isChecked);
		} else if (buttonView.getId() == R.id.recvImg_set_vibrate) {
			editor.putBoolean(SP_KEY_VIBRATE_SWITCH, isChecked);
		}
		editor.commit();
		Toast.makeText(this, isChecked ? "开启" : "关闭", Toast.LENGTH_SHORT).show();
		// The notification-config broadcast fires for both switches.
		sendBroadcast(new Intent("broadcast_notification_config"));
	}

}
