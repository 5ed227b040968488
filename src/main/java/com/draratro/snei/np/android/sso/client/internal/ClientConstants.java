/*
 * Shared constants: the value Strings.nullable gives for null, and a reusable empty string array.
 */
package com.draratro.snei.np.android.sso.client.internal;

import com.draratro.snei.np.android.sso.share.util.Strings;

public interface ClientConstants {
  String NULL_VALUE = Strings.nullable(null);

  String[] EMPTY_STRINGS = new String[0];
}
