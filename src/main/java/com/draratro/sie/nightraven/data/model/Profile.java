/*
 * Binds one profile entry from JSON: id, name, birth date, gender and a primary flag. The binder
 * skips info, so it stays null until code sets it.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.draratro.sie.http.model.JsonModel;

public class Profile extends JsonModel {
    @JsonProperty(from = "profile_id")
    public int profileId;
    @JsonProperty(from = "profile_name")
    public String profileName;
    @JsonProperty(from = "date_of_birth")
    public String dateOfBirth;
    public String gender;
    @JsonProperty(from = "primary_profile")
    public boolean primaryProfile;

    @JsonIgnore()
    public ProfileInfo info;
}
