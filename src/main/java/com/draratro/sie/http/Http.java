/*
 * Builds the shared Volley plumbing that requests use: one queue with no cache, one queue backed
 * by a disk cache, and an image loader. Both queues share one network stack and deliver results
 * through a handler on the main looper, so callbacks run on the UI thread. BaseRequest.execute
 * reads these static fields when it picks a queue, so init must be called once before any request
 * is executed.
 */
package com.draratro.sie.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.draratro.sie.http.cache.BitmapLruCache;

public class Http {
    public static RequestQueue noCacheRequestQueue;
    public static RequestQueue diskCacheRequestQueue;
    public static ImageLoader imageLoader;

    /**
     * Must run before any request executes, since the queues stay null until then.
     */
    public static void init(Context context, int diskCacheSize, int concurrentRequestsNumber) {
        // A single BasicNetwork is shared, so both queues send HTTP the same way and differ only
        // in caching.
        BasicNetwork network = new BasicNetwork(new HurlStack());

        NoCache noCache = new NoCache();
        noCacheRequestQueue = new RequestQueue(noCache, network, concurrentRequestsNumber,
                new ExecutorDelivery(new Handler(Looper.getMainLooper())));
        noCacheRequestQueue.start();

        // The disk cache lives in the application cache directory, and diskCacheSize is its size
        // limit in bytes, as DiskBasedCache takes it.
        DiskBasedCache cache = new DiskBasedCache(context.getApplicationContext().getCacheDir(), diskCacheSize);
        diskCacheRequestQueue = new RequestQueue(cache, network, concurrentRequestsNumber,
                new ExecutorDelivery(new Handler(Looper.getMainLooper())));
        diskCacheRequestQueue.start();


        // Images go through the uncached queue and are kept only in memory, in a BitmapLruCache
        // sized from the heap.
        imageLoader = new ImageLoader(noCacheRequestQueue, new BitmapLruCache());
    }

}
