/*
 * Backs a list of friend candidates, each row showing phone, avatar and a control whose label,
 * colours and click depend on the bean's type: 1 already added, 2 waiting for confirmation,
 * anything else an add button. Tapping add calls jionFriend, which posts an addFriend request
 * through the application's Volley queue behind a progress dialog. On a ret of 0 the same bean
 * becomes type 2 and the list refreshes, so the row turns into the waiting state. Two dialog
 * helpers build a confirm dialog and a verification-message dialog around the same flow.
 */
package com.ralsarex.mobile72.js.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.http.ApplyFriendBean;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.MyEditDialog;
import com.ralsarex.ui.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 添加好友adapter
 */
public class AddFriendAdapter extends BaseAdapter {

	/**
	 * Also used as the queue tag for every add-friend request sent here.
	 */
	private static final String TAG = AddFriendAdapter.class.getSimpleName();
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private ImageLoader imageLoader;
	private List<ApplyFriendBean> clazzs;
	/**
	 * Transparent colour resolved once in init and used as the control background for types 1 and
	 * 2, covering the add drawable a recycled row may carry.
	 */
	private int transcolor;

	/**
	 * Holds the dialog most recently built by showJoinFriendDialog; its listeners read this field,
	 * so they act on that latest dialog.
	 */
	private MyEditDialog addFriendDialog;

	/**
	 * num is passed to init, which does not use it.
	 */
	public AddFriendAdapter(Context context, ImageLoader imageLoader,
			List<ApplyFriendBean> clazzs, int num) {
		init(context, imageLoader, clazzs, num);
	}

	public AddFriendAdapter(Context context, ImageLoader imageLoader,
			List<ApplyFriendBean> clazzs) {
		init(context, imageLoader, clazzs, 0);
	}

	/**
	 * 初始化
	 * 
	 * @param args
	 *            没有实际意义
	 */
	private void init(Context context, ImageLoader mImageLoader,
			List<ApplyFriendBean> clazzs, int args) {
		this.mContext = context;
		this.imageLoader = mImageLoader;
		mLayoutInflater = LayoutInflater.from(mContext);
		// The caller's list is kept by reference, and addAll changes it in place, so the caller
		// sees the same rows.
		this.clazzs = clazzs;
		transcolor = mContext.getResources().getColor(R.color.transparent);
	}

	/**
	 * With fromMsg true rows are appended, e.g. 3 held plus 2 given gives 5; with false the held
	 * rows are replaced. If no list is held yet, the given list is adopted.
	 */
	public void addAll(List<ApplyFriendBean> clazzs, boolean fromMsg) {
		if (this.clazzs != null) {
			if (!fromMsg) {
				this.clazzs.clear();
			}
			this.clazzs.addAll(clazzs);
		} else {
			this.clazzs = clazzs;
		}
		// 界面更新
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return clazzs.size();
	}

	@Override
	public ApplyFriendBean getItem(int position) {
		return clazzs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the server user id as the row id.
		return clazzs.get(position).getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApplyFriendBean applyFriendInfo = getItem(position);
		ViewHolder holder = null;
		// A view is reused only if it carries a holder tag; otherwise a new row is inflated and
		// tagged.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mLayoutInflater.inflate(
					com.ralsarex.mobile72.sz.R.layout.adapter_add_friend_item, parent, false);

