/*
 * Stand-in for ShareSDK's PlatformListFakeActivity (cn.sharesdk.onekeyshare, not served by any
 * registry): only its listener type is used, which the stand-in OnekeyShare calls when a platform
 * entry of the sheet is tapped, before the share is attempted.
 */
package cn.sharesdk.onekeyshare;

import android.view.View;

import java.util.List;

public class PlatformListFakeActivity {

	private PlatformListFakeActivity() {
	}

	public interface OnShareButtonClickListener {
		/**
		 * @param v the tapped entry
		 * @param checkedPlatforms the chosen platforms (cn.sharesdk.framework.Platform), here the
		 *            one tapped
		 */
		void onClick(View v, List<Object> checkedPlatforms);
	}
}
