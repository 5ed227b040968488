/*
 * Activity opened from a recommendation card. It decodes the card's data URI into a JSON object
 * and forwards selected fields as string extras to MainActivity, then finishes at once without
 * showing anything.
 */
package com.syvelor.vue.recommendation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationReceiverActivity extends Activity {

    private static final String TAG = "VuePrime_" + RecommendationReceiverActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		Logger2.info(TAG, "Data:" + getIntent().getData());

		// The intent data is the card URI; decodeProgramObject turns it into the JSON text parsed
		// below.
		String uri = TvProviderUtils.decodeProgramObject(getIntent().getData());
        try {
            // If the text is not valid JSON, nothing is started; the exception is printed and the
            // activity still finishes.
            JSONObject object = new JSONObject(uri);
            Intent browseIntent=new Intent(this, MainActivity.class);
            if(object.has("program_id")) {
                // Each key is copied only when present; org.json's getString also turns non-string
                // values, such as numbers, into strings.
                browseIntent.putExtra("program_id", object.getString("program_id"));
            }

            if(object.has("airing_id")) {
                browseIntent.putExtra("airing_id", object.getString("airing_id"));
            }

            if(object.has("channel_id")) {
                browseIntent.putExtra("channel_id", object.getString("channel_id"));
            }

            if(object.has("channel_name")) {
                browseIntent.putExtra("channel_name", object.getString("channel_name"));
            }

            if(object.has("sentv_type")) {
                browseIntent.putExtra("sentv_type", object.getString("sentv_type"));
            }

            if(object.has("card_type")) {
                browseIntent.putExtra("card_type", object.getString("card_type"));
            }

            if(object.has("prog_title")) {
                browseIntent.putExtra("prog_title", object.getString("prog_title"));
                // The title is sent twice: as "prog_title" and again under "hidden".
                browseIntent.putExtra("hidden", object.getString("prog_title"));
            }

            if(object.has("profile_id")) {
                browseIntent.putExtra("profile_id", object.getString("profile_id"));
            }

            if(object.has("action")) {
                // The card may carry its own intent action; otherwise VIEW is used.
                browseIntent.setAction(object.getString("action"));
            } else {
                browseIntent.setAction("android.intent.action.VIEW");
            }
            startActivity(browseIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // finish is reached in both the success and the JSON-error case, so this activity never
        // stays on the back stack.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



}
