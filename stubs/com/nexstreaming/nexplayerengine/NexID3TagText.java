// Stand-in for the NexPlayer engine's ID3 frame text (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

public class NexID3TagText {
    public byte[] id, text;

    public byte[] getTextData() { return text; }
    public byte[] getExtraDataID() { return id; }
}
