// Stand-in for the NexPlayer engine's HLS session data (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

public class NexSessionData {
    public String mDataID, mValue, mUri, mLanguage, mAbstractUrl, mDataFromUrl;
}
