/*
 * Holds the settings for one HTTP request, normalizing method to POST or GET and resulttype to
 * Array or String so getHTTPData only meets those values.
 */
package cmcc.js.rdc.common.communication;

public class InputParam
{
	public String method;
	public String url;
	public String contenttype;
	public String resulttype;
	public byte[] postdata;
	public String cookies;
	
	public InputParam(String method, String url,
					String resulttype, byte[] postdata, String cookies)
	{
		// method and resulttype must be non-null because equals is called on them; any value other
		// than POST, such as post, becomes GET.
		this.method = method.equals("POST") ? "POST" : "GET";
		this.url = url;
		this.resulttype = resulttype.equals("Array") ? "Array" : "String";
		this.postdata = postdata;
		this.cookies = cookies;
		this.contenttype = "application/x-www-form-urlencoded";
	}
	public InputParam(String method, String url,
			String resulttype, byte[] postdata, String cookies, String contenttype)
	{
		this.method = method.equals("POST") ? "POST" : "GET";
		this.url = url;
		this.resulttype = resulttype.equals("Array") ? "Array" : "String";
		this.postdata = postdata;
		this.cookies = cookies;
		this.contenttype = contenttype;
	}
}
