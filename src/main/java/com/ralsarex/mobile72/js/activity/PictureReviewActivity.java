/*
 * A picture viewer that takes image addresses from the launching intent, loads each one into a
 * bitmap on a background thread, then pages through them in a ViewPager with pinch-zoom. onCreate
 * reads the extras through initParam, builds datas and starts ThreadTest. When ThreadTest posts
 * message 2, the handler creates ImageAdapter, which reads the shared bitmaps and datas lists, so
 * the pager has no adapter until loading ends. A long press opens a menu to save, share or read a
 * QR code; save and QR work run on new threads that report back through the same handler. The back
 * button, the back key and deleting the last picture all return the remaining datas to the caller
 * under "pic_result".
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.zxing.Result;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.CustomViewPager;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnLongClickedListner;

/**
 * 图片浏览器
 */
public class PictureReviewActivity extends BaseActivity implements OnClickListener {

    /**
     * RES is the extras key for a ready-made list of image addresses; TITLE is the key for a fixed
     * title that replaces the "n / total" counter.
     */
    private static final String TAG = "PictureReviewActivity";
    public static final String RES = "res";
    public static final String TITLE = "title";

    /**
     * Image addresses shown by the pager; after loading, index i here matches index i in bitmaps,
     * and position indexes both.
     */
    private ArrayList<String> datas = new ArrayList<String>();

    /**
     * Index of the page on screen: it starts from the "position" extra and is updated in
     * onPageSelected, and save, share, delete and QR reading all act on it.
     */
    private int position;

    private String title;

    private Button btn_save;

    private Button btn_share;

    private Dialog dialog;

    private String url;

    Button delete;

    private LinearLayout linearLayout1;

    private CustomViewPager pager;

    private ImageAdapter imageAdapter;

    /**
     * 0 shows the delete button and lets a page without a bitmap fall back to decoding datas as a
     * local file path; 1 and 2 hide delete.
     */
    private int isfrom_h5;

    /**
     * Filled by ThreadTest with one entry per datas entry, null where a load failed, so indices
     * stay aligned with datas.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    private ArrayList<String> imgList = new ArrayList<String>();

    private PhotoViewAttacher mAttacher;

    /**
     * Directory that saved pictures go to; the same value builds the media-scan path and the toast
     * text.
     */
    public static String imageurl = BaseApplication.BASEPATH + "/";

    /**
     * Static, set by the save thread just before it sends message 1, and read by the handler to
     * build the path it broadcasts for scanning.
     */
    private static String filename;

