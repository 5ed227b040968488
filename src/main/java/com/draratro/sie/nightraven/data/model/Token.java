/*
 * Binds a session token response: user and session ids, profile and user existence flags, current
 * and home DMA and ZIP codes, status, interval and an expiry string. Location availability is not
 * bound directly. getLocationAvailability converts the "location_availability" node on first call,
 * then caches the result.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;

public class Token extends JsonModel {
    public String uuid;
    @JsonProperty(from = "session_id")
    public String sessionId;
    @JsonProperty(from = "profiles_exist")
    public boolean profilesExist;
    @JsonProperty(from = "user_exists")
    public boolean userExists;
    @JsonProperty(from = "out_of_dma")
    public boolean outOfDma;
    @JsonProperty(from = "out_of_dma_30")
    public boolean outOfDma30;
    @JsonProperty(from = "dma_code")
    public String dmaCode;
    @JsonProperty(from = "dma_code_home")
    public String dmaCodeHome;
    @JsonProperty(from = "zip_code")
    public String zipCode;
    @JsonProperty(from = "zip_code_home")
    public String zipCodeHome;
    @JsonProperty(from = "status_id")
    public int statusId;
    public String status;
    public int interval;
    @JsonIgnore
    private Availability mLocationAvailability;
    @JsonProperty(from = "expiry_date")
    public String expiryDate;

    public Availability getLocationAvailability() {
        if (mLocationAvailability == null) {
            try {
                // A missing node makes mustBeValid throw. The error is swallowed, so null is
                // returned and the next call tries again.
                Any any = mJson.get("location_availability").mustBeValid();
                mLocationAvailability = any.as(Availability.class);
                // Calling setJson after as() gives the model its raw node too, as the list models
                // do for nested objects.
                mLocationAvailability.setJson(any);
            } catch (JsonException e) {
            }
        }
        return mLocationAvailability;
    }
}
