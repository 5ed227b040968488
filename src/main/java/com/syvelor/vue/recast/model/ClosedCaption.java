/*
 * Caption on/off state, read from playback status reports and sent in set-property requests.
 */
package com.syvelor.vue.recast.model;

public class ClosedCaption {
    public boolean active;

    public ClosedCaption(boolean active) {
        this.active = active;
    }
}
