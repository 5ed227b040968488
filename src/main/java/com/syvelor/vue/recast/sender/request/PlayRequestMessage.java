/*
 * Builds the play request sent to the receiver, deriving the start position, playlist type and
 * live flag from the stream type.
 */
package com.syvelor.vue.recast.sender.request;

import com.google.gson.JsonObject;
import com.syvelor.vue.core.model.MediaTypes;
import com.syvelor.vue.recast.ReceiverMsgManager;
import com.syvelor.vue.recast.sender.response.PlayResponseMessage;

public class PlayRequestMessage extends RequestMessage<PlayResponseMessage> {

    public JsonObject playbackItem;
    public String mlbamProfileIdHashed;

    public boolean startOver;

    public boolean isLive;
    public String playlistType;

    public Integer playPosition;

    public boolean LAT; // limit ad tracking

    public MediaTypes.AdProvider daiMethod = MediaTypes.AdProvider.None;

    public MediaTypes.StreamType videoType;

    public Integer offset;
    public PlayRequestMessage(JsonObject playbackItem, int position, MediaTypes.AdProvider adProvider, MediaTypes.StreamType streamType, boolean startOver, String mlbamProfileIdHashed) {
        super("play", PlayResponseMessage.class);
        this.playbackItem = playbackItem;
        // A position of 0, or a start-over request, becomes 1; otherwise the position is kept, so
        // 120 stays 120 when startOver is false. offset always keeps the raw value.
        this.playPosition = (position == 0 || startOver) ? 1 : position;
        this.offset = position;
        this.daiMethod = adProvider;
        this.startOver = startOver;
        this.videoType = streamType;
        // Read from ReceiverMsgManager when the request is built, not when it is sent.
        this.LAT = ReceiverMsgManager.limitAdTracking;
        this.mlbamProfileIdHashed = mlbamProfileIdHashed;
        this.isLive = streamType == MediaTypes.StreamType.LIVE;

        // VOD, DVR and CATCHUP get COMPLETE. LIVE gets SLIDING and a null playPosition, which Gson
        // leaves out of the JSON. Any other stream type leaves playlistType null.
        switch (streamType) {
            case VOD:
            case DVR:
            case CATCHUP:
                playlistType = "COMPLETE";
                break;
            case LIVE:
                playlistType = "SLIDING";
                this.playPosition = null;
                break;

        }
    }

}
