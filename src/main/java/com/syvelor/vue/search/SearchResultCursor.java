/*
 * In-memory cursor with a fixed set of search-suggestion columns, so both empty and filled search
 * results share one layout.
 */
package com.syvelor.vue.search;

import android.app.SearchManager;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

public class SearchResultCursor extends MatrixCursor {

	/**
	 * Each row added must supply its values in exactly this order, as SearchRunner.createRow does.
	 */
	private static final String[] COLUMNS = new String[] {
			BaseColumns._ID, SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA,
			SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
			SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
			SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
	};

	public SearchResultCursor() {
		super(COLUMNS);
	}
}
