/*
 * Stand-in for ShareSDK's one-key share sheet OnekeyShare (cn.sharesdk.onekeyshare, not served by
 * any registry). show() opens a plain dialog with the share's title, text and link, one entry per
 * custom logo added with setCustomerLogo (in the order added), and one entry per known platform
 * ("Wechat", "WechatMoments") that was not hidden with addHiddenPlatform.
 * - A custom entry closes the sheet and runs its click listener.
 * - A platform entry closes the sheet, passes the platform to the OnShareButtonClickListener, and
 *   then, since no share service is reachable here, reports onError for that platform.
 * - Closing the sheet with 取消, back or a touch outside reports onCancel with a null platform.
 * The stand-in has no editor page, no authorisation and fetches no image, so setSilent, setTheme,
 * setDialogMode, disableSSOWhenAuthorize and setImageUrl do nothing, and a custom entry's disabled
 * logo is not used.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

	/** The platforms the sheet knows, by name, with the label shown for each. */
	private static final String[][] PLATFORMS = {
			{ "Wechat", "微信" },
			{ "WechatMoments", "微信朋友圈" } };

	private String title;
	private String text;
	private String url;
	private PlatformActionListener callback;
	private PlatformListFakeActivity.OnShareButtonClickListener shareButtonListener;
	private final List<CustomerLogo> customerLogos = new ArrayList<CustomerLogo>();
	private final Set<String> hiddenPlatforms = new HashSet<String>();

	private static class CustomerLogo {
		final Bitmap enableLogo;
		final String label;
		final OnClickListener listener;

		CustomerLogo(Bitmap enableLogo, String label, OnClickListener listener) {
			this.enableLogo = enableLogo;
			this.label = label;
			this.listener = listener;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSilent(boolean silent) {
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setOnShareButtonClickListener(
			PlatformListFakeActivity.OnShareButtonClickListener listener) {
		this.shareButtonListener = listener;
	}

	/** Adds an own entry to the sheet. */
	public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label,
			OnClickListener listener) {
		customerLogos.add(new CustomerLogo(enableLogo, label, listener));
	}

	/** Leaves the named platform out of the sheet. */
	public void addHiddenPlatform(String platformName) {
		hiddenPlatforms.add(platformName);
	}

	public void show(Context context) {
		final boolean[] handled = { false };
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		int pad = dp(context, 12);
		list.setPadding(pad, pad, pad, pad);

		StringBuilder summary = new StringBuilder();
		if (!TextUtils.isEmpty(text)) {
			summary.append(text);
		}
		if (!TextUtils.isEmpty(url)) {
			if (summary.length() > 0) {
				summary.append('\n');
			}
			summary.append(url);
		}
		if (summary.length() > 0) {
			TextView summaryView = new TextView(context);
			summaryView.setText(summary);
			summaryView.setPadding(0, 0, 0, pad);
			list.addView(summaryView);
		}

		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(scroll)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.cancel();
					}
				})
				.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (!handled[0]) {
					handled[0] = true;
					if (callback != null) {
						callback.onCancel(null, Platform.ACTION_SHARE);
					}
				}
			}
		});

		for (final CustomerLogo logo : customerLogos) {
			list.addView(entry(context, logo.enableLogo, logo.label, new OnClickListener() {
				@Override
				public void onClick(View v) {
					handled[0] = true;
					dialog.dismiss();
					if (logo.listener != null) {
						logo.listener.onClick(v);
					}
				}
			}));
		}
		for (String[] known : PLATFORMS) {
			if (hiddenPlatforms.contains(known[0])) {
				continue;
			}
			final Platform platform = new Platform(known[0]);
			list.addView(entry(context, null, known[1], new OnClickListener() {
				@Override
				public void onClick(View v) {
					handled[0] = true;
					dialog.dismiss();
					share(v, platform);
				}
			}));
		}
		dialog.show();
	}

	/** Shares to a platform: there is no share service here, so the share fails. */
	private void share(View v, Platform platform) {
		if (shareButtonListener != null) {
			List<Object> checked = new ArrayList<Object>();
			checked.add(platform);
			shareButtonListener.onClick(v, checked);
		}
		if (callback != null) {
			callback.onError(platform, Platform.ACTION_SHARE, new IllegalStateException(
					"no share service for " + platform.getName() + ": " + url));
		}
	}

	private static View entry(Context context, Bitmap logo, String label, OnClickListener listener) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int pad = dp(context, 8);
		row.setPadding(0, pad, 0, pad);
		int size = dp(context, 40);
		if (logo != null) {
			ImageView icon = new ImageView(context);
			icon.setImageBitmap(logo);
			row.addView(icon, new LinearLayout.LayoutParams(size, size));
		}
		TextView name = new TextView(context);
		name.setText(label);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		name.setPadding(logo != null ? pad : 0, 0, 0, 0);
		row.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				size));
		name.setGravity(Gravity.CENTER_VERTICAL);
		row.setClickable(true);
		row.setOnClickListener(listener);
		return row;
	}

	private static int dp(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
