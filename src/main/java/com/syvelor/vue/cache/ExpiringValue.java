/*
 * Pairs a value with an expiry time in epoch milliseconds; any negative time is stored as -1,
 * meaning it never expires. set changes the object in place and returns this for chaining.
 */
package com.syvelor.vue.cache;

public class ExpiringValue<T> {

    private T mValue;
    private long mExpirationTimeMillis;

    public ExpiringValue(T value, long expirationTimeMillis) {
        set(value, expirationTimeMillis);
    }

    public T value() {
        return mValue;
    }

    public long expirationTimeMillis() {
        return mExpirationTimeMillis;
    }

    public ExpiringValue<T> set(final T value, final long expirationTimeMillis) {
        mValue = value;
        if (expirationTimeMillis < 0) {
            // Convert to -1 to force to never expire
            mExpirationTimeMillis = -1;
        } else {
            mExpirationTimeMillis = expirationTimeMillis;
        }

        return this;
    }

    /**
     * A null value always counts as expired. The margin makes expiry come early: with expiry 10000
     * and margin 2000, the value reports expired once the current time passes 8000.
     */
    public boolean isExpired(long marginOfErrorMillis) {
        if (mValue == null) {
            return true;
        } else if (mExpirationTimeMillis < 0) {
            return false;
        }
        return System.currentTimeMillis() > (mExpirationTimeMillis - marginOfErrorMillis);
    }

    public long getExpiresInMillis() {
        return mExpirationTimeMillis - System.currentTimeMillis();
    }
}
