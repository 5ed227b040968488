/*
 * Checks search from the system's side. Suggestions are queried at the authority and with the
 * selection declared in res/xml/searchable, and a picked suggestion's intent is forwarded by
 * SearchableActivity to MainActivity with the row's fields turned into extras.
 */
package com.syvelor.vue.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.analytics.Tracker;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void suggestionQueryAnswersWithTheProvidersCursor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the query as the system builds it from the searchable configuration: the text goes in
        // the selection's argument when there is a selection
        XmlResourceParser searchable = app.getResources().getXml(R.xml.searchable);
        // Skips ahead to the first start tag, the searchable element, whose attributes are read
        // below.
        while (searchable.next() != XmlResourceParser.START_TAG) {
        }
        // The authority attribute is a string resource reference, so it is resolved through
        // getString. The default 0 is no valid resource id.
        String authority = app.getString(searchable.getAttributeResourceValue(ANDROID, "searchSuggestAuthority", 0));
        String selection = searchable.getAttributeValue(ANDROID, "searchSuggestSelection");
        Uri uri = new Uri.Builder().scheme("content").authority(authority)
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendQueryParameter("limit", "50").build();

        // The query text is passed as the selection argument only when a selection is declared.
        // Its spaces are there on purpose.
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, selection == null ? null : new String[] {" news "}, null)) {
            // The intent-data column must exist and must not be the first column.
            assertTrue(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA) > 0);
            // the search service is switched off, so no suggestions
            assertEquals(0, cursor.getCount());
        }
        // The last analytics hit records the query trimmed: " news " becomes "news".
        assertEquals("news", Tracker.hits.get(Tracker.hits.size() - 1).get("el"));
    }

    @Test
    public void pickedResultOpensMainActivityWithItsDeepLink() throws Exception {
        // a suggestion row's intent as the system sends it: action and data from the row
        String row = new JSONObject().put("sentv_type", "Movies").put("program_id", "123").put("channel_name", "24/7 Movies")
                .put("card_type", "Search").put("prog_title", "Title").put("playable", false).toString();
        // The row's JSON is the intent's data, and PDP is the row's action.
        Intent pick = new Intent("PDP", Uri.parse(row)).setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class);

        Intent started = shadowOf(Robolectric.buildActivity(SearchableActivity.class, pick).create().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("PDP", started.getAction());
        assertEquals("123", started.getStringExtra("program_id"));
        assertEquals("24/7 Movies", started.getStringExtra("channel_name"));
        // playable false adds a suffix to the type: "Movies" becomes "Movies_not_playable".
        assertEquals("Movies_not_playable", started.getStringExtra("sentv_type"));
        // A card_type of "Search" is forwarded as "Google Search".
        assertEquals("Google Search", started.getStringExtra("card_type"));
    }
}
