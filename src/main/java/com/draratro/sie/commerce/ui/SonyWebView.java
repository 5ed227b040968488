/*
 * WebView subclass that hides the on-screen keyboard when Back arrives, before the input method
 * handles the key, then continues normal pre-IME dispatch.
 */
package com.draratro.sie.commerce.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

public class SonyWebView extends WebView {
	private static final String TAG = SonyWebView.class.getName();

    public SonyWebView(Context context) {
        super(context);
    }
    public SonyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SonyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only the key code is checked, so the down and the up event of Back each ask to hide the
		// keyboard; the key itself is never consumed here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mgr != null) {
				Log.i(TAG, "closing osk...");
				mgr.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
		return super.dispatchKeyEventPreIme(event);
    }
}
