/*
 * Public entry points for sending a feedback text, an NPS score or an SFN value. Each rejects null
 * or empty input and otherwise hands the fields on to CommFeedBack, which later posts the outcome
 * to the given Handler.
 */
package cmcc.js.rdc.libuserrequest;

import android.content.Context;
import android.os.Handler;

public class CMCCFeedBack
{
	public static boolean asyncSendWithHandler(
								Context context,
								String strAppKey,
								String strUserPhone,
								String strUserName,
								String strAppName,
								String strAppVersion,
								String strFBType1,
								String strFBType2,
								String strFBType3,
								String strFBContent,
								Handler hndComplete)
	{
		// A false return means nothing was sent and hndComplete will receive no message.
		if (strFBContent == null) return (false);
		if (strFBContent.length() < 1) return (false);
		
		// The argument order differs from this method's: app name and version go before the user
		// phone and name.
		CommFeedBack.sendPack_Feedback(context,
				strAppKey, strAppName, strAppVersion,
				strUserPhone, strUserName,
				strFBType1, strFBType2, strFBType3,
				strFBContent,
				hndComplete);
		// true only means sending was started; acceptance or failure arrives later as a Handler
		// message.
		return (true);
	}
	
	
	public static boolean asyncSendNPSWithHandler(
								Context context,
								String strAppKey,
								String strUserPhone,
								String strUserName,
								String strAppName,
								String strAppVersion,
								String strNPS,
								Handler hndComplete)
	{
		if (strNPS == null) return (false);
		if (strNPS.length() < 1) return (false);
		
		CommFeedBack.sendPack_NPS(context,
				strAppKey, strAppName, strAppVersion,
				strUserPhone, strUserName,
				strNPS,
				hndComplete);
		return (true);
	}
	
	
	public static boolean asyncSendSFNWithHandler(
								Context context,
								String strAppKey,
								String strUserPhone,
								String strUserName,
								String strAppName,
								String strAppVersion,
								String strSFN,
								Handler hndComplete)
	{
		if (strSFN == null) return (false);
		if (strSFN.length() < 1) return (false);
		
		CommFeedBack.sendPack_SFN(context,
				strAppKey, strAppName, strAppVersion,
				strUserPhone, strUserName,
				strSFN,
				hndComplete);
		return (true);
	}
	
}
