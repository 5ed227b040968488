/*
 * Drives IntentParser.parseAmazonCatalogIntentData with catalog intents whose data URI holds a
 * program's JSON, and checks the intent it returns. The first two tests write a channel list under
 * "chmap" in the "DestoPrime" preferences before the parse. The returned action and extras show
 * which airing was chosen: ACTION_VIEW with a channel when an airing's window covers now, and
 * "PDP" with the first airing's id when none does.
 */
package com.syvelor.vue.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentParserTest {

    /**
     * Puts the JSON, unescaped, through Uri.parse as the intent's data under the catalog action,
     * the shape the parser reads.
     */
    private static Intent catalogIntent(String json) {
        return new Intent("com.amazon.catalog").setData(Uri.parse(json));
    }

    @Test
    public void catalogItemInWindowOnAMappedChannelPlaysThatAiring() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the stored channel list is in place when the parse runs.
        context.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).edit().putString("chmap", "[7, 12]").commit();
        // Both airings are open now; channel 3 is not in the stored list [7, 12] and channel 12
        // is, so the expected channel_id of "12" shows the listed channel is picked over the
        // earlier airing.
        String json = "{\"programId\":\"p1\",\"title\":\"Show\",\"airingList\":["
                + "{\"channelId\":\"3\",\"availableStartDate\":\"2000-01-01T00:00:00Z\",\"availableEndDate\":\"2999-01-01T00:00:00Z\"},"
                + "{\"channelId\":\"12\",\"availableStartDate\":\"2000-01-01T00:00:00Z\",\"availableEndDate\":\"2999-01-01T00:00:00Z\"}]}";

        Intent out = IntentParser.parseAmazonCatalogIntentData(catalogIntent(json), context);

        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("p1", out.getStringExtra("program_id"));
        assertEquals("Show", out.getStringExtra("prog_title"));
        assertEquals("12", out.getStringExtra("channel_id"));
        assertEquals("VOD", out.getStringExtra("sentv_type"));
    }

    @Test
    public void catalogItemInWindowOnAChannelWithoutANumberIsNotMapped() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).edit().putString("chmap", "[7, 12]").commit();
        // The only airing's channel id "news" has no number and is not in the list, yet the result
        // is still a VIEW on "news".
        String json = "{\"programId\":\"p3\",\"airingList\":["
                + "{\"channelId\":\"news\",\"availableStartDate\":\"2000-01-01T00:00:00Z\",\"availableEndDate\":\"2999-01-01T00:00:00Z\"}]}";

        Intent out = IntentParser.parseAmazonCatalogIntentData(catalogIntent(json), context);

        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("news", out.getStringExtra("channel_id"));
    }

    @Test
    public void noItemInWindowFallsBackToTheFirstItemAsPdp() {
        // The single airing's window closed long ago and uses airingStartDate and expirationDate
        // rather than the available-date fields; no preference is written here.
        String json = "{\"version\":\"1.0\",\"programId\":\"p2\",\"airingList\":["
                + "{\"airingId\":\"a9\",\"airingStartDate\":\"2000-01-01T00:00:00Z\",\"expirationDate\":\"2001-01-01T00:00:00Z\"}]}";

        Intent out = IntentParser.parseAmazonCatalogIntentData(catalogIntent(json), RuntimeEnvironment.getApplication());

        assertEquals("PDP", out.getAction());
        assertEquals("a9", out.getStringExtra("airing_id"));
        // A PDP result carries no channel.
        assertNull(out.getStringExtra("channel_id"));
        assertEquals("Amazon Catalog", out.getStringExtra("card_type"));
    }
}
