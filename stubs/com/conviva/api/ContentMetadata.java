// Stand-in for the Conviva SDK (com.conviva): content metadata.
package com.conviva.api;

import java.util.Map;

public class ContentMetadata {
    public enum StreamType { UNKNOWN, LIVE, VOD }

    public String assetName, applicationName, viewerId, defaultResource, streamUrl;
    public Map<String, String> custom;
    public StreamType streamType = StreamType.UNKNOWN;
    public int duration;
}
