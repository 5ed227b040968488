package android.support.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for support-tv-provider's TvContractCompat (not served): the members the app calls, over android.media.tv.TvContract. */
public final class TvContractCompat {
    /** The channel ids the app asked to make browsable, in order. */
    public static final List<Long> browsableRequests = new CopyOnWriteArrayList<>();

    private TvContractCompat() {
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    /** Asks the system to show the channel on the home screen; there is no such request before O. */
    public static void requestChannelBrowsable(Context context, long channelId) {
        // Unlike the library, which only forwards the request on O and later, this stub also
        // appends every id to browsableRequests first, even before O.
        browsableRequests.add(channelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TvContract.requestChannelBrowsable(context, channelId);
        }
    }

    public static final class Channels implements BaseColumns {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
        public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID;
        public static final String COLUMN_BROWSABLE = TvContract.Channels.COLUMN_BROWSABLE;

        private Channels() {
        }
    }

    public static final class PreviewPrograms implements BaseColumns {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID;
        public static final String COLUMN_TITLE = TvContract.PreviewPrograms.COLUMN_TITLE;
        public static final String COLUMN_INTERACTION_TYPE = TvContract.PreviewPrograms.COLUMN_INTERACTION_TYPE;
        public static final String COLUMN_INTERACTION_COUNT = TvContract.PreviewPrograms.COLUMN_INTERACTION_COUNT;
        public static final String COLUMN_INTENT_URI = TvContract.PreviewPrograms.COLUMN_INTENT_URI;

        private PreviewPrograms() {
        }
    }
}
