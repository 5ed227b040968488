/*
 * Every method has an empty body and requestAds always returns false, so adding listeners or
 * requesting ads has no effect.
 */
package com.draratro.sie.ads;

import android.content.Context;

/**
 * A loader for ads.
 */
public class AdLoader {

	public AdLoader(Context context) {
	}

	public interface AdListener {
	}

	public void addEventListener(AdListener listener) {
	}

	public void removeEventListener(AdListener listener) {
	}

	public boolean requestAds(String adUnitId, String adType, String adTag) {
		return false;
	}

	public void destroy() {
	}

}
