// Stand-in for the NexPlayer engine's timed ID3 tag (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

import java.util.ArrayList;

public class NexID3TagInformation {
    public NexID3TagText title, artist, album, lyric, privateFrame, text;
    public ArrayList<NexID3TagText> extraData;
    public long timeCode;

    public NexID3TagText getTitle() { return title; }
    public NexID3TagText getArtist() { return artist; }
    public NexID3TagText getAlbum() { return album; }
    public NexID3TagText getLyric() { return lyric; }
    public NexID3TagText getPrivateFrame() { return privateFrame; }
    public NexID3TagText getText() { return text; }
    public ArrayList<NexID3TagText> getArrExtraData() { return extraData; }
    public long getTimeCode() { return timeCode; }
}
