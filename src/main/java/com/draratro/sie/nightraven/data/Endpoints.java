/*
 * Groups request classes under short nested names. Each nested class is empty and only subclasses
 * one request class, so that class's inherited static builders can be called through Endpoints.
 */
package com.draratro.sie.nightraven.data;

import com.draratro.sie.nightraven.data.api.rest.service.user.profile.ProfileRequest;
import com.draratro.sie.nightraven.data.api.rest.service.user.auth.TokenRequest;
import com.draratro.sie.nightraven.data.api.rest.service.epg.details.EpgDetailsRequests;
import com.draratro.sie.nightraven.data.api.rest.service.epg.live.LiveEpgRequests;
import com.draratro.sie.nightraven.data.api.rest.service.media.MediaRequests;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Endpoints {
	
	// Its members come from TokenRequest.
	public static class LiveEpgService extends TokenRequest {
	}
	
	public static class MediaService extends MediaRequests {
	}
	
	public static class EpgDetailsService extends EpgDetailsRequests {
	}
	
	public static class ChannelService extends ProfileRequest {
	}
	
	// Gives access to the live EPG builders such as currentProgram, which it inherits from
	// LiveEpgRequests.
	public static class ProfileService extends LiveEpgRequests {
	}
	
}
