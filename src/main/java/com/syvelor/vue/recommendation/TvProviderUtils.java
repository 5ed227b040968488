/*
 * Static helpers over the TV provider that the sync job uses. They find the channel id, delete a
 * preview program by row id and pull the JSON payload out of a program's intent URI. Callers read
 * cursor columns by index, so the order of the two projections must not change.
 */
package com.syvelor.vue.recommendation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.media.tv.TvContractCompat;
import android.text.TextUtils;

import com.syvelor.vue.core.util.Logger2;

import java.util.List;

public class TvProviderUtils {
    private static final String TAG = "VuePrime_TvProvider";

    /**
     * Index 0 is the row id and index 1 the internal provider id.
     */
    static final String[] CHANNELS_MAP_PROJECTION = {
            TvContractCompat.Channels._ID,
            TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID,
            TvContractCompat.Channels.COLUMN_BROWSABLE,
    };

    /**
     * deleteProgramsForChannel reads index 0 as the row id, index 1 as the provider id and index 5
     * as the intent URI.
     */
    static final String[] PROGRAMS_MAP_PROJECTION = {
            TvContractCompat.PreviewPrograms._ID,
            TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            TvContractCompat.PreviewPrograms.COLUMN_TITLE,
            TvContractCompat.PreviewPrograms.COLUMN_INTERACTION_TYPE,
            TvContractCompat.PreviewPrograms.COLUMN_INTERACTION_COUNT,
            TvContractCompat.PreviewPrograms.COLUMN_INTENT_URI,
    };

    /**
     * Walks every row the query returns and keeps the id of the last one, so the result is 0 when
     * there are no rows or the cursor is null. try-with-resources closes the cursor.
     */
    static long loadChannels(Context context) {
        long id = 0;

        try (Cursor cursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI,
                CHANNELS_MAP_PROJECTION, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String internalprovider = cursor.getString(1);
                    id = cursor.getLong(0);
                    Logger2.info(TAG, "ChannelId:" + id);
                }
            }
        }

        Logger2.info(TAG, "loadChannels id is " + id);

        return id;
    }

    /**
     * A delete that removes no row is logged but not reported to the caller.
     */
    static void deleteProgram(long programId, Context context) {
        Uri watchNextProgramUri = TvContractCompat.buildPreviewProgramUri(programId);
        int deleteRows = context.getContentResolver().delete(watchNextProgramUri, null, null);
        if (deleteRows < 1) {
            Logger2.error(TAG, "Delete program failed");
        }
    }

    /**
     * Returns an empty string unless the path has exactly two segments and the first is
     * "playrecommendation". For ".../playrecommendation/<encoded JSON>", the second segment comes
     * back already decoded as the JSON text.
     */
    static String decodeProgramObject(Uri playUri) {
        final List<String> names = playUri.getPathSegments();
        if (names.size() != 2 || !TextUtils.equals(names.get(0), "playrecommendation")) {
            return new String();
        }
        return names.get(1);
    }

}
