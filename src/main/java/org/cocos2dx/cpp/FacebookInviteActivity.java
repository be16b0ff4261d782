/*
 * Lists the friends passed in the intent in a grid, narrows it by a name search, toggles friends
 * on tap and, on invite, hands the chosen ids to the game through AppActivity and closes. A tap
 * position indexes searchResults while the static searching flag is set and values otherwise. The
 * static selection outlives a recreated activity and is reset in onDestroy only once the screen is
 * finishing.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.izmo.onlinekafatopu.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The friend invite screen: a grid (CustomAdapter) over the friends list that the signed-in game
 * passes, a search field that narrows it by name, taps that select friends, and an invite button
 * that hands the selected friends' ids back to the game.
 */
public class FacebookInviteActivity extends Activity {

	public static final String EXTRA_FRIENDS = "friends";

	static boolean searching = false;
	static ArrayList<JSONObject> selectedFriends = new ArrayList<JSONObject>();

	private ArrayList<JSONObject> values = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> searchResults = new ArrayList<JSONObject>();
	private CustomAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_invite);

		try {
			// Malformed JSON is only printed; friends parsed before the failing element stay, so a
			// bad third element leaves a grid of two.
			JSONArray friends = new JSONArray(getIntent().getStringExtra(EXTRA_FRIENDS));
			for(int i = 0; i < friends.length(); i++) {
				values.add(friends.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		adapter = new CustomAdapter(this, values, searchResults);
		GridView grid = findViewById(R.id.gridViewFriends);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// remove fails only for a friend not yet chosen, who is then added, so each tap
				// flips that friend's choice.
				JSONObject friend = (searching ? searchResults : values).get(position);
				if(!selectedFriends.remove(friend)) {
					selectedFriends.add(friend);
				}
				adapter.notifyDataSetChanged();
			}
		});

		((EditText)findViewById(R.id.editTextSearch)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString().toLowerCase();
				// An empty query still copies every friend into searchResults, since each name
				// contains "", but it clears the flag so taps index values.
				searching = text.length() > 0;
				searchResults.clear();
				for(JSONObject friend : values) {
					if(friend.optString("name").toLowerCase().contains(text)) {
						searchResults.add(friend);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ids follow tapping order; a friend without an id sends "", and with nothing
				// selected the game gets an empty array.
				String[] ids = new String[selectedFriends.size()];
				for(int i = 0; i < ids.length; i++) {
					ids[i] = selectedFriends.get(i).optString("id");
				}
				AppActivity.facebookInviteFriends(ids);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroy from a configuration change is not finishing, so the selection survives into
		// the new instance.
		if(isFinishing()) {
			CustomAdapter.clearStaticData();
			selectedFriends.clear();
			searching = false;
		}
	}
}
