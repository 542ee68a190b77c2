/*
 * Lets the user post shared content (text, an optional picture and an optional link) to one or
 * more of the account's classes. onCreate reads the share extras, sets up the text box with a
 * 255-character cap and an emoji panel, and then fills the box and the preview from those extras.
 * Tapping the publish button posts at once when the account has exactly one class. Otherwise it
 * first opens SelectClassActivity, and when that returns it joins the chosen class ids with commas
 * and publishes. publish() asks for confirmation, and shareType then picks the shareToClass
 * request (types 1–3) or the sendTalk request (type 0). Both requests share one progress dialog
 * and are queued under TAG, so onDestroy can cancel them.
 */
package com.ralsarex.mobile72.js.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.manager.ActivityMgr;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.FaceUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.widget.FacePanelView;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class SharetoClassActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Used both as a log prefix and as the request-queue tag, which ties the requests queued here
	 * to the cancelPendingRequests call in onDestroy.
	 */
	private final String TAG = getClass().getSimpleName();

	private String sharedContent; // 分享到班级的描述
	private String sharedPicurl; // 分享到班级的图片url
	private String sharedUrl; // 分享新闻的url
	private String sharedText;
	/**
	 * Defaults to 0 when the extra is absent. In publish, 0 routes to sendTalk and 1, 2 or 3 route
	 * to sharetoClass; any other value sends nothing after confirmation.
	 */
	private int shareType;
	private String shareTitle;
	private TextView mtvShareTitle;

	/**
	 * Read in onBackPressed to choose between returning RESULT_OK and restarting from
	 * SplashActivity when the user discards the edit.
	 */
	private boolean isShareLaunch;

	private EditText edInput;
	private TextView tvBack;
	private TextView tvInputTotal;
	private ImageView imgShare;
	private RelativeLayout rlySend;
	private ImageButton mChoose_face;
	private TextView tvPublish;
	/**
	 * Checked only in onBackPressed: a non-empty list makes leaving ask for confirmation, even
	 * when the text box is empty.
	 */
	private ArrayList<String> choosePics = new ArrayList<String>();
	private MyCommonDialog dialog;
	private FrameLayout flyPic;

	/**
	 * Request code for SelectClassActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_RECEIVER = 1;
	private LinearLayout face_layout;
	private View face_panel;

	private ProgressDialog mProgressDialog;
	public static final String CLASSSIZE = "classsize";

	private TextWatcher mTextWatcher;
	private String messageContent;
	private ArrayList<Group> chooseReceivers;
	private String picUrls;
	/**
	 * Comma-joined class ids sent with both requests. They come from the single class in onClick
	 * or from the selection result in onActivityResult.
	 */
	private String classIds;
	/**
	 * Set only in initData when a picture URL was passed, and then fixed at 100 by 100. sendTalk
	 * sends "0" when they are empty.
	 */
	private String picHeights, picWids;
	private List<ClassRoom> mClassRoomList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharetoclass);
		setTitle("分享");

		initParam();
		initView();
		initData();
	}

	/**
	 * Reads the extras written by actionStart. A null or empty title is replaced by a default so
	 * the title view always has text.
	 */
	private void initParam() {
		sharedContent = getIntent().getStringExtra("sharedContent");
		sharedPicurl = getIntent().getStringExtra("sharedPicurl");
		sharedUrl = getIntent().getStringExtra("sharedUrl");
		shareType = getIntent().getIntExtra("shareType", 0);
		shareTitle = getIntent().getStringExtra("shareTitle");
		if (StringUtils.isEmptyOrNull(shareTitle)) {
			shareTitle = "来自智慧教育苏州的一条分享!";
		}
	}

	private void initView() {
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(this);
		tvBack.setVisibility(View.VISIBLE);
		findViewById(R.id.back).setVisibility(View.GONE);

		tvPublish = (TextView) findViewById(R.id.set);
		tvPublish.setVisibility(View.VISIBLE);

		imgShare = (ImageView) findViewById(R.id.imgShare);

		tvInputTotal = (TextView) findViewById(R.id.tvInputTotal);

		rlySend = (RelativeLayout) findViewById(R.id.rlySend);

		edInput = (EditText) findViewById(R.id.edInput);

		flyPic = (FrameLayout) findViewById(R.id.flyPic);
		face_layout = (LinearLayout) findViewById(R.id.face_layout);
		face_panel = findViewById(R.id.face_panel);

		mChoose_face = (ImageButton) findViewById(R.id.choose_face);

		tvPublish.setOnClickListener(this);

		rlySend.setOnClickListener(this);

		mtvShareTitle = (TextView) findViewById(R.id.talk_tv_share_title);

		FaceUtils.install(this, new FacePanelView.OnFaceClickListener() {
			@Override
			public void onFaceClick(FaceUtils.Face face) {
				// Compares the raw emoji code length, not the rendered span, against the cap. For
				// example, 250 characters plus a 6-character code gives 256, which is over 255, so
				// a toast is shown and nothing is inserted.
				if (edInput.getText().toString().length() + face.text.length() > 255) {
					Toast.makeText(context, R.string.input_limit,
							Toast.LENGTH_SHORT).show();
				} else {
					insertFace(face);
				}
			}
		});

		// Toggles between the emoji panel and the picture frame so that only one of them is
		// visible at a time.
		mChoose_face.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (face_panel.getVisibility() == View.VISIBLE) {
					face_layout.setVisibility(View.GONE);
					face_panel.setVisibility(View.GONE);
					flyPic.setVisibility(View.VISIBLE);
				} else {
					face_layout.setVisibility(View.VISIBLE);
					face_panel.setVisibility(View.VISIBLE);
					flyPic.setVisibility(View.GONE);
				}
			}
		});

		if (!StringUtils.isEmpty(sharedText)) {
			sharedText += "";
			edInput.setText(FaceUtils.replaceFace(this, sharedText));
			edInput.setSelection(sharedText.length());
		} else {
			// When no share text is set, falls back to a draft stored under "sharecontent" in the
			// app preferences.
			String temp = mApp.getSp().getString("sharecontent", "");
			if (!StringUtils.isEmpty(temp)) {
				temp += "";
				edInput.setText(FaceUtils.replaceFace(this, temp));
				edInput.setSelection(temp.length());
			}
		}

		// 使用过一次后,就将标志位改成""
		mApp.getSp().edit()
				.putString("sharecontent", "")
				.commit();

		// Tapping the text box closes an open emoji panel and brings back the picture frame.
		edInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (face_panel.getVisibility() == View.VISIBLE) {
					face_panel.setVisibility(View.GONE);
					face_layout.setVisibility(View.GONE);
					flyPic.setVisibility(View.VISIBLE);
				}
			}
		});
		mTextWatcher = new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = edInput.getSelectionStart();
				editEnd = edInput.getSelectionEnd();

				// When the text has gone over 255, the character just before the cursor is removed
				// and the text is set again, which undoes the keystroke that crossed the limit.
				if (temp.length() > 255) {
					Toast.makeText(context, R.string.input_limit,
							Toast.LENGTH_SHORT).show();
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					edInput.setText(s);
					edInput.setSelection(tempSelection);
				} else {
					// Shows the characters left. For example, 200 typed characters give 255 − 200
					// = 55, formatted through total_word.
					String sOrg = getResources().getString(R.string.total_word);
					String sFinalOrg = String.format(sOrg,
							255 - s.length());
					tvInputTotal.setText(sFinalOrg);
				}
			}
		};
		edInput.addTextChangedListener(mTextWatcher);

	}

	/**
	 * Runs after initView, so the shared content set here replaces any draft text that initView
	 * put in the box. When there is no class list, the button label and the preview are left as
	 * they are.
	 */
	private void initData() {
		// 获取账号班级列表
		mClassRoomList = getAccountClassRoomList();
		if (mClassRoomList != null) {
			// One class means the tap publishes directly; more than one means the user picks
			// classes first, and the "下一步" label is what onClick checks to decide that.
			tvPublish.setText(mClassRoomList.size() == 1 ? "发表" : "下一步");
			// The preview is filled when either the picture URL or the content is non-empty. The
			// picture itself is shown only when its URL is non-null.
			if (!(TextUtils.isEmpty(sharedPicurl) && TextUtils
					.isEmpty(sharedContent))) {
				if (sharedPicurl != null) {

					picUrls = sharedPicurl;
					picWids = "100";
					picHeights = "100";

					imgShare.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(picUrls, imgShare,
							BaseApplication.getInstance().defaultOptionsClass);
				}
				flyPic.setVisibility(View.GONE);
				edInput.setText(FaceUtils.replaceFace(this, sharedContent));
				mtvShareTitle.setText(FaceUtils.replaceFace(this, shareTitle));
				mtvShareTitle.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 根据选择接收人获得发表说说所需classids
	 */
	private String getCaptioByChooseReceiver(ArrayList<Group> groups) {

		// Only checked groups are included, and the trailing comma is dropped. For example,
		// checked ids 3 and 7 give "3,7", while a null list, an empty list or no checked group
		// gives "".
		String s = "";

		if (groups != null && groups.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (Group group : groups) {
				if (group.isChecked()) {
					sb.append(group.getId()).append(",");
				}
			}
			if (sb.length() > 0 && ',' == sb.charAt(sb.length() - 1)) {
				sb = sb.deleteCharAt(sb.length() - 1);
			}
			s = sb.toString();
		}

		return s;
	}

	/**
	 * Inserts the rendered emoji at the selection start; any selected text is kept, not replaced.
	 */
	private void insertFace(FaceUtils.Face face) {
		insertText(edInput, FaceUtils.replaceFace(this, face.text));
	}

	private void insertText(EditText mEditText, SpannableString mText) {
		mEditText.getText().insert(getEditTextCursorIndex(mEditText), mText);
	}

	private int getEditTextCursorIndex(EditText mEditText) {
		return mEditText.getSelectionStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs only for the class picker and only when it returns data. Relabelling the button
		// "发表" makes later taps publish straight away without asking for classes again.
		switch (requestCode) {
		case REQUEST_RECEIVER:
			if (data != null) {
				chooseReceivers = (ArrayList<Group>) data.getExtras()
						.getSerializable("receiver_result");
				classIds = getCaptioByChooseReceiver(chooseReceivers);
				LogUtils.d(TAG + "onActivityResult | classIds == " + classIds);
				tvPublish.setText("发表");
				/* 执行发表操作 */
				publish();
			}
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBack:
			onBackPressed();
			break;
		case R.id.set:
			// With more than one class, the label decides: "发表" means classes are already chosen.
			// Otherwise classIds is cleared and the picker is opened.
			if (mClassRoomList != null && mClassRoomList.size() > 1) {
				if (tvPublish.getText().toString().equals("发表")) {
					publish();
				} else {
					classIds = "";
					Intent receiverIntent = new Intent(this,
							SelectClassActivity.class);
					startActivityForResult(receiverIntent, REQUEST_RECEIVER);
				}
			} else if (mClassRoomList != null && mClassRoomList.size() > 0) {
				// With exactly one class, its id is the whole class list.
				classIds = String.valueOf(mClassRoomList.get(0).getId());
				publish();
			} else {
				Toast.makeText(context, "此账号班级不存在!", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			LogUtils.d("odd view on click, v.getId()=" + v.getId());
			break;
		}
	}

	private void publish() {
		// The trimmed text is captured here for sendTalk; sharetoClass instead reads the box again
		// without trimming.
		messageContent = edInput.getText().toString().trim();
		// The progress dialog is created once and reused by both requests; onDestroy dismisses it
		// and clears the field.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
		}
		// A new confirmation dialog replaces the dialog field on every call. sendTalk and
		// sharetoClass check that same field before sending.
		dialog = new MyCommonDialog(this, "提示消息", "您确认现在发送吗？", "取消", "确定");
		dialog.setOkListener(new OnClickListener() {

			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (shareType == 1 || shareType == 2 || shareType == 3) {
					sharetoClass(shareType);
				} else if (shareType == 0) {
					sendTalk(shareType);
				}

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

			}

		});

		dialog.setCancelListener(new OnClickListener() {

			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Sends the captured text as a class talk with the chosen class ids and picture details. When
	 * no picture was passed, the default class icon and sizes of "0" are sent.
	 */
	private void sendTalk(final int type) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendTalk");
		params.put("classids", classIds);
		// Newlines become a literal backslash followed by n. For example, "a", newline, "b" is
		// sent as the four characters a\nb.
		params.put("content", messageContent.replace("\n", "\\n"));
		params.put("type", String.valueOf(type));
		params.put("picurl",
				StringUtils.isEmpty(picUrls) ? Consts.DEFAULT_CLASS_ICON
						: picUrls);
		params.put("pic_w", StringUtils.isEmpty(picWids) ? "0" : picWids);
		params.put("pic_h", StringUtils.isEmpty(picHeights) ? "0" : picHeights);
		// The publish button stays disabled until the response or the error arrives, so a second
		// tap cannot send the talk twice.
		tvPublish.setEnabled(false);
		mProgressDialog.setMessage("正在发送");
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_sendTalk, Method.POST, params, true,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						tvPublish.setEnabled(true);
						mProgressDialog.dismiss();
						// ret 0 counts as success: the server message is shown, an h5 broadcast
						// with key 9 goes out, and the screen closes. Any other ret only shows the
						// message and keeps the edit.
						if (response.optInt("ret") == 0) {
							T.showShort(SharetoClassActivity.this,
									response.optString("msg"));
							Intent intent = new Intent();
							intent.setAction("broadcast_action_h5");
							intent.putExtra("key", 9);
							sendBroadcast(intent);
							finish();
						} else {
							T.showShort(SharetoClassActivity.this,
									response.optString("msg"));
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						tvPublish.setEnabled(true);
						mProgressDialog.dismiss();
						StatusUtils.handleError(arg0, SharetoClassActivity.this);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

	}

	/**
	 * Posts the shared link to the chosen classes. The title sent is a fixed string; shareTitle is
	 * used only for display on this screen.
	 */
	private void sharetoClass(final int type) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		String content;
		if (TextUtils.isEmpty(edInput.getText().toString())) {
			content = "";
		} else {
			content = edInput.getText().toString();
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "shareToClass");
		params.put("classIds", classIds);
		params.put("studentId", "0");
		params.put("picurl",
				StringUtils.isEmpty(sharedPicurl) ? Consts.DEFAULT_CLASS_ICON
						: sharedPicurl);
		params.put("title", "这是一条来自智慧教育苏州的分享");
		params.put("sub_title", "");
		// Newlines are flattened to spaces here, unlike the escaping done in sendTalk.
		params.put("content", content.replace("\n", " "));
		params.put("url", sharedUrl);
		params.put("type", String.valueOf(type));
		params.put("id", "");
		mProgressDialog.setMessage("正在发送");
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_share_to_class, Method.POST, params, true,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						mProgressDialog.dismiss();
						// On success it sends two broadcasts, a new-post one and the h5 one with
						// key 9, before closing.
						if (response.optInt("ret") == 0) {
							T.showShort(SharetoClassActivity.this,
									response.optString("msg"));
							sendBroadcast(new Intent(
									"broadcast_action_new_shuoshuo"));
							Intent intent = new Intent();
							intent.setAction("broadcast_action_h5");
							intent.putExtra("key", 9);
							sendBroadcast(intent);
							finish();
						} else {
							T.showShort(SharetoClassActivity.this,
									response.optString("msg"));
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						mProgressDialog.dismiss();
						StatusUtils.handleError(arg0, SharetoClassActivity.this);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

	}

	@Override
	public void onBackPressed() {

		// Closing the emoji panel does not end the back press; the same press then goes on to the
		// exit check below.
		if (face_layout.getVisibility() == View.VISIBLE
				|| face_panel.getVisibility() == View.VISIBLE) {
			face_layout.setVisibility(View.GONE);
			face_panel.setVisibility(View.GONE);
			flyPic.setVisibility(View.VISIBLE);
		}
		// Leaves at once when there is nothing to lose. Otherwise the user must confirm discarding
		// the edit.
		if (TextUtils.isEmpty(edInput.getText().toString())
				&& choosePics.size() <= 0) {
			super.onBackPressed();
		} else {
			dialog = new MyCommonDialog(
					SharetoClassActivity.this,
					getResources().getString(R.string.tips),
					getResources().getString(R.string.confirm_quit_edit_talk),
					getResources().getString(R.string.cancel),
					getResources().getString(R.string.quit_talk));

			dialog.setOkListener(new OnClickListener() {

				public void onClick(View v) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// When isShareLaunch is set, the activity stack kept by ActivityMgr is cleared
					// and the app restarts at SplashActivity instead of returning a result.
					if (!isShareLaunch) {
						setResult(RESULT_OK);
						finish();
					} else {
						ActivityMgr.getInstance().clear();
						Intent i = new Intent();
						i.setClass(SharetoClassActivity.this,
								SplashActivity.class);
						startActivity(i);
						finish();
					}

				}
			});

			dialog.setCancelListener(new OnClickListener() {

				public void onClick(View v) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests queued under TAG so their callbacks do not run against this finished
		// screen.
		BaseApplication.getInstance().cancelPendingRequests(TAG);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * The extra keys written here must match the ones initParam reads.
	 */
	public static void actionStart(Context context, String shareTitle,
			String sharedContent, String sharedPicurl, String sharedUrl,
			int shareType) {
		Intent intent = new Intent(context, SharetoClassActivity.class);
		intent.putExtra("sharedContent", sharedContent);
		intent.putExtra("sharedPicurl", sharedPicurl);
		intent.putExtra("sharedUrl", sharedUrl);
		intent.putExtra("shareType", shareType);
		intent.putExtra("shareTitle", shareTitle); // 分享的标题
		context.startActivity(intent);
	}

}
