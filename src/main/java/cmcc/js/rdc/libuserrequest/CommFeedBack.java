/*
 * Builds the JSON request bodies for user feedback, NPS and SFN reports, posts them with
 * HttpAsyncTask and turns the server reply into a Handler message. Each getPack method gathers
 * device, user and app details and replaces null fields with placeholders. It then computes a
 * check value from those fields and a fresh timestamp, and nests everything under fixed keys from
 * CommPackage. Feedback goes as a form field named msg, and its reply is read through getSTA and
 * getMSG, where flag 1 means success. NPS and SFN go as raw JSON, and their replies are read
 * through getSTA2 and getMSG2, where result 0 means success.
 */
package cmcc.js.rdc.libuserrequest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cmcc.js.rdc.common.cipher.IMEI;
import cmcc.js.rdc.common.cipher.IMSI;
import cmcc.js.rdc.common.communication.HttpAsyncTask;
import cmcc.js.rdc.common.communication.InputParam;
import cmcc.js.rdc.common.communication.OutputParam;

import org.json.JSONObject;

public class CommFeedBack
{

	private static String getIMEI(Context context)
	{
		return IMEI.getValue(context);
	}
	
	private static String getIMSI(Context context)
	{
		return IMSI.getValue(context);
	}
	
	
	public static String getPack_Feedback(Context context,
			String strAppKey,
			String strAppName, String strAppVersion,
			String strUserPhone, String strUserName,
			String strFBType1, String strFBType2, String strFBType3,
			String strFBContent
			) throws Exception
	{
		String strDevOS = CommPackage.PLATFORM_NAME;
		// Joins the API level and the release name with a comma, for example 28,9.
		String strDevOSVer = String.valueOf(android.os.Build.VERSION.SDK_INT) + "," + android.os.Build.VERSION.RELEASE;
		String strDevName = android.os.Build.MODEL;
		String strDevID = getIMEI(context);
		String strSimID = getIMSI(context);
		// Nulls become N/A because JSONObject.put with a null value removes the key rather than
		// storing it; strAppKey is not defaulted and is passed through as given.
		if (strDevID == null) strDevID = "N/A";
		if (strSimID == null) strSimID = "N/A";
		if (strUserPhone == null) strUserPhone = "N/A";
		if (strUserName == null) strUserName = "N/A";
		if (strAppName == null) strAppName = "N/A";
		if (strAppVersion == null) strAppVersion = "N/A";
		String strSDKVer = CommPackage.SDK_VERSION;
		if (strFBType1 == null) strFBType1 = "N/A";
		if (strFBType2 == null) strFBType2 = "N/A";
		if (strFBType3 == null) strFBType3 = "N/A";
		if (strFBContent == null) strFBContent = "N/A";
		// Epoch milliseconds as a decimal string; the same string feeds the checksum and the
		// timestamp field, so the two always match.
		String strTime = String.valueOf((new java.util.Date()).getTime());
		
		// Computed after defaulting, so the check covers the N/A placeholders that are actually
		// sent.
		String strCheck = CommPackage.getChecksum(context, strAppKey, strDevID, strUserPhone, strAppName, strAppVersion, strFBContent, strTime);
		
		JSONObject jo = new JSONObject();
		jo.put(CommPackage.CHECK, strCheck);
		
		JSONObject jo_dev = new JSONObject();
		jo_dev.put(CommPackage.DEVICE_OSTYPE, strDevOS);
		jo_dev.put(CommPackage.DEVICE_OSVER, strDevOSVer);
		jo_dev.put(CommPackage.DEVICE_DEVID, strDevID);
		jo_dev.put(CommPackage.DEVICE_SIMID, strSimID);
		jo_dev.put(CommPackage.DEVICE_DEVNAME, strDevName);
		jo.put(CommPackage.DEVICE, jo_dev);
		
		JSONObject jo_user = new JSONObject();
		jo_user.put(CommPackage.USER_PHONE, strUserPhone);
		jo_user.put(CommPackage.USER_NAME, strUserName);
		jo.put(CommPackage.USER, jo_user);
		
		JSONObject jo_app = new JSONObject();
		jo_app.put(CommPackage.APP_KEY, strAppKey);
		jo_app.put(CommPackage.APP_NAME, strAppName);
		jo_app.put(CommPackage.APP_VER, strAppVersion);
		jo_app.put(CommPackage.APP_SDKVER, strSDKVer);
		jo.put(CommPackage.APP, jo_app);
		
		JSONObject jo_fb = new JSONObject();
		jo_fb.put(CommPackage.FEEDBACK_TYPE1, strFBType1);
		jo_fb.put(CommPackage.FEEDBACK_TYPE2, strFBType2);
		jo_fb.put(CommPackage.FEEDBACK_TYPE3, strFBType3);
		jo_fb.put(CommPackage.FEEDBACK_CONTENT, strFBContent);
		jo_fb.put(CommPackage.FEEDBACK_TIME, strTime);
		jo.put(CommPackage.FEEDBACK, jo_fb);
		
		// Prefixed with msg= because this body goes out with the default form content type; the
		// JSON text follows unchanged.
		return ("msg=" + jo.toString());
	}
	
	
	
