/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework, not served by any registry): a share
 * target of the stand-in share sheet, known by its name ("Wechat", "WechatMoments"). It connects
 * to no service.
 */
package cn.sharesdk.framework;

public class Platform {

	/** The action code passed to PlatformActionListener for a share. */
	public static final int ACTION_SHARE = 9;

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
