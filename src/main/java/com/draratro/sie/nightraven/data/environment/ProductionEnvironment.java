/*
 * Environment returning the production base URLs, which share their paths with NpEnvironment and
 * differ only in host. Request paths such as /auth2/token are appended directly, so these values
 * carry no trailing slash.
 */
package com.draratro.sie.nightraven.data.environment;

public class ProductionEnvironment implements Environment {
    @Override
    public String EPG() {
        return "https://epg.example/epg_service/service/v2";
    }

    @Override
    public String MEDIA_FW() {
        return "https://media-framework.example/media-framework/media/v2.1";
    }

    @Override
    public String USER() {
        return "https://user-ext.example/user_ext/ws/v2";
    }

    @Override
    public String USER_AUTH() {
        return "https://user-auth.example/user_auth/ws";
    }

    @Override
    public String VUDS() {
        return "https://userdata.example/v1/userdata";
    }
}
