package com.ralsarex.mobile72.js.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.Login;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.MessageCenterActivity;
import com.ralsarex.mobile72.js.activity.MyContactActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.SetActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.http.SidebarConfigData;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 侧面栏菜单
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = MenuFragment.class.getName();
    private LinearLayout layoutMenu;
    private MenuAdapter adapter = null;// 侧边栏菜单的适配器
    private RelativeLayout layout_my_contact, layout_my_set, layout_push_message;

    /**
     * 头像，昵称
     */
    private CircularImage user_avater;
    private TextView nickName;
    private Button btn_teacher,btn_parent;
    private ListView mListview;
    private MyCommonDialog dialog;
    private AccountData account;
    @SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		Intent intent = new Intent();
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				intent.setClass(context, MainActivity.class);
				intent.putExtra("needversionupdate", true);
				startActivity(intent);
				getActivity().finish();
				break;
			}
		}
	};
    //好友申请
    public static final String KEY_BROAD_FOR_WHAT = "key_broad_for_what";
    public static final int FOR_WHAT_UPDATEFACE = 1;
    private BroadcastReceiver friendApplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isUpdateFace = intent.getIntExtra(KEY_BROAD_FOR_WHAT, -1) == FOR_WHAT_UPDATEFACE;
            if (isUpdateFace) {
                updateFace();
            } else {
                updateUnread();
            }
        }
    };
	private ImageView mivUnread;
    public static final String BROADCAST_ACTION_UPDATE_UNREAD = "broadcast_action_update_unread";
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	try {
			account = getCurAccount();
			if (null != account) {
				mPreferences = BaseApplication.getInstance()
						.getSharedPreferences(account.getUserId() + "", 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    @Override
    public void onResume() {
    	super.onResume();
    	updateUnread();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_left_menu, null);
        user_avater = (CircularImage) view.findViewById(R.id.user_avater);
        user_avater.setOnClickListener(this);
        mivUnread = (ImageView) view.findViewById(R.id.unread);
        nickName = (TextView) view.findViewById(R.id.text_name);
        btn_teacher = (Button) view.findViewById(R.id.btn_teacher);
        btn_teacher.setOnClickListener(this);
        btn_parent = (Button) view.findViewById(R.id.btn_parent);
        btn_parent.setOnClickListener(this);
        layout_my_contact = (RelativeLayout) view.findViewById(R.id.layout_my_contact);
        layout_my_contact.setOnClickListener(this);
        layout_my_set = (RelativeLayout) view.findViewById(R.id.layout_my_set);
        layout_my_set.setOnClickListener(this);
        layout_push_message = (RelativeLayout) view.findViewById(R.id.layout_push_message);
        layout_push_message.setOnClickListener(this);
        getsidesViewConfig();
        account = getCurAccount();
		if (account != null) {
			if (account.getUserType() == 1
					|| account.getUserType() == 4
					|| account.getUserType() == 5
					|| account.getUserType() == 10) {
				btn_teacher.setBackgroundResource(R.drawable.left_half_blue_button_sel);
				btn_parent.setBackgroundResource(R.drawable.right_half_black_button_sel);
			} else if (account.getUserType() == 3){
				btn_teacher.setBackgroundResource(R.drawable.left_half_black_button_sel);
				btn_parent.setBackgroundResource(R.drawable.right_half_blue_button_sel);
			}

		}
        mListview = (ListView) view.findViewById(R.id.list);
        clList = BaseApplication.getInstance().getSidebarConfigData();
        adapter = new MenuAdapter();
        mListview.setAdapter(adapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				SidebarConfigData sc = clList.get(position);
				if ("0".equals(sc.getsType())) {
					MobclickAgent.onEvent(getActivity(), "clickDockContacts");
					Intent inMyContact = new Intent(getActivity(), MyContactActivity.class);
					inMyContact.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(inMyContact);
				} else if ("1".equals(sc.getsType())) {
					Intent inSet = new Intent(getActivity(), SetActivity.class);
					inSet.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(inSet);
				} else if ("2".equals(sc.getsType())) {
					NewWebViewActivity.actionStart(context, sc.getsName(),
							sc.getsH5Address(), true, Common.h5_Des3(),
							new JxhdJavaScript(), 
							"");
				}
			}
        	
        });
        // 长按超过7秒打开测试插件页面
        view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					downTime = System.currentTimeMillis();
					LogUtils.d("super down:"+downTime);
					break;
				case MotionEvent.ACTION_UP:
					upTime = System.currentTimeMillis();
					LogUtils.d("super up:"+upTime);
					long dTime = upTime-downTime;
					if(dTime>7000){
						NewWebViewActivity.actionStart(context, "测试插件", "file:///android_asset/demo.html", false,Common.h5_Des3(), new JxhdJavaScript(), "");
					}
					LogUtils.d("super time:"+dTime);
					break;
				}
				return true;
			}
		});
        return view;
    }
    private SharedPreferences mPreferences;
    private List<SidebarConfigData> clList;
    private long downTime = 0,upTime = 0;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	updateFace();
        getActivity().registerReceiver(friendApplyReceiver, new IntentFilter(BROADCAST_ACTION_UPDATE_UNREAD));
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	getActivity().unregisterReceiver(friendApplyReceiver);
    }

    private void getsidesViewConfig() {
    	String sidesViewConfig = BaseApplication.getInstance().getSidesViewConfig();
    	if (!StringUtils.isEmpty(sidesViewConfig)) {
			String[] temp = sidesViewConfig.split(",");
			if ((temp != null) && (temp.length > 0)) {
				for (int i = 0; i < temp.length; i++) {
					if (temp[i].equals("1")) {
						layout_my_contact.setVisibility(View.VISIBLE);
					} else if (temp[i].equals("5")) {
						layout_my_set.setVisibility(View.VISIBLE);
					}
				}
			}
		}
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avater:
            	NewWebViewActivity.actionStart(context, "个人资料", Consts.H5_PersonInformationUrlAddress, true, Common.h5_Des3(), new JxhdJavaScript(), "PersonInformation");
                break;
            case R.id.layout_my_contact:
            	startActivity(new Intent(getActivity(), MyContactActivity.class));
            	break;
            case R.id.layout_my_set:
            	startActivity(new Intent(getActivity(), SetActivity.class));
            	break;
            case R.id.layout_push_message:
            	MessageCenterActivity.actionStart(context);
            	break;
            case R.id.btn_teacher:
            	MobclickAgent.onEvent(getActivity(), "clickDockTeacher");
            	if(account.userType ==1){
            		btn_parent.setEnabled(true);
            		btn_teacher.setEnabled(false);
            		break;
            	}
            	if(account.doubleType == 0){
            		dialog = new MyCommonDialog(context, "提示消息","确定要申请老师身份吗？", "取消", "确定");
                    dialog.setCancelListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							if(dialog!=null){
								if(dialog.isShowing()){
									dialog.dismiss();
								}
							}
						}
                    	
                    });
                    dialog.setOkListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							if(dialog!=null){
								if(dialog.isShowing()){
									dialog.dismiss();
									applyDoubleIdentify("0");
								}
							}
						}
                    	
                    });
                    dialog.show();
                    break;
            	}else{
            		btn_teacher.setBackgroundResource(R.drawable.left_half_blue_button_sel);
    				btn_parent.setBackgroundResource(R.drawable.right_half_black_button_sel);
    				mApp.cancelAllRequest();
    				mApp.logout(true);
    				mApp.stopIMService();
    				Login.loginInfo(context, account.loginname, account.loginpwd, account.token, 1, handler, 1, 0);
            	}
            	break;
            case R.id.btn_parent:
            	MobclickAgent.onEvent(getActivity(), "clickDockParents");
            	if(account.userType ==3){
            		btn_parent.setEnabled(false);
            		btn_teacher.setEnabled(true);
            		break;
            	}
            	
            	if(account.doubleType == 0){
            		dialog = new MyCommonDialog(context, "提示消息","确定要申请家长身份吗？", "取消", "确定");
                    dialog.setCancelListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							if(dialog!=null){
								if(dialog.isShowing()){
									dialog.dismiss();
								}
							}
						}
            		
                    });
                    dialog.setOkListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							if(dialog!=null){
								if(dialog.isShowing()){
									dialog.dismiss();
									applyDoubleIdentify("1");
								}
							}
						}
                    	
                    });
                    dialog.show();
                    break;
            	}else{
            		btn_teacher.setBackgroundResource(R.drawable.left_half_black_button_sel);
    				btn_parent.setBackgroundResource(R.drawable.right_half_blue_button_sel);
    				mApp.cancelAllRequest();
    				mApp.logout(true);
    				mApp.stopIMService();
    				Login.loginInfo(context, account.loginname, account.loginpwd, account.token, 3, handler, 1, 0);
            	}
            	
                break;
            default:
                break;
        }
    }
	/**
	 *申请双重身份接口
	 *identity 身份 0老师，1家长
	 */

	public void applyDoubleIdentify(final String identity){
		ProgressDialogUtils.showProgressDialog("正在申请中", context, false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "applyDoubleIdentify");
		params.put("identity", String.valueOf(identity));
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_applyDoubleIdentify, 1, params,true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						int resultCode = response.optInt("ret");
						if (resultCode == 0) {
							StatusUtils.handleStatus(response,context);
							if("0".equals(identity)){
								btn_teacher.setBackgroundResource(R.drawable.left_half_blue_button_sel);
								btn_parent.setBackgroundResource(R.drawable.right_half_black_button_sel);
								Login.loginInfo(context, account.loginname, account.loginpwd, account.token, 1, handler, 1, 0);
							}else{
								btn_teacher.setBackgroundResource(R.drawable.left_half_black_button_sel);
								btn_parent.setBackgroundResource(R.drawable.right_half_blue_button_sel);
								Login.loginInfo(context, account.loginname, account.loginpwd, account.token, 3, handler, 1, 0);
							}
						} else {
							StatusUtils.handleStatus(response,context);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error,context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,
				ContactsFriendFragment.TAG);
	
	}
	/**
	 * 侧边栏菜单的Adapter
	 */
	public class MenuAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return null == clList ? 0 : clList.size();
		}

		@Override
		public SidebarConfigData getItem(int position) {
			return clList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_left_menu, null);
				holder = new ViewHolder();
				holder.imIcon = (ImageView) convertView.findViewById(R.id.imIcon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.ivUnread = (ImageView) convertView.findViewById(R.id.unread);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SidebarConfigData sc = clList.get(position);
			if (sc != null) {
				ImageLoader.getInstance().displayImage(sc.getsIcon(), holder.imIcon, ImageUtils.optionsMenuIcon());
				holder.tvTitle.setText(sc.getsName());
				if (sc.getIsUnread() ==1)
					holder.ivUnread.setVisibility(View.VISIBLE);
				else
					holder.ivUnread.setVisibility(View.GONE);
			}
			return convertView;
		}

		public final class ViewHolder {
			public ImageView imIcon;
			public TextView tvTitle;
			public ImageView ivUnread;
		}
	}
    /**
     * 更新头像和昵称
     */
    private void updateFace() {
    	account = getCurAccount();
        if (null != account) {
            LogUtils.d("account.getAvatar():"+account.getAvatar());
        	imageLoader.clearMemoryCache();
        	imageLoader.clearDiscCache();
        	String avatar = account.getAvatar();
            LogUtils.d("avatar:"+avatar);
            imageLoader.displayImage(avatar, user_avater);
            nickName.setText(account.getUserName());
        }
    }
    private void updateUnread() {
    	if (null != clList) {
			for (int i = 0; i < clList.size(); i++) {
    			if ("0".equals(clList.get(i).getsType())) { // 好友申请显示在我的通讯录上
    				clList.get(i).setIsUnread(mPreferences.getInt("Friend_req",0));
    			}
			}
			adapter.notifyDataSetChanged();
		}
    }
}
