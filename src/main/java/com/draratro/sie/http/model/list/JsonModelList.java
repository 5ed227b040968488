package com.draratro.sie.http.model.list;

import android.util.SparseArray;

import com.jsoniter.any.Any;
import com.draratro.sie.http.model.JsonModel;

/**
 * lets you create a json parsable list of items
 * after you create the JsonModelList get(index) will automatically parse
 * to the desired JsonModel
 */
public class JsonModelList<T extends JsonModel> extends JsonModel implements ModelList<T> {

    private Class<T> mClass;
    private SparseArray<T> mCache;

    public JsonModelList(Class<T> modelClass, Any json) {
        mClass = modelClass;
        setJson(json);
    }


    @Override
    public T get(int index) {
        // The cache is created on first access and then shared.
        if (mCache == null) {
            mCache = new SparseArray<>(1);
        } else {
            // Parsed items are kept per index, so repeated gets return the same instance.
            T cachedItem = mCache.get(index);
            if (cachedItem != null) {
                return cachedItem;
            }
        }

        Any item = mJson.get(index);
        T model = item.as(mClass);
        // Each item keeps its own json slice, so getJson works on it too.
        model.setJson(item);
        mCache.put(index, model);
        return model;
    }

    @Override
    public int size() {
        // Counts json elements, whether or not they have been parsed yet.
        return mJson.size();
    }
}
