/*
 * Keeps observers in attach order and runs a callback on each non-null one in that order; the same
 * observer may be attached twice, and detach removes only its first entry.
 */
package com.syvelor.vue.auth;

import java.util.ArrayList;

public class ObserverList<T> {
	private final ArrayList<T> mObservers = new ArrayList<T>();	
	
	public void attach(T observer) {
		mObservers.add(observer);
	}
	public void detach(T observer) {
		mObservers.remove(observer);
	}
	public void detachAll() {
		mObservers.clear();
	}
	public void notifyObservers(ObserverCallback<T> callback) {
		if (callback == null) return;

		for (T observer : mObservers) {
			if (observer != null) {
				callback.run(observer);
			}
		}
	}
	
	public interface ObserverCallback<T> {
		public void run(T target);
	}
}
