/*
 * Stand-in for ShareSDK's OnekeyShareTheme (cn.sharesdk.onekeyshare, not served by any registry):
 * the look of the share sheet. The stand-in sheet has one look, the classic one.
 */
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