	public static String getPack_NPS(Context context,
			String strAppKey,
			String strAppName, String strAppVersion,
			String strUserPhone, String strUserName,
			String strNPS
			) throws Exception
	{
		String strDevOS = CommPackage.PLATFORM_NAME;
		String strDevOSVer = String.valueOf(android.os.Build.VERSION.SDK_INT) + "," + android.os.Build.VERSION.RELEASE;
		String strDevName = android.os.Build.MODEL;
		String strDevID = getIMEI(context);
		String strSimID = getIMSI(context);
		if (strDevID == null) strDevID = "N/A";
		if (strSimID == null) strSimID = "N/A";
		if (strUserPhone == null) strUserPhone = "N/A";
		if (strUserName == null) strUserName = "N/A";
		if (strAppName == null) strAppName = "N/A";
		if (strAppVersion == null) strAppVersion = "N/A";
		String strSDKVer = CommPackage.SDK_VERSION;
		// A missing score becomes 0 rather than N/A, and that 0 is also what the checksum sees.
		if (strNPS == null) strNPS = "0";
		String strTime = String.valueOf((new java.util.Date()).getTime());
		
		String strCheck = CommPackage.getChecksum(context, strAppKey, strDevID, strUserPhone, strAppName, strAppVersion, strNPS, strTime);
		
		JSONObject jo = new JSONObject();
		jo.put(CommPackage.CHECK, strCheck);
		
		JSONObject jo_dev = new JSONObject();
		jo_dev.put(CommPackage.DEVICE_OSTYPE, strDevOS);
		jo_dev.put(CommPackage.DEVICE_OSVER, strDevOSVer);
		jo_dev.put(CommPackage.DEVICE_DEVID, strDevID);
		jo_dev.put(CommPackage.DEVICE_SIMID, strSimID);
		jo_dev.put(CommPackage.DEVICE_DEVNAME, strDevName);
		jo.put(CommPackage.DEVICE, jo_dev);
		
		JSONObject jo_user = new JSONObject();
		jo_user.put(CommPackage.USER_PHONE, strUserPhone);
		jo_user.put(CommPackage.USER_NAME, strUserName);
		jo.put(CommPackage.USER, jo_user);
		
		JSONObject jo_app = new JSONObject();
		jo_app.put(CommPackage.APP_KEY, strAppKey);
		jo_app.put(CommPackage.APP_NAME, strAppName);
		jo_app.put(CommPackage.APP_VER, strAppVersion);
		jo_app.put(CommPackage.APP_SDKVER, strSDKVer);
		jo.put(CommPackage.APP, jo_app);
		
		JSONObject jo_fb = new JSONObject();
		// The score sits under the same fbinfo key used for feedback, alongside the timestamp.
		jo_fb.put(CommPackage.NPS_NPS, strNPS);
		jo_fb.put(CommPackage.FEEDBACK_TIME, strTime);
		jo.put(CommPackage.FEEDBACK, jo_fb);
		
		// Plain JSON without the msg= prefix, matching the JSON content type set in sendPack_NPS.
		return (jo.toString());
	}
	
