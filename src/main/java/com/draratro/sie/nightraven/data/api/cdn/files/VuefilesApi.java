/*
 * Builds cached JSON requests to a CDN file host, for channel metadata and for per-channel stream
 * descriptors. The enums supply URL path segments through toString, so string concatenation
 * inserts their lowercase value rather than the constant name. Version, environment and platform
 * together choose one JSON file. Channel metadata is parsed by ChannelMetadataResponse, which maps
 * the whole document itself, while stream files reuse MediaRequests.StreamResponse.
 */
package com.draratro.sie.nightraven.data.api.cdn.files;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.http.model.ResponseModel;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.http.request.impl.JsonRequest;
import com.draratro.sie.nightraven.data.api.rest.service.media.MediaRequests;
import com.draratro.sie.nightraven.data.model.ChannelMetadataList;
import com.draratro.sie.nightraven.data.model.Stream;

@SuppressWarnings({"WeakerAccess", "unused"})
public class VuefilesApi {
	
	// toString returns the path segment, and the URL builders below rely on it when they
	// concatenate env.
	public enum Environment2 {
		PROD("prod"), STAGING("staging");
		
		public String name;
		
		Environment2(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
	}
	
	public enum Platform {
		FIRE_TV("firetv"), ANDROID_TV("android_tv");
		
		public String name;
		
		Platform(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
	}
	
	public static class ChannelMetadataUrls {
		
		/**
		 * Defaults the version to "1.01"; for example PROD and FIRE_TV give
		 * .../gacfg/prod/1.01/channel/firetv.json.
		 */
		public static RequestBuilder<ChannelMetadataList, DefaultModel> get(Environment2 env, Platform platform) {
			return get("1.01", env, platform);
		}
		
		public static RequestBuilder<ChannelMetadataList, DefaultModel> get(String version, Environment2 env, Platform platform) {
			return new JsonRequest<ChannelMetadataList, DefaultModel>()
					.url("https://files.cdn.example/gacfg/" + env + "/" + version + "/channel/" + platform + ".json")
					.cached()
					.type(ChannelMetadataResponse.class)
					.errorType(DefaultModel.class);
		}
		
	}
	
	// Maps the root JSON node straight to ChannelMetadataList instead of using the header/body
	// envelope that ApiResponse reads.
	public static final class ChannelMetadataResponse extends ResponseModel<ChannelMetadataList, DefaultModel> {
		@JsonIgnore
		private ChannelMetadataList model;
		
		@Override
		@JsonIgnore
		public ChannelMetadataList getModel() {
			return model;
		}
		
		@Override
		public void setJson(Any json) {
			super.setJson(json);
			try {
				// If mapping throws JsonException, the exception is swallowed and model keeps its
				// previous value (null on the first call), and getModel returns that value.
				model = (json != null) ? json.as(ChannelMetadataList.class) : null;
				// Passes the same root node on to the model as well.
				if(model != null) model.setJson(json);
			} catch (JsonException ignored) {
			}
		}
		
		@Override
		@JsonIgnore
		public DefaultModel getErrorModel(Class<DefaultModel> errorClazz) {
			// Always null, because this class reads no error section from the file.
			return null;
		}
		
	}
	
	public static class StreamUrls {
		
		/**
		 * For example, channel 42 with CHANNEL, version "1.01", STAGING and ANDROID_TV gives
		 * .../vmf/staging/1.01/stream/channel/42/client/android_tv.json.
		 */
		public static RequestBuilder<Stream, DefaultModel> get(int epgChannelId, StreamType streamType, String version, Environment2 env, Platform platform) {
			return new JsonRequest<Stream, DefaultModel>()
					.url("https://files.cdn.example/vmf/" + env + "/" + version + "/stream/" + streamType + "/" + epgChannelId + "/client/" + platform + ".json")
					.cached()
					.type(MediaRequests.StreamResponse.class)
					.errorType(DefaultModel.class);
		}
		
		public enum StreamType {
			AIRING("airing"),
			CHANNEL("channel");
			
			public String name;
			
			StreamType(String name) {
				this.name = name;
			}
			
			@Override
			public String toString() {
				return name;
			}
		}
		
	}
	
}
