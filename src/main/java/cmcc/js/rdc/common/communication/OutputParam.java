/*
 * A plain result holder with public fields and no behaviour; the empty constructor leaves every
 * field null.
 */
package cmcc.js.rdc.common.communication;

/**
 * HttpAsyncTask 的结果：str_error 为 null 表示成功，此时按 InputParam.resulttype
 * 取 result_string（"String"）或 result_bytes（"Array"）；cookies 为服务端的 Set-Cookie
 */
public class OutputParam
{
	public String str_error;
	public String result_string;
	public byte[] result_bytes;
	public String cookies;
	
	public OutputParam()
	{
	}
}
