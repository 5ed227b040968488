/*
 * Sets the receiver's closedCaptions property, sending value as an object with an active flag.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.model.ClosedCaption;

public class SetClosedCaptionPropertyRequestMessage extends SetPropertyRequestMessage {

    public ClosedCaption value;

    public SetClosedCaptionPropertyRequestMessage(boolean active) {
        super("closedCaptions");
        this.value = new ClosedCaption(active);
    }
}
