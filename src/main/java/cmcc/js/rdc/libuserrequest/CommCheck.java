/*
 * Loads the commcheck native library at class initialization and exposes its native check-string
 * function.
 */
package cmcc.js.rdc.libuserrequest;

public class CommCheck
{
	static
	{
		System.loadLibrary("commcheck");
	}
	
	public static native String getCheck(
			Object context,
			String strAppID, String strAppName, String strAppVer,
			String strUserPhone, String strContent, String strCheckTime);
}
