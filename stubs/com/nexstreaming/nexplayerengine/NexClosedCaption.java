// Stand-in for the NexPlayer engine's caption data (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

public class NexClosedCaption {
    public int captionType;

    public int getCaptionType() { return captionType; }
}
