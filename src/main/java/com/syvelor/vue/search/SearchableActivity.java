/*
 * Activity that handles one incoming search intent and then finishes at once from onCreate. Search
 * and view intents are only logged. For the "PDP" action, it parses JSON from the intent data and
 * forwards the fields as extras to MainActivity. The forwarded action becomes ACTION_VIEW only for
 * a playable movie.
 */
package com.syvelor.vue.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends Activity {

	private static final String LOG_TAG = "VuePrime_" + SearchableActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger2.i(LOG_TAG, "onCreate ");
		super.onCreate(savedInstanceState);
		handleVoiceSearch(getIntent());
		// The activity finishes as soon as the intent is handled, so it never stays on screen.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger2.i(LOG_TAG, "onNewIntent ");
		super.onNewIntent(intent);
		// Handles a re-delivered intent; unlike onCreate, it does not finish here.
		handleVoiceSearch(intent);
	}

	private void handleVoiceSearch(Intent intent) {
		// Returning early on a null action means the equalsIgnoreCase check below is never called
		// on null.
		if (intent == null || intent.getAction() == null) {
			return;
		}

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Logger2.i(LOG_TAG, "Search Query is " + query);
			showResults(query);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String data = intent.getDataString();
			Logger2.i(LOG_TAG, "View Search Data is " + data);
		} else if (intent.getAction()
		                 .equalsIgnoreCase("PDP")) {
			// Every field starts as null (playable as false), and any field not parsed is
			// forwarded in that state.
			String data = null;
			String airingID = null, progID = null, chID = null, chName = null, cardType = null, progTitle = null;
			String sentv_type = null;
			boolean playable = false;
			data = intent.getDataString();
			Logger2.i(LOG_TAG, "PDP Search Data is " + data);
			Logger2.i(LOG_TAG, "Search Data is " + data);

			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			try {
				JSONObject jsonData = new JSONObject(data);
				sentv_type = SafeJson.safeGetString(jsonData, "sentv_type");
				progID = SafeJson.safeGetString(jsonData, "program_id");
				airingID = SafeJson.safeGetString(jsonData, "airing_id");
				chID = SafeJson.safeGetString(jsonData, "channel_id");
				chName = SafeJson.safeGetString(jsonData, "channel_name");
				// Defaults apply when a key is absent: "Google Search", "Unknown" and false. A
				// card type of "search" in any case, such as the "Search" set by SearchRunner, is
				// also rewritten to "Google Search".
				cardType = jsonData.has("card_type") ? SafeJson.safeGetString(jsonData, "card_type") : "Google Search";
				progTitle = jsonData.has("prog_title") ? SafeJson.safeGetString(jsonData, "prog_title") : "Unknown";
				playable = jsonData.has("playable") ? SafeJson.safeGetBoolean(jsonData, "playable") : false;
				if (cardType.equalsIgnoreCase("search")) {
					cardType = "Google Search";
				}
			} catch (JSONException e) {
				Logger2.w(LOG_TAG, "Incorrect Intent e=" + e.toString());
				e.printStackTrace();
			}

			Logger2.e(LOG_TAG, "Playable :" + playable);
			// Examples: "movies" with playable true becomes ACTION_VIEW. "Movies" that is not
			// playable keeps action "PDP", with sentv_type "Movies_not_playable". Any other type
			// keeps "PDP" unchanged.
			if (sentv_type != null && (sentv_type.equalsIgnoreCase("Movies") && playable)) {
				mainActivityIntent.setAction(Intent.ACTION_VIEW);
			} else {
				if (sentv_type != null && (sentv_type.equalsIgnoreCase("Movies"))) {
					sentv_type = sentv_type + "_not_playable";
				}
				mainActivityIntent.setAction(intent.getAction());
			}

			// Playable itself is never sent as an extra; it shows only through the chosen action
			// and the type suffix.
			mainActivityIntent.putExtra("airing_id", airingID);
			mainActivityIntent.putExtra("program_id", progID);
			mainActivityIntent.putExtra("channel_id", chID);
			mainActivityIntent.putExtra("channel_name", chName);
			mainActivityIntent.putExtra("sentv_type", sentv_type);
			mainActivityIntent.putExtra("card_type", cardType);
			mainActivityIntent.putExtra("prog_title", progTitle);

			Logger2.i(LOG_TAG, "airingID=" + airingID + " progID=" + progID + " chID=" + chID
			              + " chName=" + chName + " action=" + intent.getAction() + " CardType="
			              + cardType + " ProgTitle=" + progTitle);

			startActivity(mainActivityIntent);
		}
	}

	/**
	 * Only logs the query; no results are shown.
	 */
	private void showResults(String query) {
		Logger2.i(LOG_TAG, "showResults (" + query + ") start");
	}
}
