/*
 * Shows cloud-disk files as expandable list rows and handles download, open, share, rename and
 * delete for each row. getView binds a CloudDisk to a recycled row and attaches click handlers
 * that work on that item. Downloads go through the system DownloadManager, and the returned id is
 * stored in the "clouddisk" SharedPreferences under the key userId + fileId. Later clicks and
 * updateView read that id back to find the download state. Rename and delete post requests through
 * the application's Volley queue and change the shared list in place only when the server returns
 * ret 0.
 */
package com.ralsarex.mobile72.js.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.CloudDisk;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.MyEditDialog;
import com.ralsarex.mobile72.sz.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CloudDiskAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "CloudDiskAdapter";

	private Context mContext;

	/**
	 * Kept by reference, so successful delete and rename calls change the caller's list directly.
	 */
	private List<CloudDisk> mDatas;
	
	private boolean mIsAdmin = false;
	
	/**
	 * Shared by the download and delete confirmations: each show call replaces it, and its
	 * listeners read this field when clicked, so they dismiss whichever dialog was created last.
	 */
	private MyCommonDialog commonDialog;
	
	MyEditDialog editDialog;

	class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle;
		TextView tvDown;
		TextView tvSubTitle;
		ImageView ivRightArrow;
		LinearLayout llDownload;
		LinearLayout llDelete;
		LinearLayout llRename;
		LinearLayout llOperate;
		LinearLayout llShare;
		RelativeLayout rlMain;
	}

	/**
	 * Unused private no-argument constructor; every instance comes from the public constructor,
	 * which sets the SharedPreferences that the download paths rely on.
	 */
	private CloudDiskAdapter() {

	}

	public CloudDiskAdapter(Context context,boolean isAdmin, List<CloudDisk> datas) {

		mContext = context;
		mDatas = datas;
		mIsAdmin = isAdmin;
		// Opens the store that maps userId + fileId to DownloadManager ids; it must be set before
		// any row is clicked or updateView runs.
		sp = context.getSharedPreferences("clouddisk",Context.MODE_PRIVATE);
	}

	/**
	 * Swaps the list reference rather than copying it, then redraws every row.
	 */
	public void setDataAndNotify(List<CloudDisk> datas) {
		mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of throwing.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public CloudDisk getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_clouddisk, null);
			holder.ivIcon = ((ImageView) convertView.findViewById(R.id.ivIcon));
			holder.tvTitle = ((TextView) convertView.findViewById(R.id.tvTitle));
			holder.tvDown = ((TextView) convertView.findViewById(R.id.tvDown));
			holder.tvSubTitle = ((TextView) convertView
					.findViewById(R.id.tvSubTitle));
			holder.ivRightArrow = ((ImageView) convertView
					.findViewById(R.id.ivRightArrow));
			holder.llDownload = ((LinearLayout) convertView.findViewById(R.id.llDownload));
			holder.llDelete = ((LinearLayout) convertView.findViewById(R.id.llDelete));
			holder.llRename = ((LinearLayout) convertView.findViewById(R.id.llRename));
			holder.llOperate = ((LinearLayout) convertView.findViewById(R.id.llOperate));
			holder.llShare = ((LinearLayout) convertView.findViewById(R.id.llShare));
			holder.rlMain = ((RelativeLayout) convertView.findViewById(R.id.rlMain));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The click handlers below capture this item and position, so each rebind of a recycled
		// row gives it fresh handlers.
		final CloudDisk item = getItem(position);
		
		String unit = "";
		String format = "#.#";
		double fileSize = 0;
		int roundPoint = 1;
		try {
			// The size string is read as bytes, divided once into K and again into M when it
			// reaches 1024 K. For example, 3145728 becomes 3072 K and then 3.0M, and 1536 becomes
			// 1.5 K, which HALF_UP rounds to 2K.
			fileSize = Double.parseDouble(item.getFileSize());
			fileSize = fileSize/1024;
			if (fileSize >= 1024) {
				fileSize = fileSize / 1024;
				unit = "M";
				format = "0.0";
				roundPoint = 1;
			}else{
				unit = "K";
				format = "0";
				roundPoint = 0;
			}
			
			// Rounding happens here, before formatting, so the zero check below sees the rounded
			// value; 500 bytes is 0.49 K, rounds to 0 and shows as "<1K".
			fileSize = new BigDecimal(fileSize).setScale(roundPoint, BigDecimal.ROUND_HALF_UP).doubleValue();
			
		} catch (Exception e) {
			// A missing or non-numeric size also falls through to "<1K".
			fileSize = 0;
			e.printStackTrace();
		}
		
		DecimalFormat df = new DecimalFormat(format);
		String fileSizeFinal = "";
		if(fileSize == 0){
			fileSizeFinal = "<1K";
		}else{
			fileSizeFinal = df.format(fileSize) + unit;
		}
		holder.tvTitle.setText(item.getFileName() + "." + item.getFileFix());
		holder.tvSubTitle.setText(item.getFileCreatTime() + " " + fileSizeFinal);
		Glide.with(mContext).load(item.getFilePic()).into(holder.ivIcon);
		// The row is always bound collapsed, so a recycled view does not keep the expanded state
		// of the item it showed before.
		holder.llOperate.setVisibility(View.GONE);
		holder.ivRightArrow.setSelected(false);
		// The arrow's selected state records whether the row is expanded; the operation bar is
		// found two parents above the arrow, and the layout must keep that nesting.
		holder.rlMain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView ivRightArrow = (ImageView)((View)v.getParent()).findViewById(R.id.ivRightArrow);
				if(ivRightArrow.isSelected()){
					ivRightArrow.setSelected(false);
					((View)ivRightArrow.getParent().getParent()).findViewById(R.id.llOperate).setVisibility(View.GONE);
				}else{
					ivRightArrow.setSelected(true);
					((View)ivRightArrow.getParent().getParent()).findViewById(R.id.llOperate).setVisibility(View.VISIBLE);
					
					try {
						// On each expand, the download label is chosen from whether the local file
						// exists now, so a file deleted outside the app shows "下载" again.
						File newFile = new File(item.getLocalFullPath());
						if (newFile.exists()) {
							((TextView) ((View)ivRightArrow.getParent().getParent()).findViewById(R.id.tvDown)).setText("打开");
						} else {
							((TextView) ((View)ivRightArrow.getParent().getParent()).findViewById(R.id.tvDown)).setText("下载");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		//下载
		holder.llDownload.setTag(0);
		holder.llDownload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					LogUtils.i("网盘下载地址：" + item.getFileUrl());
					if (StringUtils.isEmpty(item.getFileUrl())) {
						Toast.makeText(CloudDiskAdapter.this.mContext, "下载路径出错", Toast.LENGTH_SHORT).show();
					} else {
						String userId = "";
						// With no default account, downloads are keyed and stored under user "0";
						// updateView builds the same key the same way.
						if(BaseApplication.getInstance().getDefaultAccount()==null){
							userId = "0";
						}else{
							userId = BaseApplication.getInstance().getDefaultAccount().getUserId()+"";
						}
						// The saved file name is the last segment of the URL path, not the
						// displayed name.
						String[] tmp = item.getFileUrl().split("/");
						String fileName = tmp[tmp.length - 1];
						//根目录filePath
						String filePath = BaseApplication.CLOUDDISK + "/" + userId;
						 //文件保存路径+文件名字
						String fullPath = item.getLocalFullPath();
						String key = userId+item.getFileId();
				        long downloadId = sp.getLong(key, 0L); 

						// An id of 0 means no download was ever enqueued for this user and file.
						if (downloadId == 0) {
							showDownloadDialog(item.getFileUrl(),fileName,"/EDU/clouddisk/"+userId,fullPath,key);
						} else {

							
							// If the query finds no row, for example after the system has dropped
							// the download, status stays 0, matches none of the states below and
							// falls to the last branch, which offers the download again.
							int status = 0;
							DownloadManager dm = (DownloadManager) mContext.getSystemService(mContext.DOWNLOAD_SERVICE);
							DownloadManager.Query query = new DownloadManager.Query();
							query.setFilterById(downloadId);
							Cursor c = dm.query(query);
							if (c != null && c.getCount() >= 1) {
								if(c.moveToFirst()) {
									status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
								}
								c.close();
							}
							
							
							if (status==DownloadManager.STATUS_PENDING) {
								Toast.makeText(CloudDiskAdapter.this.mContext, "正在下载", Toast.LENGTH_SHORT).show();
							}else if (status==DownloadManager.STATUS_RUNNING) {
								Toast.makeText(CloudDiskAdapter.this.mContext, "正在下载", Toast.LENGTH_SHORT).show();
							}else if (status==DownloadManager.STATUS_SUCCESSFUL) {
								// A successful download is opened only if the file is still at the
								// local path; otherwise the download is offered again, and its new
								// id overwrites the old one.
								try {
									File dir = new File(filePath);

									if (!dir.exists()) {
										dir.mkdirs();
									}
									
									File newFile = new File(fullPath);
                                    if(newFile.exists()){
                                    	Utils.openFile(CloudDiskAdapter.this.mContext, newFile);
                                    }else{
                                    	showDownloadDialog(item.getFileUrl(),fileName,"/EDU/clouddisk/"+userId,fullPath,key);
                                    }
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}else if (status==DownloadManager.STATUS_PAUSED) {
								Toast.makeText(CloudDiskAdapter.this.mContext, "下载已暂停，请在下载管理中开启", Toast.LENGTH_SHORT).show();
							}else{
								showDownloadDialog(item.getFileUrl(),fileName,"/EDU/clouddisk/"+userId,fullPath,key);
							}
						}
					}
			}
		});

		holder.llShare.setTag(0);
		holder.llShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					int shareType = 3;
					int reType = 0;
					// Passes fixed share type and return-type values and an empty string argument,
					// together with the file's picture, URL and full display name.
					Common.showClassCloudDiskShare(
							CloudDiskAdapter.this.mContext, item.getFilePic(),
							"这是一条来自和教育的分享", item.getFileUrl(), item.getFileName()
									+ "." + item.getFileFix(), "",shareType,reType);
			}
		});

		holder.llDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showConfirmDialog(item.getFileId(),position);
			}
		});

		holder.llRename.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditDialog(position,item.getFileId());
			}
		});
		
		// Delete and rename appear only for an admin adapter or when the item's owner flag is
		// exactly "1".
		if(mIsAdmin||item.getIsOwner().equals("1")){
			holder.llDelete.setVisibility(View.VISIBLE);
			holder.llRename.setVisibility(View.VISIBLE);
		}else{
			holder.llDelete.setVisibility(View.GONE);
			holder.llRename.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private SharedPreferences sp;
	/**
	 * Marks as "打开" the row whose stored download id matches a finished download. The loop
	 * rebuilds each item's key the same way the download click does, so both must agree on the
	 * user id.
	 */
	public void updateView(ListView list,long downloadId){
		
		int visiblePosition = list.getFirstVisiblePosition();
		
		int position = -1;
        
		String userId = "";
		if(BaseApplication.getInstance().getDefaultAccount()==null){
			userId = "0";
		}else{
			userId = BaseApplication.getInstance().getDefaultAccount().getUserId()+"";
		}

        for (int i = 0; i < mDatas.size(); i++) {  
        	String key = userId+mDatas.get(i).getFileId();
    		long downloadId2 = sp.getLong(key, 0L);
    		if (downloadId2 == downloadId) {
    			// The match is stored as index plus one, so the child lookup below is shifted one
    			// place from the item index. If nothing matches, position stays -1, the difference
    			// is negative, and nothing is updated.
    			position = i+1;
    			break;
    		}
         }
		
		
		if(position-visiblePosition>=0){			
			// getChildAt counts only the attached rows starting at the first visible one, so a row
			// outside that range gives null.
			View view = list.getChildAt(position-visiblePosition);
			// the row may be scrolled out of view
			if (view != null) {
				ViewHolder holder = (ViewHolder)view.getTag();
				holder.tvDown = (TextView) view .findViewById(R.id.tvDown);
				holder.tvDown.setText("打开");
			}
			
		}
	}
	
	
	/**
	 * Takes the current name from the list when the dialog opens. The name sent back leaves out
	 * the extension, which stays as it was.
	 */
	private void showEditDialog(int pos,String fileId){

		final String fileId2 = fileId;
		final int pos2 = pos;
		final String oldName = mDatas.get(pos).getFileName();
		editDialog = new MyEditDialog(mContext, 7,
				"文件重命名", oldName, "取消", "确定");
		editDialog.setCancelListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editDialog.dismiss();
			}
		});

		editDialog.setOkListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String newName = editDialog.getEditView().getText().toString()
						.trim();
				// A blank name, after trimming, keeps the dialog open with a prompt.
				if (TextUtils.isEmpty(newName)) {
					UIUtilities.showToast(mContext, "请输入文件名");
				} else {
					// An unchanged name just closes the dialog without sending a request.
					if (!newName.equals(oldName)) {
						editDialog.dismiss();
						rClasenamesroomNetDiskFile(fileId2,newName,pos2);
					}else{
						editDialog.dismiss();
					}
				}
			}
		});

		editDialog.show();
	}
	
	
	/**
	 * filePath here is relative to the external public storage root, while fullPath is only shown
	 * to the user, so the two must describe the same place.
	 */
	public void showDownloadDialog(final String fileUrl,final String fileName,final String filePath,final String fullPath,final String key) {
		commonDialog = new MyCommonDialog(mContext, "提示消息", "是否开始下载？", "取消", "确认");
        commonDialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (commonDialog.isShowing())
                    commonDialog.dismiss();
                try {
                  DownloadManager dm = (DownloadManager) mContext.getSystemService(mContext.DOWNLOAD_SERVICE);
                  Uri uri = Uri.parse(fileUrl);
                  DownloadManager.Request request = new DownloadManager.Request(uri);
                  // Lets the download run on both mobile data and Wi-Fi and keeps it listed in the
                  // system downloads screen.
                  request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                  request.setVisibleInDownloadsUi(true);
                  request.setDestinationInExternalPublicDir(filePath,fileName);
                  long downloadId = dm.enqueue(request);
      			  Toast.makeText(mContext, "文件正在下载，请在通知栏查看下载进度，文件保存在"+fullPath, Toast.LENGTH_LONG).show();
      			
      			// The id is saved only after enqueue succeeds. commit writes it at once, so the
      			// next click and updateView can find it. If enqueue throws, nothing is saved, and
      			// the next click asks again.
      			SharedPreferences.Editor edit = sp.edit();
      			edit.putLong(key, downloadId);
      			edit.commit();
            } catch (Exception e){
        	    e.printStackTrace();
            }
        }
        });
        commonDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commonDialog.isShowing())
                    commonDialog.dismiss();
            }
        });
        commonDialog.show();
	}
	
  /**
   * Deletion is sent only after the user confirms; cancel just closes the dialog.
   */
  public void showConfirmDialog(String fileId,int pos) {
		
		final String fileId2 = fileId;
		final int pos2 = pos;
        commonDialog = new MyCommonDialog(mContext, "提示消息", "确认删除吗？", "取消", "确认");
        commonDialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (commonDialog.isShowing())
                    commonDialog.dismiss();
                
                deleteClassroomNetDiskFile(fileId2,pos2);
            }
        });
        commonDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commonDialog.isShowing())
                    commonDialog.dismiss();
            }
        });
        commonDialog.show();
    }
  
  
  /**
   * pos is captured when the dialog opens and used when the response arrives. If that index is no
   * longer valid, the exception is logged and the list is left as it is.
   */
  private void deleteClassroomNetDiskFile(String fileId,final int pos) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "deleteClassroomNetDiskFile");
		params.put("fileId", fileId);

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_DELETECLASSROOMNETDISKFILE, Method.POST, params,
				true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						
						// Any ret other than 0 is passed to StatusUtils, and the row stays.
						if (response.optInt("ret") == 0) {
							try{
								mDatas.remove(pos);
								notifyDataSetChanged();
							}catch(Exception ex){
								LogUtils.e(ex.getMessage());
							}
						} else {
							StatusUtils.handleStatus(response, mContext);
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport errors close any progress bar and report the error; the list
						// is not touched.
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, mContext);
					}
				});
		// Requests are tagged with this adapter's TAG in the shared queue.
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
  
  private void rClasenamesroomNetDiskFile(String fileId,final String name,final int pos) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "rClasenamesroomNetDiskFile");
		params.put("fileId", fileId);
		params.put("name", name);

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_RCLASENAMESROOMNETDISKFILE, Method.POST, params,
				true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						
						// On success only the local name changes; the new name is not read back
						// from the response.
						if (response.optInt("ret") == 0) {
							try{
								mDatas.get(pos).setFileName(name);
								notifyDataSetChanged();
							}catch(Exception ex){
								LogUtils.e(ex.getMessage());
							}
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
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
}
