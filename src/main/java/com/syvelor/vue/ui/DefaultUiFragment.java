/*
 * A screen fragment with no members of its own; all its behavior comes from ScreenFragment.
 */
package com.syvelor.vue.ui;

import com.syvelor.vue.core.app.ScreenFragment;

public class DefaultUiFragment extends ScreenFragment {
}
