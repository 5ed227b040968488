package com.syvelor.vue.res;

import com.syvelor.vue.atv.R;

/**
 * The app's own front over its R: the resource ids under the names its code reads, with strings
 * under Strings. com.syvelor.vue.resources.AppResources is the same class under its other name.
 */
public class AppResources {
    protected AppResources() {
    }

    public static final class array {
        public static final int namespaces = R.array.namespaces;
        public static final int cast_app_ids = R.array.cast_app_ids;
    }

    public static final class drawable {
        public static final int ic_vue = R.drawable.ic_vue;
        public static final int ic_swap_horiz_white_24dp = R.drawable.ic_swap_horiz_white_24dp;
        public static final int cast_ic_expanded_controller_mute = R.drawable.cast_ic_expanded_controller_mute;
    }

    public static final class id {
        public static final int app_id_list = R.id.app_id_list;
        public static final int app_id = R.id.app_id;
    }

    public static final class layout {
        public static final int app_id_list = R.layout.app_id_list;
        public static final int cast_app_id_item = R.layout.cast_app_id_item;
    }

    public static final class Strings {
        public static final int cast_namespace_protocol = R.string.cast_namespace_protocol;
        public static final int cast_namespace_error = R.string.cast_namespace_error;
    }
}
