/*
 * Builds a big-picture recommendation notification from the inherited builder fields, posts it and
 * returns it. The image at mImageUri is downloaded and decoded first, because it becomes the large
 * icon. The content intent opens MainActivity with the program and channel fields as extras. The
 * notification is posted under mId, so a later build with the same id replaces it.
 */
package com.syvelor.vue.recommendation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.ui.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BigPictureNotificationBuilder extends BaseRecommendationBuilder {
    private final static String TAG = "VuePrime_" + BigPictureNotificationBuilder.class.getSimpleName();

    /**
     * Builds the tap action. Channel-type entries with a channel id get the action "Play".
     * Otherwise pdp equal to "1" gives "PDP", and any other value makes the program id the action.
     */
    private PendingIntent buildPendingIntent() {
        Intent intent = new Intent(mContext, MainActivity.class);

        intent.putExtra("program_id", programId);
        intent.putExtra("airing_id", mId + "");
        intent.putExtra("channel_id", channelId);
        intent.putExtra("channel_name", channelName);
        intent.putExtra("sentv_type", mSentvType);
        intent.putExtra("card_type", mDescription);
        intent.putExtra("prog_title", mTitle);
        intent.putExtra("hidden", programId);

        if (mProfileId != null) {
            intent.putExtra("profile_id", mProfileId);
        }

        if (mSentvType != null && mSentvType.equalsIgnoreCase("Channel") && channelId != null) {
            intent.setAction("Play");
        } else if (pdp.equals("1")) {
            intent.setAction("PDP");
        } else {
            intent.setAction(programId);
        }

        // The request code comes from the numeric program id, so "12345" gives 12345 and a null id
        // gives 0. With FLAG_UPDATE_CURRENT, a matching pending intent keeps its identity but
        // receives the new extras.
        long extensionId = 0;
        if (programId != null) {
            extensionId = Integer.parseInt(programId);
        }

        PendingIntent pIntent = PendingIntent.getActivity(mContext,
                (int) extensionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pIntent;

    }

    /**
     * Needs mContext and mImageUri to be set. An IOException from opening the URL propagates to
     * the caller, and the notification is neither built nor posted.
     */
    public Notification build() throws IOException {
        Logger2.debug(TAG, "Building notification - " + toString());
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Bundle ext = new Bundle();

        URL url;
        Bitmap bitmap;
        String backgroundUri = mBackgroundUri;
        url = new URL(mImageUri);
        InputStream bitmapStream = url.openStream();
        // The finally block closes the stream even when decoding throws.
        try {
            bitmap = BitmapFactory.decodeStream(bitmapStream);
        } finally {
            bitmapStream.close();
        }

        Notification notification =
                new NotificationCompat.BigPictureStyle(
                        new NotificationCompat.Builder(mContext)
                                .setContentTitle(mTitle)
                                .setContentText(mDescription)
                                .setPriority(mPriority)
                                .setLocalOnly(true)
                                .setOngoing(true)
                                .setColor(mContext.getResources().getColor(R.color.black))
                                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                                .setLargeIcon(bitmap)
                                .setSmallIcon(mSmallIcon)
                                .setContentIntent(buildPendingIntent())
                                .setAutoCancel(true)
                                .setExtras(ext)).build();

        // The manager is cleared after posting, so the next build looks it up again from the
        // current context.
        mNotificationManager.notify(mId, notification);
        mNotificationManager = null;
        return notification;
    }
}
