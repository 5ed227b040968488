// Stand-in for the NexPlayer engine's picture timing (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

public class NexPictureTimingInfo {
}
