/*
 * Starts a SearchTask for a keyword and waits for its item list no longer than what remains of a
 * time budget measured from a given start time. It then turns each ProgramItem into one suggestion
 * row. A timeout, any failure or a null result produces an empty cursor rather than an error.
 */
package com.syvelor.vue.search;

import android.content.Context;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.search.intent.PdpIntentData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRunner {
	private static final String LOG_TAG = "VuePrime_" + SearchRunner.class.getSimpleName();
	private Context context;

	SearchRunner(Context context) {
		this.context = context;
	}

	public SearchResultCursor search(String keyword, long start, long timeout) {
		Logger2.i(LOG_TAG, "search(" + keyword + ") ");
		// The long timeout is narrowed to int here; 10000 fits easily.
		SearchTask searchTask = new SearchTask(context, (int) timeout);
		// The task is started before the remaining time is computed, so the wait below overlaps
		// with the work.
		searchTask.execute(createParams(keyword));
		List<ProgramItem> itemList = new ArrayList<>();

		try {
			// Example: start 1000, now 1400 and timeout 10000 give 10000 - 400 = 9600 ms left to
			// wait.
			long leftTime = getTimeoutMillis(start, timeout);
			if (0 < leftTime) {
				Logger2.d(LOG_TAG, "search() timeout=" + leftTime);
				itemList = searchTask.get(leftTime, TimeUnit.MILLISECONDS);
			} else {
				Logger2.w(LOG_TAG, "search() Already exceeded the timeout value. timeout=" + leftTime);
			}
			Logger2.i(LOG_TAG, "search() request end.");
		} catch (Exception e) {
			Logger2.w(LOG_TAG, "search() request faild", e);

		}
		// The task itself may hand back null; createCursor handles that by returning an empty
		// cursor.
		if (null == itemList) {
			Logger2.w(LOG_TAG, "search() Item info is null.");
		} else {
			Logger2.i(LOG_TAG, "search() item info length=" + itemList.size());
		}
		SearchResultCursor searchResultCursor = createCursor(itemList);
		Logger2.i(LOG_TAG, "search() cursor length=" + searchResultCursor.getCount());
		long searchEnd = System.currentTimeMillis();
		Logger2.e(LOG_TAG, "Query: " + keyword + " - start time: " +
				start + ", end time: " + searchEnd + ", difference: " +
				(searchEnd - start));
		return searchResultCursor;
	}

	/**
	 * Row ids run from 0 to n-1 in list order. moveToFirst positions the cursor on the first row
	 * and simply returns false when the list is empty.
	 */
	private SearchResultCursor createCursor(List<ProgramItem> itemList) {
		SearchResultCursor cursor = new SearchResultCursor();
		if (null == itemList) {
			return cursor;
		}

		int len = itemList.size();
		for (int i = 0; i < len; i++) {
			String[] columnDataArray = createRow(itemList.get(i), i, len);
			cursor.addRow(columnDataArray);
		}

		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Builds values in SearchResultCursor's column order. The id is zero-based while the card
	 * position is one-based; for example, item index 2 of 5 gives id "2" and extra "3,ESC,5". The
	 * content type is always "application/x-mpegURL".
	 */
	private String[] createRow(ProgramItem SearchItem, int num, int total_card) {
		String id = Integer.toString(num);
		PdpIntentData intentData = getIntentData(SearchItem);
		Logger2.i(LOG_TAG, "createRow() intentData=" + intentData);
		String action = intentData.getAction();
		String data = intentData.getUri();

		CardExtraInfo cardInfo = new CardExtraInfo();
		//Increment num by +1 because the index starts at 1 instead of 0
		cardInfo.setCardPos(num + 1);
		cardInfo.setCardNum(total_card);

		String extra = cardInfo.makeExtraData();

		String image = SearchItem.getThumbnail();
		String text1 = SearchItem.getTitle();
		String text2 = createText2(SearchItem);
		String production_year = SearchItem.getYear();

		String type = "application/x-mpegURL";

		return new String[] {
				id, action, data, extra, image, text1, text2, production_year, type
		};
	}

	/**
	 * Builds the JSON handed to PdpIntentData with action "PDP", using keys that
	 * SearchableActivity reads back. The id goes under channel_id for type "channel" (any case)
	 * and under program_id otherwise. A JSONException is only printed, so whatever keys were
	 * already added are still used.
	 */
	private PdpIntentData getIntentData(ProgramItem SearchItem) {
		JSONObject json = new JSONObject();
		try {
			json.put("sentv_type", SearchItem.getType());
			if (SearchItem.getType() != null && SearchItem.getType()
			                                              .equalsIgnoreCase("channel")) {
				json.put("channel_id", SearchItem.getProgramId());
			} else {
				json.put("program_id", SearchItem.getProgramId());
			}
			json.put("channel_name", SearchItem.getChannelName());
			json.put("card_type", "Search");
			json.put("prog_title", SearchItem.getTitle());
			json.put("playable", SearchItem.getPlayable());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new PdpIntentData("PDP", json.toString());
	}

	/**
	 * Examples: type "channel" gives "Channel"; type "Movies" with genre "Drama" gives "Movies |
	 * Drama"; a null type with genre "Drama" gives "Drama"; both null give "".
	 */
	private String createText2(ProgramItem SearchItem) {
		String textType = SearchItem.getType();
		String textGenere = SearchItem.getGenere();
		StringBuilder sb = new StringBuilder();
		if (textType != null) {
			if (textType.equalsIgnoreCase("channel")) {
				sb.append("Channel");
			} else {
				sb.append(textType);
				if (textGenere != null) {
					sb.append(" | ");
					sb.append(textGenere);
				}
			}
		} else {
			if (textGenere != null) {
				sb.append(textGenere);
			}
		}
		return sb.toString();
	}

	private long getTimeoutMillis(long start, long timeout) {
		long now = System.currentTimeMillis();
		long consumed = now - start;
		// The result is negative once more than the timeout has passed since start; search checks
		// for that and skips waiting.
		return timeout - consumed;
	}

	private String[] createParams(String keyword) {
		String[] params = new String[] {
				keyword
		};
		return params;
	}
}
