package com.syvelor.vue.ui;

import com.syvelor.vue.core.app.PlaybackData;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups shared UI types: a fixed list of key names, a playback data module type, a
 * success-or-failure callback, load stages and error codes.
 */
public interface UiContracts {

    class KEYS {
        /**
         * Public mutable list, filled with nine key names by the static initializer when KEYS is
         * first used.
         */
        public static List<String> values = new ArrayList<>();

        static {
            values.add("action");
            values.add("airing_id");
            values.add("card_type");
            values.add("channel_id");
            values.add("channel_name");
            values.add("profile_id");
            values.add("program_id");
            values.add("prog_title");
            values.add("sentv_type");
        }
    }

    class BaseModule extends PlaybackData {
    }

    /**
     * Callback that receives either a BaseModule on success or an ErrorCode on failure.
     */
    interface Listener2 {
        void onSuccess(BaseModule data);
        void onFail(ErrorCode error);
    }

    enum LoadState {
        INIT,
        LOGIN,
        TOKEN,
        PROFILES,
        PROFILE,
        STREAM,
        DESTROYED
    }

    enum ErrorCode {

        UNSUPPORTED_PARAMETERS,
        INVALID_PARAMETERS,
        AUTH_FAILED,
        TOKEN_FAILED,

        NO_PROFILES,
        CHANNEL_CURRENT_PROGRAM_FAILED,
        PROFILE_LIST_FAILED,
        MCID,

        PROFILE_GET_FAILED,
        PROGRAM_GET_FAILED,
        NO_AIRINGS,
        STREAM_GET_FAILED,
        IMA_ERROR,
        CSID,
        AUTH_UNAVAILABLE
    }
}
