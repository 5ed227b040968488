/*
 * Binds one image URL entry: its type, size label, source and pixel dimensions.
 */
package com.draratro.sie.nightraven.data.model;

import com.draratro.sie.http.model.JsonModel;

public class Url extends JsonModel {
    public String type;
    public String size;
    public String src;
    public int width;
    public int height;
}
