/*
 * Binds the account-level profile response and builds its "profiles" array on first request, from
 * the raw JSON in mJson, as a list of Profile models.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;
import com.draratro.sie.http.model.list.JsonModelList;
import com.draratro.sie.http.model.list.ModelList;

public class Profiles extends JsonModel {
    public String uuid;
    @JsonProperty(from = "out_of_home")
    public boolean outOfHome;
    public String homeZipCode;

    @JsonIgnore
    private ModelList<Profile> mProfiles;

    public ModelList<Profile> getProfiles() {
        if (mProfiles == null) {
            // A missing or invalid "profiles" node makes mustBeValid throw. The error is
            // swallowed, so null is returned and the next call tries again.
            try {
                mProfiles = new JsonModelList<>(Profile.class, mJson.get("profiles").mustBeValid());
            } catch (JsonException e) {
            }
        }
        return mProfiles;
    }
}
