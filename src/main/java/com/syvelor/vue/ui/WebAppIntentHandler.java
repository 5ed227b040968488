/*
 * Copies the string extras listed in KEYS.values, plus the intent action, into a Bundle, and
 * builds the web app URI from them. The base URL comes from settings and is decrypted, then query
 * parameters describing what to open are appended. The built URI is cached and returned unchanged
 * until clearWebAppUri(), so later bundle changes take effect only after clearing.
 */
package com.syvelor.vue.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syvelor.vue.crypto.AesDecryptor;
import com.syvelor.vue.config.SettingsManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class WebAppIntentHandler implements UiContracts {
  private Uri mWebAppUri;

  public void clearBundle(Bundle bundle) {
    for (String key : KEYS.values) {
      // Keys are set to null rather than removed, and Bundle.getString(key, default) returns the
      // default for a null value.
      bundle.putString(key, null);
    }
  }

  public Bundle fillBundle(Bundle bundle, Intent intent) {
    for (String key : KEYS.values) {
      bundle.putString(key, intent.getStringExtra(key));
    }

    // getWebAppUri reads this key and treats a null action as "pdp".
    bundle.putString("action", intent.getAction());
    return bundle;
  }

  public void clearWebAppUri() {
    mWebAppUri = null;
  }

  public Uri getWebAppUri(Bundle bundle) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (mWebAppUri != null) {
      return mWebAppUri;
    } else {
      Uri uri = Uri.parse(AesDecryptor.decrypt(SettingsManager.getWebAppUrl()));
      Uri.Builder builder = uri.buildUpon();
      // A missing type reads as "", so the comparisons below never see null.
      String type = bundle.getString("sentv_type", "");
      if (type.equalsIgnoreCase("search")) {
        // A search adds only the query and ignores the id keys.
        String query = bundle.getString("prog_title");
        if (query != null) {
          builder.appendQueryParameter("query", query);
        }
      } else {
        String action = bundle.getString("action", "pdp");
        String airingId = bundle.getString("airing_id", "");
        String channelId = bundle.getString("channel_id", "");
        String profileId = bundle.getString("profile_id", "");
        String programId = bundle.getString("program_id", "");
        boolean isMovies = type.equalsIgnoreCase("movies");
        boolean isChannel = type.equalsIgnoreCase("channel");
        boolean hasAiringId = airingId.length() > 0;
        boolean hasChannelId = channelId.length() > 0;
        boolean hasProfileId = profileId.length() > 0;
        boolean hasProgramId = programId.length() > 0;
        // For example, a null action reads as "pdp", so with type movies and programId "42"
        // isPlayer is true, but with an empty type it is false.
        boolean isPlayer = !action.equalsIgnoreCase("pdp") || (isMovies && hasProgramId);

        // The channel type drops the airing and program ids, keeping only channel and profile.
        if (!isChannel && hasAiringId) {
          builder.appendQueryParameter("airingId", airingId);
        }

        if (!isChannel && hasProgramId) {
          builder.appendQueryParameter("programId", programId);
        }

        if (hasChannelId) {
          builder.appendQueryParameter("channelId", channelId);
        }

        if (hasProfileId) {
          builder.appendQueryParameter("profileId", profileId);
        }

        // Start playback directly when there is something to play.
        if (isPlayer && (hasAiringId || hasChannelId || hasProgramId)) {
          builder.appendQueryParameter("action", "play");
          // The bundle is also changed, so later readers of it see "play".
          bundle.putString("action", "play");
        }
      }

      mWebAppUri = builder.build();
      return mWebAppUri;
    }
  }
}
