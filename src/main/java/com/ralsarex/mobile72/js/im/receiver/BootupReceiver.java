/*
 * The action is checked before BaseApplication is touched, so other broadcasts do nothing. The
 * account check and the service start both go through the same BaseApplication instance.
 */
package com.ralsarex.mobile72.js.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsarex.mobile72.js.app.BaseApplication;

/**
 * Starts the chat (IM) connection when the device has booted (android.intent.action.BOOT_COMPLETED),
 * for the user signed in on this device; with nobody signed in it does nothing.
 */
public class BootupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any non-null default account counts as signed in; its fields are not inspected here.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && BaseApplication.getInstance().getDefaultAccount() != null) {
            BaseApplication.getInstance().startIMService();
        }
    }
}
