/*
 * Support-library Fragment with no added behavior, usable as a common base type.
 */
package com.syvelor.vue.core.app;

import android.support.v4.app.Fragment;

public class ScreenFragment extends Fragment {
}
