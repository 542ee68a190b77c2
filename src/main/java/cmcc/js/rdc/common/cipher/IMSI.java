/*
 * Reads the subscriber identifier from TelephonyManager, and returns null both when there is no
 * telephony service and when the permission is refused.
 */
package cmcc.js.rdc.common.cipher;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM 卡用户标识（IMSI）
 */
public class IMSI
{
	/**
	 * 通过 TelephonyManager 读取 IMSI；没有 SIM 卡、没有电话功能、没有 READ_PHONE_STATE 权限
	 * （或系统不再对普通应用开放，Android 10 起）时为 null
	 */
	public static String getValue(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
		{
			return null;
		}
		// getSubscriberId throws SecurityException when the permission check fails; catching it
		// gives callers null instead of an exception.
		try
		{
			return tm.getSubscriberId();
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
}
