/*
 * Gson model of one media link with source, type and size strings; this is not java.net.URL.
 */
package com.syvelor.vue.recast.model;

public class URL {
    public String src;
    public String type;
    public String size;
}
