package com.dalvibex.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the ad files the server lists in files_to_cache, one folder per campaign under the app's
 * files folder, apart for each environment.
 * files_to_cache is a JSON array of {"id_campaign": n, "url": "..."}; a file is kept under the last
 * segment of its url and replaces a kept file of that name. cached_files is a JSON array of
 * "id_campaign/file" names.
 */
class CacheManager
{
	private final File dir;
	/**
	 * volatile because the download thread writes it and other threads read it.
	 */
	private volatile boolean ready = true;

	CacheManager(Activity activity, String env) {
		// One folder per environment keeps each environment's cached files apart.
		dir = new File(activity.getFilesDir(), "dalvibex_" + env);
	}

	boolean isAvailable() {
		return dir.isDirectory() || dir.mkdirs();
	}

	/** False while files are being downloaded */
	boolean isReady() {
		return ready;
	}

	String getCachedFiles() {
		JSONArray list = new JSONArray();
		File[] campaigns = dir.listFiles();
		if (campaigns != null) {
			for (File campaign : campaigns) {
				File[] files = campaign.listFiles();
				if (files != null) {
					for (File file : files) {
						list.put(campaign.getName() + "/" + file.getName());
					}
				}
			}
		}
		// Returns null, not an empty array, when nothing is cached.
		return list.length() > 0 ? list.toString() : null;
	}

	void cacheFiles(String filesToCache, boolean enableCaching) {
		if (!enableCaching || !isAvailable()) {
			return;
		}
		final JSONArray list;
		try {
			list = new JSONArray(filesToCache);
		} catch (JSONException ex) {
			ErrorReporter.report(ex);
			return;
		}
		// Set before the task starts, so isReady is already false when cacheFiles returns.
		ready = false;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					if (item != null) {
						String url = item.optString("url", "");
						// A missing id_campaign puts the file under folder 0.
						File folder = new File(dir, Integer.toString(item.optInt("id_campaign")));
						download(url, folder, Uri.parse(url).getLastPathSegment());
					}
				}
				// Becomes true only after every item was tried, whether or not it downloaded.
				ready = true;
				return null;
			}
		}.execute();
	}

	File getFile(int campaignId, String name) {
		File file = new File(new File(dir, Integer.toString(campaignId)), name);
		return file.isFile() ? file : null;
	}

	private void download(String url, File folder, String name) {
		// The download goes to a .part file and is renamed only when complete. getFile therefore
		// never returns a half-written file.
		File part = new File(folder, name + ".part");
		try {
			folder.mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
			part.renameTo(new File(folder, name));
		} catch (Exception ex) {
			// A failed download leaves no partial file behind. The loop goes on with the next
			// item.
			part.delete();
			ErrorReporter.report(ex);
		}
	}
}
