/*
 * Performs one HTTP GET or POST on a background thread and passes the outcome back through
 * listener callbacks. doInBackground hands its first InputParam to getHTTPData. That method opens
 * the connection, writes any POST body and reads a 200 reply in chunks, publishing progress as it
 * goes. It then fills an OutputParam with either the body, as text or bytes, or an error string.
 * onProgressUpdate and onPostExecute forward progress and the final result to whichever listeners
 * are set, and getHTTPData may also be called directly with a null task to skip progress
 * reporting.
 */
package cmcc.js.rdc.common.communication;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpAsyncTask
	extends AsyncTask<InputParam, Integer, OutputParam>
{
	public interface ICompleteListener
	{
		public void LoadComplete(OutputParam result);
	}
	/**
	 * Optional; set it before execute, because onPostExecute reads it once when the background
	 * work ends.
	 */
	private ICompleteListener LoadedListener;
	public void setLoadComplete(ICompleteListener complete)
	{
		LoadedListener = complete;
	}
	@Override
	protected void onPostExecute(OutputParam result)
	{
		if (LoadedListener != null)
		{
			LoadedListener.LoadComplete(result);
		}
	}
	
	public interface IProgressListener
	{
		public void UpdateProgress(Integer progress, Integer maxvalue);
	}
	private IProgressListener ProgressListener;
	public void setUpdateProgress(IProgressListener update)
	{
		ProgressListener = update;
	}
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		if (ProgressListener != null)
		{
			// Index 0 is the bytes read so far and index 1 the expected length, matching the
			// publishProgress call in getHTTPData.
			ProgressListener.UpdateProgress(progress[0], progress[1]);
		}
	}
	
	
	public static final boolean DEBUG = true;
	
	/**
	 * Milliseconds, so 30 seconds, used for both the connect and the read timeout.
	 */
	public static final int TIMEOUT = 1000 * 30;
	public static final int BUFFER_SIZE = 512;
	
	public OutputParam result;
	
	
	public static OutputParam getHTTPData(InputParam param, HttpAsyncTask task)
	{
		OutputParam result = new OutputParam();
		
		URL url;
		try
		{
			url = new URL(param.url);
		}
		catch (MalformedURLException e)
		{
			if (DEBUG) Log.e("CommonLib", "[HTTP] URL parse error");
			result.str_error = new String("URL error");
			return result;
		}
		try
		{
			if (DEBUG) Log.d("CommonLib", "[HTTP] Accessing: " + url.toString());
			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Only POST opens an output stream; any other method sends no body.
			conn.setDoOutput(param.method.equals("POST"));
			conn.setUseCaches(false);
			conn.setRequestMethod(param.method);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Accept-Encoding", "identity");
			
			if (param.method.equals("POST"))
			{
				if (DEBUG) Log.v("CommonLib", "[HTTP][POST] " + param.postdata.length + " bytes");
				
				// A POST needs a non-null postdata, since its length is read here; the Cookie
				// header is sent only on this branch.
				conn.setRequestProperty("Content-Length", String.valueOf(param.postdata.length));
				conn.setRequestProperty("Content-Type", param.contenttype);
				
				if (DEBUG) Log.v("CommonLib", "[HTTP][Content-Type] " + param.contenttype);
				
				if (param.cookies != null)
				{
					conn.setRequestProperty("Cookie", param.cookies);
				}
				
				DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
				outStream.write(param.postdata);
				outStream.flush();
				outStream.close();
			}
			
			conn.connect();
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream is = conn.getInputStream();
				
				// getContentLength returns -1 when the server gives no length, so the maximum
				// passed to listeners may be -1.
				Integer max_progress = conn.getContentLength();
				Integer curr_progress = 0;
				
				ByteArrayOutputStream baosTmp = new ByteArrayOutputStream();
				
				byte[] data = new byte[BUFFER_SIZE];
				int count;
				// With a 1300-byte body and full reads, progress goes 512, 1024, then 1300 against
				// a maximum of 1300.
				while ((count = is.read(data, 0, data.length)) != -1)
				{
					curr_progress += count;
					
					if (task != null)
						task.publishProgress(curr_progress, max_progress);
					
					baosTmp.write(data, 0, count);
				}
				
				if (DEBUG) Log.d("CommonLib", "[HTTP] Finished loading");
				if (DEBUG) Log.v("CommonLib", "[HTTP][GET] " + new String(baosTmp.toByteArray(), "UTF-8"));
				
				
				if (conn.getHeaderField("Set-Cookie") != null)
				{
					result.cookies = new String(conn.getHeaderField("Set-Cookie"));
				}
				
				if (param.resulttype.equals("Array"))
				{
					result.result_bytes = (byte[])baosTmp.toByteArray().clone();
				}
				else
				{
					result.result_string = new String(baosTmp.toByteArray(), "UTF-8");
				}
				
			}
			else
			{
				// Any non-200 code is thrown here so the catch below turns it into the same
				// Network error result as an I/O failure.
				throw new RuntimeException("Get URL failed, response code:" + conn.getResponseCode() + "!");
			}
		}
		catch (Exception e)
		{
			if (DEBUG) Log.e("CommonLib", "[HTTP] Network error ("+ e.getMessage() + ")");
			result.str_error = new String("Network error");
			
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected OutputParam doInBackground(InputParam... params)
	{
		// Only the first parameter is used, so execute must be given at least one.
		return getHTTPData(params[0], this);
	}
	
}