	public static String getPack_SFN(Context context,
			String strAppKey,
			String strAppName, String strAppVersion,
			String strUserPhone, String strUserName,
			String strSFN
			) throws Exception
	{
		String strDevOS = CommPackage.PLATFORM_NAME;
		String strDevOSVer = String.valueOf(android.os.Build.VERSION.SDK_INT) + "," + android.os.Build.VERSION.RELEASE;
		String strDevName = android.os.Build.MODEL;
		String strDevID = getIMEI(context);
		String strSimID = getIMSI(context);
		if (strDevID == null) strDevID = "N/A";
		if (strSimID == null) strSimID = "N/A";
		if (strUserPhone == null) strUserPhone = "N/A";
		if (strUserName == null) strUserName = "N/A";
		if (strAppName == null) strAppName = "N/A";
		if (strAppVersion == null) strAppVersion = "N/A";
		String strSDKVer = CommPackage.SDK_VERSION;
		// As with NPS, a missing value becomes 0 for both the body and the checksum.
		if (strSFN == null) strSFN = "0";
		String strTime = String.valueOf((new java.util.Date()).getTime());
		
		String strCheck = CommPackage.getChecksum(context, strAppKey, strDevID, strUserPhone, strAppName, strAppVersion, strSFN, strTime);
		
		JSONObject jo = new JSONObject();
		jo.put(CommPackage.CHECK, strCheck);
		
		JSONObject jo_dev = new JSONObject();
		jo_dev.put(CommPackage.DEVICE_OSTYPE, strDevOS);
		jo_dev.put(CommPackage.DEVICE_OSVER, strDevOSVer);
		jo_dev.put(CommPackage.DEVICE_DEVID, strDevID);
		jo_dev.put(CommPackage.DEVICE_SIMID, strSimID);
		jo_dev.put(CommPackage.DEVICE_DEVNAME, strDevName);
		jo.put(CommPackage.DEVICE, jo_dev);
		
		JSONObject jo_user = new JSONObject();
		jo_user.put(CommPackage.USER_PHONE, strUserPhone);
		jo_user.put(CommPackage.USER_NAME, strUserName);
		jo.put(CommPackage.USER, jo_user);
		
		JSONObject jo_app = new JSONObject();
		jo_app.put(CommPackage.APP_KEY, strAppKey);
		jo_app.put(CommPackage.APP_NAME, strAppName);
		jo_app.put(CommPackage.APP_VER, strAppVersion);
		jo_app.put(CommPackage.APP_SDKVER, strSDKVer);
		jo.put(CommPackage.APP, jo_app);
		
		JSONObject jo_fb = new JSONObject();
		// The value is stored under the sfn key inside fbinfo; the rest of the body matches the
		// NPS layout.
		jo_fb.put(CommPackage.SFN_SFN, strSFN);
		jo_fb.put(CommPackage.FEEDBACK_TIME, strTime);
		jo.put(CommPackage.FEEDBACK, jo_fb);
		
		return (jo.toString());
	}
	
	
	
