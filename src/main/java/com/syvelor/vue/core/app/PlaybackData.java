/*
 * Mutable holder with public fields only: each object field starts null and airingIndex starts at
 * 0 until a caller assigns it. No field is checked against, or kept in step with, any other.
 */
package com.syvelor.vue.core.app;

import com.draratro.sie.nightraven.data.model.ChannelMetadataList;
import com.draratro.sie.nightraven.data.model.McidEvent;
import com.draratro.sie.nightraven.data.model.Profile;
import com.draratro.sie.nightraven.data.model.Profiles;
import com.draratro.sie.nightraven.data.model.Program;
import com.draratro.sie.nightraven.data.model.Stream;
import com.draratro.sie.nightraven.data.model.Token;

/**
 * This object will hold all the retrieved meta data while getting ready to playback media.
 */
public class PlaybackData {
	
	public Program program;
	
	public ChannelMetadataList channelMetadata;

	public Token token;
	
	public Stream stream;
    public McidEvent mcid;
    public String reqPayload;
	
	public Profiles profiles;
	
	public Profile profile;
	
	/**
	 * Same Stream type as stream, held as a separate field.
	 */
	public Stream streamMetadata;

	public int airingIndex;
}
