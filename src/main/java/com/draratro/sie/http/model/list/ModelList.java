/*
 * Read-only access to models by position, with a count of the items.
 */
package com.draratro.sie.http.model.list;

public interface ModelList<T> {

    public T get(int index);

    public int size();

}
