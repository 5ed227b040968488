/*
 * A JSON-backed model that adds nothing to what JsonModel provides.
 */
package com.draratro.sie.nightraven.data.model;

import com.draratro.sie.http.model.JsonModel;

public class ProfileInfo extends JsonModel {
}
