/*
 * Environment that points each service at its development host. It returns the same paths as
 * ProductionEnvironment under different host names, so swapping one for the other changes only the
 * hosts that requests reach.
 */
package com.draratro.sie.nightraven.data.environment;

public class NpEnvironment implements Environment {

    @Override
    public String EPG() {
        return "https://epg.dev.example/epg_service/service/v2";
    }

    @Override
    public String MEDIA_FW() {
        return "https://media-framework.dev.example/media-framework/media/v2.1";
    }

    @Override
    public String USER() {
        return "https://user-ext.dev.example/user_ext/ws/v2";
    }

    @Override
    public String USER_AUTH() {
        return "https://user-auth.dev.example/user_auth/ws";
    }

    @Override
    public String VUDS() {
        return "https://userdata.dev.example/v1/userdata";
    }
}
