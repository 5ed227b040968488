// Stand-in for the NexPlayer engine's HLS date range (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

public class NexDateRangeData {
    public String mID, mClass, mStartDate, mEndDate, mFullString, mSCTE35CMD, mSCTE35IN, mSCTE35OUT;
    public float mDuration, mPlanDuration;
    public boolean mEndOnNext;
}
