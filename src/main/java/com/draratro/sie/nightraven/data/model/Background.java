/*
 * Background image entry with a path, a title and one URL per aspect ratio; getClosestMatchUrl
 * passes the request on to the formats and returns null when the JSON had none.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.draratro.sie.http.model.JsonModel;

@SuppressWarnings("unused")
public class Background extends JsonModel {
    public String path;
    public String title;
    public BackgroundFormats formats;

    @JsonIgnore
    public String getClosestMatchUrl(double width, double height) {
        if (formats == null) return null;
        return formats.getClosestMatchUrl(width, height);
    }
}
