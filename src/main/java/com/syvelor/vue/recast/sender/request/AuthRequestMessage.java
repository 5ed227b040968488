/*
 * Outbound authParams request carrying the token, duid and profile id. The constructor never sets
 * gender or age, so Gson sends age as 0 and omits gender while it is null.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.AuthResponseMessage;

public class AuthRequestMessage extends RequestMessage<AuthResponseMessage> {

    public String access_token;
    public String duid;
    public Integer profileId;
    public String gender;
    public int age;

    public AuthRequestMessage(String authToken, String duid, Integer profileId) {
        super("authParams", AuthResponseMessage.class);
        this.access_token = authToken;
        this.duid = duid;
        this.profileId = profileId;
    }
}
