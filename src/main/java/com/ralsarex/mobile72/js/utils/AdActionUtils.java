/*
 * Opens a web address in one of three in-app browser activities, choosing the screen and the
 * extras from a type code and a status flag. openPhotoWall2 and openPublicNumberH5 check that the
 * address begins with "http" and then start the activity themselves. getIntent builds the same
 * intent as openPublicNumberH5, but without the check or the flags, and leaves starting it to the
 * caller. Every path uses the same "url" and "title" extra keys.
 */
package com.ralsarex.mobile72.js.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsarex.mobile72.js.activity.WebViewADbyWallActivity;
import com.ralsarex.mobile72.js.activity.WebViewActivity;
import com.ralsarex.mobile72.js.activity.WebViewAdActivity;
import com.ralsarex.mobile72.js.data.WonderExercise;

public class AdActionUtils {



    /***
     * 打开wall或链接
     *
     * @param context
     */
    public static void openPhotoWall2(Context context, String url, String setBack, int type, long subid, String title, WonderExercise wondf) {//type:1--(常规)内置浏览器，2--增值内置浏览器

        // Type 1 opens the wall browser only when the address check passes and setBack is "1"; any
        // other setBack, or a bad address, returns without a message.
        if (type == 1) {//(常规)内置浏览器
            if (!TextUtils.isEmpty(url) && url.startsWith("http") && ("1").equals(setBack)) {
                Intent mIntent = new Intent(context, WebViewADbyWallActivity.class);
                mIntent.putExtra("url", url);
                mIntent.putExtra("subid", subid);
                mIntent.putExtra("title", title);
                // Only type 1 adds is_phwall, and only type 2 adds need_right_share; apart from
                // that the two intents carry the same extras.
                mIntent.putExtra("is_phwall", true);
                // The WonderExercise is stored under "wdinfo" through a Bundle that putExtras
                // merges into the existing extras; when wondf is null the key is absent.
                if (wondf != null) {
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("wdinfo", wondf);
                    mIntent.putExtras(mBundle);
                }
                context.startActivity(mIntent);
            }
        } else if (type == 2) {//增值内置浏览器
            // startsWith("http") also accepts https addresses. Only this branch shows a toast for
            // a bad address, and a good address with setBack other than "1" does nothing here.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                if (("1").equals(setBack)) {//1--substatus=1用被外链的方式打开
                    Intent mIntent = new Intent(context, WebViewADbyWallActivity.class);
                    mIntent.putExtra("url", url);
                    mIntent.putExtra("subid", subid);
                    mIntent.putExtra("title", title);
                    mIntent.putExtra("need_right_share", true);
                    if (wondf != null) {
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("wdinfo", wondf);
                        mIntent.putExtras(mBundle);
                    }

                    context.startActivity(mIntent);
                }
            } else {
                Toast.makeText(context, "地址格式不正确!", Toast.LENGTH_SHORT).show();
            }
        } else { //外链
            // Any type other than 1 or 2 lands here: setBack "1" picks WebViewAdActivity, anything
            // else picks WebViewActivity, and neither intent carries subid or wdinfo.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                if (("1").equals(setBack)) {//1--substatus=1用被外链的方式打开
                    Intent mIntent = new Intent(context, WebViewAdActivity.class);
                    mIntent.putExtra("url", url);
                    mIntent.putExtra("title", title);
                    context.startActivity(mIntent);
                } else {//其他 webview打开
                    Intent mIntent = new Intent(context, WebViewActivity.class);
                    mIntent.putExtra("url", url);
                    mIntent.putExtra("title", title);
                    context.startActivity(mIntent);
                }
            }
        }
    }




    /***
     * 从公众号打开wall或链接
     *
     * @param context
     */
    public static void openPublicNumberH5(final Context context, final String url,
                                             int substatus, String title, String mBuddyId) {

        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            if (substatus == 0) {//0——内建浏览器
                Intent mIntent = new Intent(context, WebViewAdActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; SINGLE_TOP
                // reuses the activity if it is already on top of the stack instead of stacking a
                // copy.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mIntent.putExtra("url", url);
                mIntent.putExtra("title", title);
                mIntent.putExtra("mBuddyId", mBuddyId);
                context.startActivity(mIntent);
            } else {
                Intent mIntent = new Intent(context, WebViewActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mIntent.putExtra("url", url);
                mIntent.putExtra("title", title);
                mIntent.putExtra("mBuddyId", mBuddyId);
                context.startActivity(mIntent);
            }
        }
    }


    /***
     * 打开wall或链接
     *
     * @param context
     */
    public static Intent getIntent(Context context, final String url, int substatus, String title, String mBuddyId) {
        Intent mIntent;
        // Same substatus choice as openPublicNumberH5, but the URL is not checked and no flags are
        // set, so a caller starting it from a non-Activity context must add NEW_TASK itself.
        if (substatus == 0) {//0——内建浏览器
            mIntent = new Intent(context, WebViewAdActivity.class);
            mIntent.putExtra("url", url);
            mIntent.putExtra("title", title);
            mIntent.putExtra("mBuddyId", mBuddyId);
        } else {
            mIntent = new Intent(context, WebViewActivity.class);
            mIntent.putExtra("url", url);
            mIntent.putExtra("title", title);
            mIntent.putExtra("mBuddyId", mBuddyId);
        }
        return mIntent;
    }


}