	/**
	 * Reads the integer flag from a feedback reply. Any exception, including a null or malformed
	 * reply or a missing flag, leaves 0, which sendPack_Feedback treats as a rejection because
	 * only 1 counts as success.
	 */
	public static int getSTA(String sj)
	{
		int result = 0;
		JSONObject jobj;
		try {
			jobj = new JSONObject(sj);
			result = jobj.getInt("flag");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (result);
	}
	public static String getMSG(String sj)
	{
		// Returned unchanged when the reply can't be parsed or lacks a msg string, so the handler
		// always gets some text.
		String result = "返回消息解析失败";
		JSONObject jobj;
		try {
			jobj = new JSONObject(sj);
			result = jobj.getString("msg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (result);
	}
	
	
	/**
	 * Reads the integer result from an NPS or SFN reply. It defaults to 1 on any parse failure,
	 * which counts as a rejection since only 0 is success there.
	 */
	public static int getSTA2(String sj)
	{
		int result = 1;
		JSONObject jobj;
		try {
			jobj = new JSONObject(sj);
			result = jobj.getInt("result");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (result);
	}
	public static String getMSG2(String sj)
	{
		// Fallback text, as in getMSG, used when the message field is missing or the reply can't
		// be parsed.
		String result = "返回消息解析失败";
		JSONObject jobj;
		try {
			jobj = new JSONObject(sj);
			result = jobj.getString("message");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (result);
	}
	
	
	// Handler message codes: 0 = accepted, 1 = network error, 2 = rejected by server
	public static void sendPack_NPS(Context context,
							String strAppKey,
							String strAppName, String strAppVersion,
							String strUserPhone, String strUserName,
							String strNPS,
								final Handler hComplete)
	{
		HttpAsyncTask task = new HttpAsyncTask();
		task.setLoadComplete(new HttpAsyncTask.ICompleteListener(){
			@Override
			public void LoadComplete(OutputParam result)
			{
				Message msg = new Message();
				// str_error is set only when getHTTPData failed, so a null here means a 200 reply
				// whose text is in result_string.
				if (result.str_error == null)
				{
					if (getSTA2(result.result_string) == 0)
						msg.what = 0;
					else
						msg.what = 2;
					msg.arg1 = 0;
					msg.arg2 = 0;
					// After a reply, obj holds the server's message text; after a failure, it
					// holds the local error string. arg1 and arg2 are always 0.
					msg.obj = CommFeedBack.getMSG2(result.result_string);
				}
				else
				{
					msg.what = 1;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = result.str_error;
				}
				// Runs inside onPostExecute on the main thread, so hComplete receives one message
				// per finished task.
				hComplete.sendMessage(msg);
			}});
		
		try
		{
			// The body bytes come from String.getBytes with the platform default charset, and no
			// cookies are sent.
			InputParam iparam = new InputParam("POST",
					CommPackage.SERVER_NPS_PAGE,
					"String",
					CommFeedBack.getPack_NPS(context,
							strAppKey, strAppName, strAppVersion,
							strUserPhone, strUserName,
							strNPS
							).getBytes(),
					null,
					"application/json;charset=utf-8");
			// AsyncTask requires execute to be called on the main thread, so sendPack_NPS must be
			// called there too.
			task.execute(iparam);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public static void sendPack_Feedback(Context context,
							String strAppKey,
							String strAppName, String strAppVersion,
							String strUserPhone, String strUserName,
							String strFBType1,
							String strFBType2,
							String strFBType3,
							String strFBContent,
								final Handler hComplete)
	{
		HttpAsyncTask task = new HttpAsyncTask();
		task.setLoadComplete(new HttpAsyncTask.ICompleteListener(){
			@Override
			public void LoadComplete(OutputParam result)
			{
				Message msg = new Message();
				if (result.str_error == null)
				{
					// Feedback replies use the flag field, where 1 means accepted; see getSTA for
					// the default.
					if (getSTA(result.result_string) == 1)
						msg.what = 0;
					else
						msg.what = 2;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = CommFeedBack.getMSG(result.result_string);
				}
				else
				{
					msg.what = 1;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = result.str_error;
				}
				hComplete.sendMessage(msg);
			}});
		
		try
		{
			// Uses the five-argument InputParam, so the body goes with the form content type that
			// matches the msg= prefix.
			InputParam iparam = new InputParam("POST",
					CommPackage.SERVER_REQPAGE,
					"String",
					CommFeedBack.getPack_Feedback(context,
							strAppKey, strAppName, strAppVersion,
							strUserPhone, strUserName,
							strFBType1, strFBType2, strFBType3,
							strFBContent
							).getBytes(),
					null);
			task.execute(iparam);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public static void sendPack_SFN(Context context,
							String strAppKey,
							String strAppName, String strAppVersion,
							String strUserPhone, String strUserName,
							String strSFN,
								final Handler hComplete)
	{
		HttpAsyncTask task = new HttpAsyncTask();
		task.setLoadComplete(new HttpAsyncTask.ICompleteListener(){
			@Override
			public void LoadComplete(OutputParam result)
			{
				Message msg = new Message();
				if (result.str_error == null)
				{
					// SFN replies follow the NPS reply format, where result 0 means accepted.
					if (getSTA2(result.result_string) == 0)
						msg.what = 0;
					else
						msg.what = 2;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = CommFeedBack.getMSG2(result.result_string);
				}
				else
				{
					msg.what = 1;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = result.str_error;
				}
				hComplete.sendMessage(msg);
			}});
		
		try
		{
			// Posts to the SFN endpoint with the same JSON content type as NPS.
			InputParam iparam = new InputParam("POST",
					CommPackage.SERVER_SFN_PAGE,
					"String",
					CommFeedBack.getPack_SFN(context,
							strAppKey, strAppName, strAppVersion,
							strUserPhone, strUserName,
							strSFN
							).getBytes(),
					null,
					"application/json;charset=utf-8");
			task.execute(iparam);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
