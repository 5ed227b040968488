package com.syvelor.vue.recast.sender.response;

/**
 * Maps a `pause_response` message from the SEC Player into an object.  The message adds no
 * fields beyond those of ResponseMessage.
 */
public class PauseResponseMessage extends ResponseMessage {

    /**
     * The public no-argument constructor lets the message be created before its fields are filled
     * from JSON.
     */
    public PauseResponseMessage() {
        super();
    }


}
