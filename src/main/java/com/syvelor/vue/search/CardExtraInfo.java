/*
 * Holds a result card's one-based position and the total card count as strings, and joins them for
 * a suggestion's extra-data column. For example, position 3 of 10 gives "3,ESC,10".
 */
package com.syvelor.vue.search;

public final class CardExtraInfo {
	private static final String LOG_TAG = "VuePrime_" + CardExtraInfo.class.getSimpleName();
	/**
	 * Slot indices in output order: 0 holds the position and 1 holds the count.
	 */
	private static final int[] EXTRAS = {0, 1};
	private String[] extraInfoArray = null;

	public CardExtraInfo() {
		extraInfoArray = new String[EXTRAS.length];
		for (int i = 0; i < extraInfoArray.length; i++) {
			// Slots start empty, so an unset value joins as "" rather than "null".
			extraInfoArray[i] = "";
		}
	}

	protected void setCardPos(int pos) {
		extraInfoArray[0] = Integer.toString(pos);
	}

	protected void setCardNum(int num) {
		extraInfoArray[1] = Integer.toString(num);
	}

	protected String makeExtraData () {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < EXTRAS.length; i++) {
			if (i != 0) {
				sb.append(",ESC,");
			}
			sb.append(extraInfoArray[EXTRAS[i]]);
		}
		return sb.toString();
	}
}