    /**
     * Created on the main thread, so messages sent from worker threads run on the UI thread: 1
     * means a save succeeded, 2 means loading finished, 3 carries a QR decode result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Asks the media scanner to index the new file so gallery apps can see it, then
                // tells the user and closes the viewer.
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                String fileurl = imageurl + filename;
                Uri uri = Uri.fromFile(new File(fileurl));
                intent.setData(uri);
                sendBroadcast(intent);
                Toast.makeText(context, "图片保存至" + imageurl + "目录", Toast.LENGTH_SHORT).show();
                finish();
            } else if (msg.what == 2) {
                // ThreadTest adds an entry even for a failed load, so this check fails only when
                // datas was empty.
                if (bitmaps != null && bitmaps.size() > 0) {
                    imageAdapter = new ImageAdapter(context);
                    pager.setAdapter(imageAdapter);
                    // Repeated here because the call in onCreate ran before any adapter existed.
                    pager.setCurrentItem(position);
                }
                if (isfrom_h5 == 0) {
                    delete.setVisibility(View.VISIBLE);
                } else if (isfrom_h5 == 1) {
                    delete.setVisibility(View.GONE);
                } else if (isfrom_h5 == 2) {
                    delete.setVisibility(View.GONE);
                }
            } else if (msg.what == 3) {
                // A null result means no QR code was found in the image.
                Result ret = (Result) msg.obj;
                if (ret == null) {
                    Toast.makeText(context, "这不是一张二维码图片!", Toast.LENGTH_SHORT).show();
                } else {
                    NewWebViewActivity.actionStart(context, "", ret.toString(), true, Common.h5_Des3(),
                            new JxhdJavaScript(), "TwoDimensionCode");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_review);
        initParam();
        // A comma-separated url becomes several pages, e.g. "a.jpg,b.jpg" gives two entries; a
        // single url is used only when no RES list was passed, otherwise the RES list is used.
        if (url != null && url.contains(",")) {
            String[] strArray = url.split(",");
            if (strArray != null && strArray.length > 0) {
                datas.clear();
                for (int j = 0; j < strArray.length; j++) {
                    datas.add(strArray[j]);
                }
            }
        } else if (datas != null && datas.size() == 0 && imgList == null) {
            datas.add(url);
        } else if (imgList != null && imgList.size() > 0) {
            // datas now refers to the same list object as imgList, not a copy.
            datas = imgList;
        }
        title = getIntent().getExtras().getString(TITLE);
        LogUtils.d("PictureReviewNetActivity" + position);
        if (title != null && !"".equals(title)) {
            setTitle(title);
        } else {
            // With position 0 and three addresses this shows "1 / 3".
            setTitle((position + 1) + " / " + datas.size());
        }
        ImageView back = (ImageView) findViewById(R.id.back);
        delete = (Button) findViewById(R.id.set);
        linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        btn_share = (Button) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(this);
        back.setOnClickListener(this);
        // Delete stays hidden until message 2 decides its visibility from isfrom_h5.
        delete.setVisibility(View.GONE);
        linearLayout1.setVisibility(View.GONE);
        delete.setText("删除");
        delete.setOnClickListener(this);
        pager = (CustomViewPager) findViewById(R.id.view_pager);
        // No adapter is set yet, so the handler sets the page again once loading ends.
        pager.setCurrentItem(position);
        pager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageSelected(int position) {
                if (title != null && !"".equals(title)) {
                    setTitle(title);
                } else {
                    // The total comes from the adapter, which counts bitmaps after loading.
                    int mPosition = pager.getCurrentItem() + 1;
                    String text = mPosition + " / " + pager.getAdapter().getCount();
                    setTitle(text);
                }
                // The parameter shadows the field, so the field is written through the outer
                // instance.
                PictureReviewActivity.this.position = position;
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Loading must run off the main thread because ThreadTest blocks on each Glide request.
        ThreadTest tt = new ThreadTest();
        Thread t = new Thread(tt);
        t.start();
    }

    /**
     * 在后台线程中用Glide加载所有图片，完成后通知主线程
     */
    public class ThreadTest implements Runnable {
        /**
         * Each Glide request is requested at 720 by 1280 and waited on with get(), one address at
         * a time; a failure is caught per item and null is added, so three addresses with the
         * second failing give [bitmap, null, bitmap].
         */
        @Override
        public void run() {
            try {
                for (int i = 0; i < datas.size(); i++) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = Glide.with(context).load(datas.get(i)).asBitmap()
                                .into(720, 1280).get();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    bitmaps.add(bitmap);
                }
                // Sent once after every address has been tried, whether or not any load succeeded.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = bitmaps;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires the intent to carry extras, since getExtras() is used directly; a missing RES list
     * leaves imgList null, which onCreate uses to choose the single url instead.
     */
    private void initParam() {
        imgList = getIntent().getExtras().getStringArrayList(RES);
        position = getIntent().getExtras().getInt("position", 0);
        url = getIntent().getExtras().getString("url");
        isfrom_h5 = getIntent().getExtras().getInt("isfrom_h5", 0);
        title = getIntent().getExtras().getString(TITLE);
    }

    @Override
    public void onClick(View v) {
        // The intent only carries the result bundle back through setResult; it is not started
        // here.
        Intent intent = new Intent(this, JxhdSendContainActivity.class);
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.back:
                bundle.putStringArrayList("pic_result", datas);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_save:
                // Downloads the current address on a new thread, decodes it, saves it under the
                // name from Utils.getImgName, and on success sends message 1, which toasts and
                // closes; failures are only printed.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // position is read when the thread runs, not when the button was pressed.
                        String url = datas.get(position);
                        try {
                            InputStream is = new URL(url).openStream();
                            Bitmap tmpBitmap = BitmapFactory.decodeStream(is);
                            filename = Utils.getImgName(url);
                            boolean isok = Utils.saveMyBitmap(filename, tmpBitmap);
                            is.close();
                            if (isok) {
                                handler.sendEmptyMessage(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            // Shares the current address, passed in two argument slots with the others empty and
            // share type 0.
            case R.id.btn_share:
                int shareType = 0;
                String picUrl = datas.get(position);
                Common.showShareTypeDialog(context, picUrl, "", "", picUrl, "", shareType);
                break;
            // Removes the current index from both lists together to keep them aligned; before
            // loading finishes only datas holds entries. Deleting index 1 of three leaves two, and
            // POSITION_NONE makes the adapter rebuild every page.
            case R.id.set:
                if (bitmaps.size() > 0) {
                    bitmaps.remove(position);
                    datas.remove(position);
                } else if (datas.size() > 0) {
                    datas.remove(position);
                }
                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetChanged();
                }
                // Once the last picture is deleted, the empty list is returned and the viewer
                // closes.
                if (datas.size() < 1) {
                    bundle.putStringArrayList("pic_result", datas);
                    intent.putExtras(bundle);
                    this.setResult(RESULT_OK, intent);
                    finish();
                } else {
                    if (title != null && !"".equals(title)) {
                        setTitle(title);
                    } else {
                        String text = (pager.getCurrentItem() + 1) + " / " + pager.getAdapter().getCount();
                        setTitle(text);
                    }
                }
                break;
        }
    }

    /**
     * A first, non-repeated back key returns datas exactly as the on-screen back button does;
     * other keys go to the superclass handler.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 按下的如果是BACK，同时没有重复
            Intent intent = new Intent(this, JxhdSendContainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("pic_result", datas);
            intent.putExtras(bundle);
            this.setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the first comma-separated part, e.g. "a.jpg,b.jpg" gives "a.jpg"; null or a path
     * without a comma comes back unchanged.
     */
    private String getLocalPath(String path) {
        if (path != null && path.contains(",")) {
            String[] p = path.split(",");
            if (p != null && p.length > 0) {
                path = p[0];
            }
        }
        return path;
    }

    /**
     * The dialog is built once and reused, its listeners are attached again on every call, and
     * each call toggles it between shown and dismissed.
     */
    private void showPicMenu() {
        LogUtils.i("PictureReviewActivity长按触发");
        if (dialog == null) {
            dialog = new Dialog(PictureReviewActivity.this, R.style.NoFrameDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_dialog_pic_menu);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            LayoutParams wlp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            wlp.width = LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
        }
        dialog.getWindow().findViewById(R.id.dialog_pic_menu_tv_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; OK then runs the same download-and-save steps as
                // the save button.
                final MyCommonDialog mDialog = new MyCommonDialog(context, "提示消息", "您确定保存该张图片吗？", "取消", "确定");
                mDialog.setCancelable(true);
                mDialog.setCancelListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                });
                mDialog.setOkListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    String url = datas.get(position);
                                    try {
                                        InputStream is = new URL(url).openStream();
                                        Bitmap tmpBitmap = BitmapFactory.decodeStream(is);
                                        filename = Utils.getImgName(url);
                                        boolean isok = Utils.saveMyBitmap(filename, tmpBitmap);
                                        is.close();
                                        if (isok) {
                                            handler.sendEmptyMessage(1);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                        // The menu closes after OK whether or not the confirmation dialog was
                        // still showing.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
                mDialog.show();
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_pic_menu_tv_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int shareType = 0;
                String picUrl = datas.get(position);
                // An address without an http or https scheme is swapped for the "netUrl" extra, so
                // the share gets a web address.
                if (!picUrl.contains("http://") && !picUrl.contains("https://")) {
                    picUrl = getIntent().getStringExtra("netUrl");
                }
                Common.showShareTypeDialog2(context, picUrl, "", "", picUrl, "", shareType);
                dialog.dismiss();
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_pic_menu_tv_two_dimension_code)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Prefers the loaded bitmap, re-encoded by changeBitmap; the address is
                        // used when that bitmap is null or nothing has loaded yet, so normally
                        // only one of the two is set.
                        String picUrl = null;
                        Bitmap bitmap = null;
                        if (bitmaps.size() > 0) {
                            bitmap = bitmaps.get(position);
                            if (bitmap != null) {
                                bitmap = changeBitmap(bitmap);
                            } else {
                                picUrl = datas.get(position);
                            }
                        } else if (datas.size() > 0) {
                            picUrl = datas.get(position);
                        }
                        final String picUrl2 = picUrl;
                        final Bitmap bitmap2 = bitmap;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Looper.loop() blocks, so this worker thread keeps running after
                                // it sends the result.
                                Looper.prepare();// 使用Looper要在Looper.prepare()和Looper.loop()语句之间，不然会运行出错：“Can't
                                // create handler inside thread that has not
                                // called Looper.prepare()”
                                Result ret = ImageUtils.parseQRcodeBitmap(picUrl2, bitmap2);
                                Message msg = new Message();
                                msg.what = 3;
                                msg.obj = ret;
                                handler.sendMessage(msg);
                                Looper.loop();
                            }
                        });
                        thread.start();
                        dialog.dismiss();
                    }

