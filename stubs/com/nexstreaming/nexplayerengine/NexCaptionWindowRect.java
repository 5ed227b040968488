// Stand-in for the NexPlayer engine's caption window rectangle (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

public class NexCaptionWindowRect {
}
