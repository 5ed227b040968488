/*
 * Content provider that answers search-suggestion queries by running a keyword search and
 * returning rows in a SearchResultCursor. onCreate stores the authority from a string resource,
 * builds the static URI matcher from it, and creates the analytics tracker. query then checks an
 * on/off preference, validates the URI code and the keyword, and hands off to SearchRunner with a
 * 10-second budget counted from the moment query began. getType maps the same URI codes to MIME
 * types. Insert, delete and update are rejected, so the provider is read-only.
 */
package com.syvelor.vue.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvelor.vue.analytics.GoogleAnalyticsTracker;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.auth.DuidGenerator;
import com.syvelor.vue.core.util.Logger2;

import java.util.Objects;

public class PSVueSearchProvider extends ContentProvider {
	private static final String LOG_TAG = "VuePrime_" + PSVueSearchProvider.class.getSimpleName();
	private static String authority;
	private static UriMatcher sURIMatcher;
	/**
	 * Reads the static authority, so init must set it before calling this. Codes: 0 is the video
	 * list, 1 is one item by numeric id ("#"), 2 is suggestion queries with or without a trailing
	 * segment ("*"), and 3 is shortcut refreshes.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority, "psvuevideodatabase", 0);
		matcher.addURI(authority, "psvuevideodatabase/#", 1);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY,
				2);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				2);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT,
				3);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
				3);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		if (context != null) {
			// The tracker is created here because searchWord reads the googleAnalytics field
			// directly, without going through getGA.
			PSVueSearchProvider.init(context);
			getGA();
			return true;
		}
		// Returning false reports that the provider failed to start, and the static matcher stays
		// unset.
		return false;
	}

	/**
	 * Order matters: the authority must be assigned before the matcher is built from it.
	 */
	public static void init(Context context) {
		PSVueSearchProvider.authority = context.getString(R.string.content_provider);
		PSVueSearchProvider.sURIMatcher = buildUriMatcher();
	}

	/**
	 * Creates the tracker only once. Its name is the app_key string written twice, followed by
	 * "ps".
	 */
	public GoogleAnalyticsTracker getGA() {
		if (googleAnalytics == null) {
			Context context = getContext();
			String duid = DuidGenerator.getDUID(context);
			String name = Objects.requireNonNull(context)
			                     .getString(R.string.app_key) + context.getString(R.string.app_key) + "ps";
			googleAnalytics = new GoogleAnalyticsTracker(context, context.getString(R.string.ga_trackingId), duid, name, false);
		}
		return googleAnalytics;
	}

	/**
	 * Set only by getGA. searchWord dereferences it without a null check.
	 */
	private GoogleAnalyticsTracker googleAnalytics;

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		int type;
		// Taken before any work, so time spent in this method counts against the search's
		// 10-second budget.
		long startTime = System.currentTimeMillis();

		String keyword = getKeyword(selectionArgs);
		type = sURIMatcher.match(uri);
		Logger2.i(LOG_TAG, "query() sURIMatcher is " + uri);
		Logger2.i(LOG_TAG, "query() type is " + type);

		// The "assistant" preference defaults to true. Because this check runs before URI
		// validation, a disabled assistant returns a null cursor even for an unknown URI.
		if (!Objects.requireNonNull(getContext())
		            .getSharedPreferences("DestoPrime", Context.MODE_PRIVATE)
		            .getBoolean("assistant", true)) {
			Logger2.w(LOG_TAG, "query() : Stop serach because assistant is disabled");
			return null;
		}

		try {
			// Only codes 0 and 2 can be searched. Code 1, code 3 and NO_MATCH (-1) all throw.
			if (type != 0 && type != 2) {
				Logger2.w(LOG_TAG, "Query keyword is an empty string");
				throw new IllegalArgumentException("Unknown Uri: " + uri);
			}
			// A null keyword means selectionArgs was null or empty, or its first element was null.
			if (null == keyword) {
				throw new IllegalArgumentException(
						"selectionArgs must be provided " + "for the Uri: " + uri);
			}
			// A keyword that is empty after trimming yields an empty cursor with the suggestion
			// columns, and no search runs.
			if (0 >= keyword.length()) {
				Logger2.i(LOG_TAG, "query() Keyword is an empty string");
				return new SearchResultCursor();
			}

			return searchWord(keyword, startTime);

		} finally {
			// Runs on every exit, including returns and thrown exceptions, so the elapsed time is
			// always logged.
			long endTime = System.currentTimeMillis();
			Logger2.i(LOG_TAG, "Query endTime=" + endTime + " time=" + (endTime - startTime));
		}
	}

	/**
	 * Sends a "Search" analytics event only when a tracker exists and the "ga" preference (default
	 * true) is set. It then searches with a 10000 ms budget. For example, if 300 ms have already
	 * passed since start, the runner waits at most 9700 ms.
	 */
	private Cursor searchWord(String keyword, long start) {
		Logger2.e(LOG_TAG, "searchWord (" + keyword + ") start.");
		Tracker tracker = googleAnalytics.tracker;
		if (tracker != null && Objects.requireNonNull(getContext())
		                              .getSharedPreferences("DestoPrime", Context.MODE_PRIVATE)
		                              .getBoolean("ga", true)) {
			tracker.send(new HitBuilders.EventBuilder().setCategory("Search")
			                                           .setAction("Out-App")
			                                           .setLabel(keyword)
			                                           .build());
			Logger2.i(LOG_TAG, "GA Category:Search Action:Out-App Label:" + keyword);
		}
		SearchRunner searchRunner = new SearchRunner(Objects.requireNonNull(getContext())
		                                                    .getApplicationContext());
		return searchRunner.search(keyword, start, 10000L);
	}


	@Override
	public String getType(Uri uri) {
		int type = sURIMatcher.match(uri);
		switch (type) {
			case 0:
				return "vnd.android.cursor.dir/vnd.snei.vue.search.PSVueSearchProvider";
			case 1:
				return "vnd.android.cursor.item/vnd.snei.vue.search.PSVueSearchProvider";
			case 2:
				return SearchManager.SUGGEST_MIME_TYPE;
			case 3:
				return SearchManager.SHORTCUT_MIME_TYPE;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}

	}

	/**
	 * Returns the trimmed first element, which may be empty; for example, "  news " becomes
	 * "news". Returns null when the array is null or empty, or when its first element is null.
	 */
	private String getKeyword(String[] selectionArgs) {
		if (null == selectionArgs) {
			Logger2.i(LOG_TAG, "getKeyword selectionArgs is null");
			return null;
		} else if (0 < selectionArgs.length) {
			Logger2.i(LOG_TAG, "getKeyword selectionArgs[0]=[" + selectionArgs[0] + "] length=" + selectionArgs.length);
			String keyword = selectionArgs[0];
			if (null != keyword) {
				keyword = keyword.trim();
				if (0 >= keyword.length()) {
					Logger2.i(LOG_TAG, "getKeyword keyword is empty string");
				}
				return keyword;
			} else {
				Logger2.i(LOG_TAG, "getKeyword selectionArgs[0] is null");
				return keyword;
			}
		} else {
			Logger2.i(LOG_TAG, "getKeyword selectionArgs.length is " + selectionArgs.length);
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes are not supported; only query and getType have behaviour.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
