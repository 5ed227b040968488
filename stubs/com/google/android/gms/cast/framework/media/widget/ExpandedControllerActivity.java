package com.google.android.gms.cast.framework.media.widget;

import android.support.v4.app.FragmentActivity;

/** Stand-in for the Cast framework's ExpandedControllerActivity (Google Play services, not served): a plain activity. */
public class ExpandedControllerActivity extends FragmentActivity {
}
