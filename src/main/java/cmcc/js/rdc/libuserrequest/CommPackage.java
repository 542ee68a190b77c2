/*
 * Fixed JSON key names, platform and SDK strings, and server endpoints shared by the request
 * builders, plus getChecksum, which passes its fields to the native CommCheck.getCheck.
 */
package cmcc.js.rdc.libuserrequest;

public class CommPackage
{

	/**
	 * DEVICE, USER, APP and FEEDBACK name nested objects, and the keys after each one name the
	 * fields inside that object.
	 */
	public static final String	DEVICE		=	"deviceinfo"; 
	public static final String	DEVICE_OSTYPE	=	"ostype"; 
	public static final String	DEVICE_OSVER	=	"osver"; 
	public static final String	DEVICE_DEVID	=	"deviceid"; 
	public static final String	DEVICE_SIMID	=	"simid"; 
	public static final String DEVICE_DEVNAME = "devicename";

	public static final String	USER		= 	"userinfo"; 
	public static final String	USER_PHONE	=	"phone"; 
	public static final String	USER_NAME	=	"username"; 

	public static final String	APP			=	"appinfo"; 
	public static final String	APP_KEY		=	"appkey"; 
	public static final String	APP_NAME	=	"appname"; 
	public static final String	APP_VER		=	"appver"; 
	public static final String	APP_SDKVER	=	"sdkver"; 

	public static final String	FEEDBACK		=	"fbinfo"; 
	public static final String	FEEDBACK_TYPE1	=	"type1"; 
	public static final String	FEEDBACK_TYPE2	=	"type2";
	public static final String	FEEDBACK_TYPE3	=	"type3";
	public static final String	FEEDBACK_CONTENT=	"content"; 
	/**
	 * Used by all three package types, not only feedback.
	 */
	public static final String	FEEDBACK_TIME	=	"timestamp";

	/**
	 * NPS_NPS and SFN_SFN are written inside the FEEDBACK object rather than at the top level.
	 */
	public static final String	NPS_NPS		=	"nps"; 
	
	public static final String	SFN_SFN		=	"sfn";

	public static final String	CHECK		=	"check"; 

	public static final String PLATFORM_NAME = "Android";
	
	/**
	 * Sent as the sdkver field of every package.
	 */
	public static final String SDK_VERSION = "1";
	
	public static final String SERVER_ADDR = "http://fb.service.example/";
	public static final String SERVER_PAGE = "feedback/report";
	public static final String SERVER_REQPAGE = SERVER_ADDR + SERVER_PAGE;
	
	public static final String SERVER_ADDR2 = "http://nps.service.example/";
	
	public static final String SERVER_PAGE_NPS = "advice/nps";
	public static final String SERVER_NPS_PAGE = SERVER_ADDR2 + SERVER_PAGE_NPS;
	
	/**
	 * SFN reuses the NPS path with a query parameter added, so both share SERVER_ADDR2.
	 */
	public static final String SERVER_PAGE_SFN = "advice/nps?satisfaction=1";
	public static final String SERVER_SFN_PAGE = SERVER_ADDR2 + SERVER_PAGE_SFN;
	
	// The device id is accepted but not part of the native checksum
	public static String getChecksum(Object context,
							String strAppKey, String strDevID, String strPhone,
							String strAppName, String strAppVer, String strContent, String strTime)
	{
		// The app key is passed as getCheck's strAppID, and the phone moves after app name and
		// version to match the native parameter order.
		return (CommCheck.getCheck(context, strAppKey, strAppName, strAppVer,
								strPhone, strContent, strTime));
	}
}