                    // Round-trips the bitmap through a full-quality PNG and decodes it as RGB_565,
                    // which drops alpha and uses two bytes per pixel; on any failure the input
                    // bitmap is returned unchanged.
                    private Bitmap changeBitmap(Bitmap bm) {
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bm.compress(CompressFormat.PNG, 100, baos);
                            InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            bm = BitmapFactory.decodeStream(inputStream, null, options);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return bm;
                    }
                });
        dialog.getWindow().findViewById(R.id.dialog_pic_menu_tv_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A second long press while the menu is open closes it.
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    /**
     * position arrives as text and goes through Integer.parseInt, so a non-numeric value throws
     * before the activity starts; no RES or title extras are set, so the viewer uses url and shows
     * the counter.
     */
    public static void actionStart(Context context, String position, String url, int isfrom_h5) {
        Intent intent = new Intent(context, PictureReviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("position", Integer.parseInt(position));
        intent.putExtra("isfrom_h5", isfrom_h5);
        context.startActivity(intent);
    }

    /**
     * Builds one zoomable ImageView per page on demand from the activity's shared lists.
     */
    class ImageAdapter extends PagerAdapter {

        private Context mContext;

        public ImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            int count = 0;
            // Counts bitmaps once loading has added entries, else datas; after loading the two
            // sizes stay equal, since delete removes from both.
            if (bitmaps.size() > 0) {
                count = bitmaps.size();
            } else if (datas.size() > 0) {
                count = datas.size();
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself, as returned by instantiateItem.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged recreate every page, so pages
            // after a deleted one shift down.
            return POSITION_NONE;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogUtils.d(TAG + "position:" + position);
            ImageView imageview = new ImageView(mContext);
            imageview.setAdjustViewBounds(true);
            imageview.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
                    Gallery.LayoutParams.FILL_PARENT));
            Bitmap item = null;
            // A failed or not-yet-loaded page has no bitmap; only when isfrom_h5 is 0 is its
            // address decoded as a local file, otherwise the page stays blank.
            if (bitmaps != null && bitmaps.size() > 0) {
                item = bitmaps.get(position);
            }
            if (item != null) {
                imageview.setImageBitmap(item);
            } else {
                if (isfrom_h5 == 0) {
                    String iFilePath = datas.get(position);
                    Drawable iFileDrawable = Drawable.createFromPath(new File(iFilePath).getAbsolutePath());
                    imageview.setImageDrawable(iFileDrawable);
                }
            }
            // The attacher below takes over the view's touch handling, so its own long-press
            // callback opens the same menu as well.
            imageview.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showPicMenu();
                    return true;
                }
            });
            // mAttacher is replaced for every page built, so it refers only to the most recently
            // built page.
            mAttacher = new PhotoViewAttacher(imageview);
            mAttacher.setOnLongClickedListner(new OnLongClickedListner() {
                @Override
                public void onLongClicked() {
                    showPicMenu();
                }
            });
            ((ViewPager) container).addView(imageview);
            return imageview;
        }
    }
}
