package com.syvelor.vue.resources;

/** The other name of com.syvelor.vue.res.AppResources: its member classes are inherited. */
public final class AppResources extends com.syvelor.vue.res.AppResources {
    private AppResources() {
    }
}
