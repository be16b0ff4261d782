/*
 * Fills a grid of friend rows from JSON objects, each showing a name, a tick when the friend is in
 * FacebookInviteActivity.selectedFriends, and a profile picture. Pictures are fetched on
 * background tasks and kept in a static URL-keyed cache shared by every adapter instance. Each
 * profile ImageView's tag holds the URL it should show, so a recycled view can cancel an old
 * download and ignore a late one. clearStaticData drops the cache, and the next getView rebuilds
 * it.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.izmo.onlinekafatopu.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<JSONObject> values;
	private ArrayList<JSONObject> searchResults;
	
	public CustomAdapter(Context context, ArrayList<JSONObject> values, ArrayList<JSONObject> searchResults){
		this.context = context;
		this.values = values;
		this.searchResults = searchResults;
	}

	@Override
	public int getCount() {
		// Both the count and every row read from searchResults while searching, otherwise from values,
		// so the two must agree.
		return (FacebookInviteActivity.searching ? searchResults : values).size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * cache maps URL to bitmap, cacheURL keeps the same URLs in insertion order for eviction, and
	 * tasks holds the downloads still running, one per URL.
	 */
	static HashMap<String, Bitmap> cache;
	static HashMap<String, DownloadImagesTask> tasks;
	static ArrayList<String> cacheURL;

	/**
	 * Only cache is tested, because the three collections are created together in getView and
	 * cleared together here.
	 */
	static void clearStaticData() {
		if(cache != null) {
			cache.clear();
			cache = null;
			cacheURL.clear();
			cacheURL = null;
			tasks.clear();
			tasks = null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView = convertView;

		if(cache == null) {
			tasks = new HashMap<String, DownloadImagesTask>();
			cache = new HashMap<String, Bitmap>();
			cacheURL = new ArrayList<String>();
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(gridView == null) {
			gridView = inflater.inflate(R.layout.custom_grid_view_item, null);
		}

		try {
			if(FacebookInviteActivity.selectedFriends.contains((FacebookInviteActivity.searching ? searchResults : values).get(position))) {
				gridView.findViewById(R.id.imageViewTick).setVisibility(View.VISIBLE);
			}
			else {
				gridView.findViewById(R.id.imageViewTick).setVisibility(View.GONE);
			}

			// A row without picture.data.url throws JSONException, so its name is not set and a
			// reused view keeps its previous image and name.
			String url = (FacebookInviteActivity.searching ? searchResults : values)
					.get(position).getJSONObject("picture")
					.getJSONObject("data").getString("url");

			((ImageView)gridView.findViewById(R.id.imageViewProfile))
					.setImageBitmap(null);

			// If a reused view was waiting on another URL, that download is cancelled and
			// forgotten. For example, a view tagged A reused for B cancels A, so A is fetched
			// again when its row returns.
			if(((ImageView)gridView.findViewById(R.id.imageViewProfile)).getTag() != null &&
					( !((ImageView)gridView.findViewById(R.id.imageViewProfile))
							.getTag().equals(url) && tasks.containsKey(
									((ImageView)gridView.findViewById(R.id.imageViewProfile)).getTag())) ) {
				tasks.get(((ImageView)gridView.findViewById(R.id.imageViewProfile)).getTag()).cancel(true);
				tasks.remove(((ImageView)gridView.findViewById(R.id.imageViewProfile)).getTag());
			}

			((ImageView)gridView.findViewById(R.id.imageViewProfile)).setTag(url);
			// When another view already started this URL's download, no second task starts. That
			// task updates only its own view, so this one stays empty until redrawn from the
			// cache.
			if(cache.containsKey(url)) {
				((ImageView)gridView.findViewById(R.id.imageViewProfile))
						.setImageBitmap(cache.get(url));
			}
			else if(!tasks.containsKey(url)) {
				DownloadImagesTask task = new DownloadImagesTask();
				// Parameters go in as ImageView then URL, the order doInBackground reads them.
				task.execute((ImageView)gridView.findViewById(R.id.imageViewProfile), url);
				tasks.put(url, task);
			}

			((TextView)gridView.findViewById(R.id.textViewName))
					.setText((FacebookInviteActivity.searching ? searchResults : values)
							.get(position).getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return gridView;
	}

	/**
	 * The fields are set on the worker thread and then read in onPostExecute on the main thread.
	 */
	class DownloadImagesTask extends AsyncTask<Object, Void, Bitmap> {


		String url = null;
		ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[1];
			imageView = (ImageView)params[0];
			return download_Image(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
				// A null cache means clearStaticData ran meanwhile, so the result is dropped.
				if(cache != null) {
					// the download is over: a URL dropped from the cache below is fetched again
					tasks.remove(url);
					// keep at most 50 bitmaps, evicting the oldest first; a failed download is not
					// kept, so the URL is fetched again the next time its row is shown
					if(result != null && !cache.containsKey(url)) {
						cache.put(url, result);
						cacheURL.add(url);
						if(cacheURL.size() > 50) {
							cache.remove(cacheURL.get(0));
							cacheURL.remove(0);
						}
					}
					// The tag check stops a view already reused for another URL from showing this
					// bitmap; a null result clears the image.
					if(imageView.getTag().equals(url)) {
						imageView.setImageBitmap(result);
					}
				}
		}

		private Bitmap download_Image(String url) {
			Bitmap bmp = null;

			try {
				// A malformed URL or failed connection throws and lands in the empty catch below.
				HttpURLConnection con = (HttpURLConnection) new URL(url)
						.openConnection();
				// Any failure returns null, which shows an empty image until the row is shown again.
				try (InputStream is = con.getInputStream()) {
					bmp = BitmapFactory.decodeStream(is);
				} finally {
					con.disconnect();
				}
			} catch (Exception e) {

			}
			return bmp;
		}
	}

}
