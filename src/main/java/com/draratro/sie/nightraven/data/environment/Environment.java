/*
 * Supplies the base URLs of the backend services, which request builders append their paths to.
 */
package com.draratro.sie.nightraven.data.environment;

public interface Environment {
    String EPG();
    String MEDIA_FW();
    String USER_AUTH();
    String USER();
    String VUDS();
}
