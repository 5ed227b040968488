package android.support.media.tv;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.tv.TvContract;

import java.io.IOException;
import java.io.OutputStream;

/** Stand-in for support-tv-provider's ChannelLogoUtils (not served): writes the logo as PNG to the TV provider's channel logo URI. */
public final class ChannelLogoUtils {
    private ChannelLogoUtils() {
    }

    /** Returns false when there is no bitmap or the provider takes no logo. */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        if (logo == null) {
            return false;
        }
        try (OutputStream os = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            if (os == null) {
                return false;
            }
            logo.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            return true;
        } catch (IOException | SQLiteException e) {
            return false;
        }
    }
}