			holder = new ViewHolder();
			holder.init(convertView);
			convertView.setTag(holder);
		}
		holder.tvPhone.setText(applyFriendInfo.getPhone());
		imageLoader.displayImage(applyFriendInfo.getAvater(), holder.avatar);

		// Every branch sets text, colours, background and listener, because a recycled view still
		// carries the previous row's state; setting the listener to null drops an add listener
		// left by an earlier row.
		switch (applyFriendInfo.getType()) {
		// 1:已添加 2:已发生申请
		case 1:
			holder.tvControl.setText(com.ralsarex.mobile72.sz.R.string.has_add);
			holder.tvControl.setOnClickListener(null);
			holder.tvControl.setBackgroundColor(transcolor);
			holder.tvControl.setTextColor(mContext.getResources().getColor(
					com.ralsarex.mobile72.sz.R.color.warm_green));
			break;
		case 2:
			holder.tvControl.setText(com.ralsarex.mobile72.sz.R.string.waitfor_confirm);
			holder.tvControl.setOnClickListener(null);
			holder.tvControl.setBackgroundColor(transcolor);
			holder.tvControl.setTextColor(mContext.getResources().getColor(
					com.ralsarex.mobile72.sz.R.color.warm_green));
			break;
		default:// 加好友按钮
			holder.tvControl.setText(com.ralsarex.mobile72.sz.R.string.add_friend);
			holder.tvControl.setTextColor(mContext.getResources().getColor(
					R.color.white));
			holder.tvControl
					.setBackgroundResource(com.ralsarex.mobile72.sz.R.drawable.addfd_add_selector);
			// The listener keeps this row's bean, so a click still sends the user shown when the
			// row was bound.
			holder.tvControl.setOnClickListener(new AddFriendListener(
					applyFriendInfo));

			break;
		}
		return convertView;
	}

	/**
	 * Both buttons only dismiss the dialog and log; no request is sent from here.
	 */
	private void showJionFriend(ApplyFriendBean applyFriendInfo) {
		final MyCommonDialog dialog = new MyCommonDialog(mContext, "提示消息",
				"确定要加" + applyFriendInfo.getPhone() + "为好友吗？", "取消", "确定");
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				LogUtils.d("---> onOKClick...");
			}
		});
		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				LogUtils.d("---> oncancel...");
			}
		});
		dialog.show();
	}

	// 验证消息
	private void showJoinFriendDialog(final ApplyFriendBean applyFriendInfo) {
		addFriendDialog = new MyEditDialog(mContext, 12,
				"验证消息", "", "取消", "确定");
		addFriendDialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFriendDialog.dismiss();
			}
		});
		addFriendDialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String applyReason = addFriendDialog.getEditView().getText()
						.toString().trim();
				if (TextUtils.isEmpty(applyReason)) {
					Toast.makeText(mContext, "申请内容不能空", Toast.LENGTH_SHORT)
							.show();
				} else {
					jionFriend(applyFriendInfo, applyReason);

					addFriendDialog.dismiss();
				}
			}
		});
		addFriendDialog.show();
	}

	/**
	 * Both callbacks dismiss the progress dialog first, so it closes whether the request succeeds,
	 * is rejected or fails.
	 */
	public void jionFriend(final ApplyFriendBean applyFriendInfo,
			String applyReason) {
		LogUtils.d("---> jionFriend...");

		ProgressDialogUtils.showProgressDialog("", mContext, false);

		HashMap<String, String> mParams = new HashMap<String, String>();
		mParams.put("commandtype", "addFriend");
		mParams.put("friendId", String.valueOf(applyFriendInfo.getUserId()));
		mParams.put("applyReason", "");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_addFriendNew,
				Request.Method.POST,
				mParams, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();

						int ret = response.optInt("ret");
						// Success marks the shared bean as type 2 and refreshes, so getView
						// redraws the row as waiting and removes its click listener; any other ret
						// goes to StatusUtils.
						if (ret == 0) {
							UIUtilities.showToast(mContext, "添加成功，请等待对方确认");
							applyFriendInfo.setType(2);
							notifyDataSetChanged();
						} else {
							StatusUtils.handleStatus(response, mContext);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, mContext);
					}
				});
		// Tagging groups these requests under this adapter's tag in the shared queue.
		BaseApplication.getInstance().addToRequestQueue(mRequest,
				AddFriendAdapter.TAG);
	}

	/**
	 * Caches the three row views, looked up once per inflated row.
	 */
	class ViewHolder {
		private CircularImage avatar;
		private TextView tvPhone;
		private TextView tvControl;

		void init(View convertView) {
			avatar = (CircularImage) convertView.findViewById(com.ralsarex.mobile72.sz.R.id.avatar);
			tvPhone = (TextView) convertView.findViewById(com.ralsarex.mobile72.sz.R.id.tvPhone);
			tvControl = (TextView) convertView.findViewById(com.ralsarex.mobile72.sz.R.id.tvControl);
		}
	}

	/**
	 * Sends the request straight from the row button with an empty reason, skipping both dialogs.
	 */
	private class AddFriendListener implements View.OnClickListener {

		private ApplyFriendBean fInfo;

		public AddFriendListener(ApplyFriendBean applyFriendInfo) {
			fInfo = applyFriendInfo;
		}

		@Override
		public void onClick(View arg0) {
			jionFriend(fInfo, "");
		}

	}

	/**
	 * Static, so one list is shared by all instances for the life of the class.
	 */
	public static ArrayList<NotifiHandler> ehList = new ArrayList<NotifiHandler>();

	public interface NotifiHandler {
		public void onMessage(long userId, int result);
	}

}
