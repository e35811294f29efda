/*
 * Shortens one link in the background and hands the service's reply back to a listener.
 * doInBackground builds the request from params[0] and reads the whole response body on a worker
 * thread. It returns null on any encoding, URL or I/O failure. onPostExecute runs on the main
 * thread and routes a non-null body to shortenerCallback and null to shortenerFailedCallback. The
 * listener has to be set before execute, or the result is dropped.
 */
package fi.bridera.urly;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class UrlShortener extends AsyncTask<String, Void, String> {
	/**
	 * Stays null unless setCallbackListener is called, in which case onPostExecute delivers
	 * nothing.
	 */
	private ShortenerCallbackListener mListener = null;

	public void setCallbackListener(ShortenerCallbackListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		String urlString;
		try {
			// The whole input is percent-encoded so its own query characters stay inside the url
			// parameter. The service's base address is the urly.server setting, urly.fi by default.
			urlString = System.getProperty("urly.server", "https://urly.fi") + "/api/shorten/?url="
					+ URLEncoder.encode(params[0], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			StringBuffer total = new StringBuffer();
			String line;
			// readLine strips line terminators, so a body of "abc\n" returns "abc", and several
			// lines are joined with nothing between them.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			return total.toString();
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, releasing the connection whichever way the try
			// block exits.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mListener != null) {
			if (result != null) {
				mListener.shortenerCallback(result);
			} else {
				mListener.shortenerFailedCallback();
			}
		}
	}
}
