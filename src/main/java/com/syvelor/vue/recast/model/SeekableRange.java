/*
 * Seekable window in a status report; the boxed Floats stay null when the receiver omits them.
 */
package com.syvelor.vue.recast.model;

public class SeekableRange {
    public Float end;
    public Float start;
}
