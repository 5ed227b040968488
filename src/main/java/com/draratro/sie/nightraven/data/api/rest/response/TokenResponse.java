/*
 * Binds ApiResponse to a Token body with DefaultModel errors taken from the header.
 */
package com.draratro.sie.nightraven.data.api.rest.response;

import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.nightraven.data.model.Token;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TokenResponse extends ApiResponse<Token, DefaultModel> {
}
