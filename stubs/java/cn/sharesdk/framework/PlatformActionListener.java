/*
 * Stand-in for ShareSDK's PlatformActionListener (cn.sharesdk.framework, not served by any
 * registry): the outcome of a share from the stand-in share sheet. The platform is null when the
 * sheet itself was cancelled; action is Platform.ACTION_SHARE.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> result);

	void onError(Platform platform, int action, Throwable error);

	void onCancel(Platform platform, int action);
}
