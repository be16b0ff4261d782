package com.dalvibex.sdk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON body (second parameter) to the ad server's endpoint (first parameter) and gives
 * the server's answer as its result, or null when the request failed.
 */
class AdRequestTask extends AsyncTask<String, Void, String>
{
	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			// params[0] is the endpoint and params[1] the body. With fewer parameters the call
			// throws, and the task returns null.
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(params[1].getBytes("UTF-8"));
			out.close();

			// An HTTP error status throws here, so only a successful answer is returned.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception ex) {
			ErrorReporter.report(ex);
			return null;
		} finally {
			// Disconnect runs whether the request succeeded or failed.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
