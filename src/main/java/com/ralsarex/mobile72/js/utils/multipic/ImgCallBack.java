/*
 * Callback that delivers a loaded bitmap with its target ImageView.
 */
package com.ralsarex.mobile72.js.utils.multipic;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 *  图片加载结果的回调类
 *
 */

public interface ImgCallBack {
     void resultImgCall(ImageView iv,Bitmap bitmap);
}
