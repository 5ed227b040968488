/*
 * Static messenger between the app's web-view video player and the cast receiver: each action
 * builds a request message, sends it, and reports the outcome back through JsBridge's videoPlayer
 * or a callback. Receiver status passed to notifyPlaybackStatus updates the static position and
 * seekable-range fields, which seekBy and the heartbeat rely on. init must run before authorize,
 * loadMedia or the advertising poll, since they read authManager, authCache and appContext. play
 * records the airing now on the receiver in CastModule, so a repeat request for it is not resent.
 */
package com.syvelor.vue.recast;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.cache.TokenCache;
import com.syvelor.vue.auth.session.TokenRequests.RefreshTokenExecutor;
import com.syvelor.vue.core.model.MediaTypes.AdProvider;
import com.syvelor.vue.core.model.MediaTypes.StreamType;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.promise.FailCallback;
import com.syvelor.vue.promise.ThenCallback;
import com.syvelor.vue.recast.model.PlaybackItem;
import com.syvelor.vue.recast.model.PlaybackStatus;
import com.syvelor.vue.recast.model.Progress;
import com.syvelor.vue.recast.model.SeekableRange;
import com.syvelor.vue.recast.sender.request.AuthRequestMessage;
import com.syvelor.vue.recast.sender.request.GetAdPodsPropertyRequestMessage;
import com.syvelor.vue.recast.sender.request.GetPlaybackItemPropertyRequestMessage;
import com.syvelor.vue.recast.sender.request.GetPlaybackStatusPropertyRequestMessage;
import com.syvelor.vue.recast.sender.request.PauseRequestMessage;
import com.syvelor.vue.recast.sender.request.PlayRequestMessage;
import com.syvelor.vue.recast.sender.request.ResumeRequestMessage;
import com.syvelor.vue.recast.sender.request.SeekRequestMessage;
import com.syvelor.vue.recast.sender.request.SetClosedCaptionPropertyRequestMessage;
import com.syvelor.vue.recast.sender.request.SetGetConfigurablesRequestMessage;
import com.syvelor.vue.recast.sender.response.AuthResponseMessage;
import com.syvelor.vue.recast.sender.response.GetAdPodsPropertyResponseMessage;
import com.syvelor.vue.recast.sender.response.GetPlaybackItemPropertyResponseMessage;
import com.syvelor.vue.recast.sender.response.GetPlaybackStatusPropertyResponseMessage;
import com.syvelor.vue.recast.sender.response.Listener;
import com.syvelor.vue.recast.sender.response.PauseResponseMessage;
import com.syvelor.vue.recast.sender.response.PlayResponseMessage;
import com.syvelor.vue.recast.sender.response.ResumeResponseMessage;
import com.syvelor.vue.recast.sender.response.SeekResponseMessage;
import com.syvelor.vue.recast.sender.response.SetGetConfigurablesResponseMessage;
import com.syvelor.vue.webview.bridge.JsBridge;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ReceiverMsgManager {
	private static final String TAG = ReceiverMsgManager.class.getSimpleName();
	
	/**
	 * Callback types that hand receiver replies back; each method below sets which argument is
	 * null or false on failure.
	 */
	interface AsyncTaskStringBoolResult { void onDone(String first, Boolean second); }
	interface AsyncTaskBooleanResult { void onDone(boolean success); }
	interface AsyncTaskStringResult { void onDone(String result); }
	interface AsyncTaskPlaybackStatusResult { void onDone(PlaybackStatus result); }
	
	/**
	 * Seconds, rounded from the last status; written only by notifyPlaybackStatus and read by
	 * seekBy.
	 */
	private static int currentTime = 0;
	private static int seekableStartTime = 0;
	private static int seekableEndTime = 0;
	
	private static AuthManager authManager;
	private static TokenCache authCache;
	private static Context appContext;

	private static Gson gson = new Gson();
	private static final JsonParser jsonParser = new JsonParser();

	private static boolean heartBeatsEnabled = true;
	/**
	 * Refreshed from the advertising ID info every 30 s while that lookup keeps succeeding; stays
	 * false until the first result.
	 */
	public static boolean limitAdTracking = false;
	
	/**
	 * Set by play before sending; notifyPlaybackStatus ignores status until this or
	 * CastModule.currentAiring is non-null.
	 */
	public static PlayRequestMessage lastPlayRequest;
	
	public static void init(AuthManager auth, Activity creator){
		authManager = auth;
		appContext = creator.getApplicationContext();
		// The application context, not the activity, is stored, so these static fields do not keep
		// the activity alive.
		authCache = new TokenCache(appContext);
		
		// Starts the repeating limit-ad-tracking lookup.
		new GetAdvertisingSettingTask().execute();
	}

	public static void notifyPlaybackStatus(PlaybackStatus details){
		if(lastPlayRequest == null && CastModule.currentAiring == null){
			return;
		}
		
		// update local variables (for heartbeats)
		Progress progress = details.progress;
		String presentationTimeUTCWithDateChange = progress.currentTimePDT;
		// These fields are set before the try, so its catch covers only the time formatting and
		// the heartbeat.
		currentTime = Math.round(progress.currentTime);
		SeekableRange seekableRange = details.seekableRange;
		// A missing range bound counts as 0.
		seekableStartTime = seekableRange.start!=null?Math.round(seekableRange.start):0;
		seekableEndTime = seekableRange.end!=null?Math.round(seekableRange.end):0;

		try {
			// Example: a seekable range from 100 to 3700 gives a duration of 3600.
			int duration = seekableEndTime - seekableStartTime;

			String presentationTime = null;
			if(presentationTimeUTCWithDateChange != null){
				// The receiver's time has a 'T' between date and time; swapping it for a space
				// lets the pattern below parse it.
				presentationTimeUTCWithDateChange = presentationTimeUTCWithDateChange.replace("T", " ");
				Logger2.info(TAG, "Current presentation time (UTC): " + presentationTimeUTCWithDateChange);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date dateTime = sdf.parse(presentationTimeUTCWithDateChange);
				// The text is parsed as UTC, then the same formatter is switched to the device's
				// default zone, so the output is local time in the same pattern.
				sdf.setTimeZone(Calendar.getInstance().getTimeZone());
				presentationTime = sdf.format(dateTime);
			}

			int lastPlayPosition = 0;
			// Live without start-over reports position relative to the seekable start: with start
			// 100 and currentTime 3650.4, (int)3550.4 gives 3550. Otherwise the rounded absolute
			// currentTime is used.
			if(details.live && !details.startOver){
				lastPlayPosition = (int)(details.progress.currentTime - seekableStartTime);
			} else{
				lastPlayPosition = currentTime;
			}

			// Disabling heartbeats stops only this callback; the position fields above are still
			// updated.
			if(heartBeatsEnabled){
				// The duration is passed as both the second and the last argument.
				JsBridge.getInstance().videoPlayer.onHeartbeat(
					lastPlayPosition,
					duration,
					presentationTime,
					0,
					null,
					0,
					null,
					1,
					null,
					duration);
			}
		} catch(Throwable e){
			Logger2.error(TAG, "Failed calculating play position: " + e.getMessage());
		}
	}
	
	public static void getAdPods(){
		new GetAdPodsPropertyRequestMessage().send(new Listener<GetAdPodsPropertyResponseMessage>(){
			@Override
			public void onResponse(GetAdPodsPropertyResponseMessage message) {
				String adPodsData = null;
				// Without a value the player is still notified, with null.
				if(message.value != null){
					adPodsData = gson.toJson(message.value);
				}
				
				JsBridge.getInstance().videoPlayer.onAdPodsReceived(adPodsData);
			}
			
			@Override
			public void onError(String errorType) {
				Logger2.error(TAG, "Failed fetching receiver's ad pods:" + (errorType == null ? "" : errorType));
			}
		});
	}
	
	static void authorize(final AsyncTaskBooleanResult callback){
		// The refresh token is read under the key "rt"; without it the callback reports false at
		// once and no token request is made.
		String rt = authCache.getSharedPreferencesString("rt");
		if(rt==null){
			Logger2.error(TAG, "Chromecast auth failed: Missing refresh token");
			callback.onDone(false);
			return;
		}
		
		// Exchanges the refresh token, passed to execute below, for a new token set in the
		// production environment; the receiver is then authorized with the access token plus
		// CastModule's duid and profileID.
		new RefreshTokenExecutor(authManager.getDelegate().getEnvironment("production")).then(new ThenCallback<JSONObject, Void>() {
			@Override
			public ThenCallback<JSONObject, Void> execute(JSONObject value) {
				String accessToken = null;
				try {
					// If the response has no access_token key, the callback is called with neither
					// true nor false.
					if(value.has("access_token")) {
						accessToken = value.getString("access_token");
						new AuthRequestMessage(
								accessToken,
								CastModule.duid,
								CastModule.profileID).
						send(new Listener<AuthResponseMessage>() {
							@Override
							public void onResponse(AuthResponseMessage message) {
								callback.onDone(true);
							}

							@Override
							public void onError(String errorType) {
								Logger2.error(TAG, "Chromecast auth failed: " + (errorType == null ? "N/A" : errorType));
								callback.onDone(false);
							}
						});
					}
				} catch (Exception e) {
					Logger2.error(TAG, "Chromecast auth failed: Missing access token: " + e.getMessage());
					callback.onDone(false);
				}
				return this;
			}
		}).fail(new FailCallback() {
			@Override
			public void fail(Exception e) {
				Logger2.error(TAG, "Chromecast auth failed: " + e.getMessage());
				callback.onDone(false);
			}
		}).execute(rt);
	}

	static void getPlaybackItem(final AsyncTaskStringBoolResult callback){
		new GetPlaybackItemPropertyRequestMessage().
			send(new Listener<GetPlaybackItemPropertyResponseMessage>(){

				@Override
				public void onResponse(GetPlaybackItemPropertyResponseMessage message) {
					if(message.value != null){
						// The second value is the inverse of isLive, so true means not live; an
						// empty value yields null for both.
						callback.onDone(message.value.airing.airing_id, !message.value.isLive);
					} else{
						callback.onDone(null, null);
					}
				}

				@Override
				public void onError(String errorType) {
					Logger2.error(TAG, "Failed getting receiver's playback item: " + (errorType == null ? "N/A" : errorType));
				}
		});
	}
	
	public static void getPlaybackStatus(final AsyncTaskPlaybackStatusResult callback){
		new GetPlaybackStatusPropertyRequestMessage().
		send(new Listener<GetPlaybackStatusPropertyResponseMessage>(){
			
			@Override
			public void onResponse(GetPlaybackStatusPropertyResponseMessage message) {
				if(message.value != null){
					callback.onDone(message.value);
				} else{
					callback.onDone(null);
				}
			}
			
			@Override
			public void onError(String errorType) {
				Logger2.error(TAG, "Failed getting receiver's playback status: " + (errorType == null ? "N/A" : errorType));
			}
		});
	}
	
	public static void seekBy(int seconds){
		// The target is currentTime plus the offset, capped at the seekable end but not raised to
		// the start: with currentTime 3650 and end 3700, +30 seeks to 3680 and +90 to 3700, while
		// a negative sum is sent as it is.
		int sum = currentTime + seconds;
		final float seekTime = Math.min(sum, seekableEndTime);
		new SeekRequestMessage(seekTime).send(new Listener<SeekResponseMessage>(){
			@Override
			public void onResponse(SeekResponseMessage message) {
				// After a successful seek the player is told the seek finished, and the receiver
				// is then asked to resume.
				JsBridge.getInstance().videoPlayer.onSeekComplete();
				new ResumeRequestMessage().send(new Listener<ResumeResponseMessage>(){
					@Override
					public void onResponse(ResumeResponseMessage message) {}
					@Override
					public void onError(String errorType) {
						Logger2.error(TAG, "Failed requesting receiver resume: " + (errorType == null ? "N/A" : errorType));
					}
				});
			}
			@Override
			public void onError(String errorType) {
				Logger2.error(TAG, "Failed requesting receiver seek (" + seconds + "s): " + (errorType == null ? "N/A" : errorType));
			}
		});
	}
	
	public static void play(
		final String url,
		final JSONObject program,
		final Integer offset,
		final StreamType videoType,
		final AdProvider daiMethod,
		final boolean isStartOverMode,
		final String hashedProfile){

        // A null offset is sent as 0, yet only a null offset allows the already-playing shortcut
        // below.
        int offsetValue = offset != null ? offset.intValue() : 0;

        String upcomingAiringID = null;

        try {
            JSONObject airing = program.getJSONObject("airing");
            upcomingAiringID = airing.getString("airing_id");

            // Same airing, same start-over mode and no explicit offset means the receiver already
            // shows this content, so only the player and the ad pods are refreshed and nothing is
            // sent.
            if(CastModule.currentAiring != null &&
                CastModule.currentAiring.equals(upcomingAiringID) &&
                CastModule.currentAiringIsStartOverMode == isStartOverMode &&
                offset == null) {
                // receiver is already playing airing
                JsBridge.getInstance().videoPlayer.onPlay();
                getAdPods();
                return;
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "Failed parsing airing ID: " + e.getMessage());
        }

        // The org.json program is re-parsed into a Gson JsonObject through its text form for the
        // message.
        JsonObject json = (JsonObject) jsonParser.parse(program.toString());

        // Stored before sending, so notifyPlaybackStatus accepts status even before the receiver
        // replies.
        lastPlayRequest =
			new PlayRequestMessage(
                json,
				offsetValue,
				daiMethod,
				videoType,
				isStartOverMode,
				hashedProfile);

        // Final copy for the listener, since upcomingAiringID is assigned more than once above.
        final String playingAiringID = upcomingAiringID;

        lastPlayRequest.send(new Listener<PlayResponseMessage>() {
            @Override
            public void onResponse(PlayResponseMessage message) {
                CastModule.currentAiring = playingAiringID;
                CastModule.currentAiringIsStartOverMode = isStartOverMode;

                // Receivers whose build ID begins with "4." skip the Cast media load; all others,
                // including a null build ID, get loadMedia with the URL and offset.
                if (!(CastModule.session.buildId != null &&
                    CastModule.session.buildId.startsWith("4."))) {
                    loadMedia(url, offset);
                }
                
                // A remembered caption choice is re-sent after each new play; null means none was
                // set.
                Boolean isClosedCaptionOn = CastModule.isClosedCaptionOn;
                if(isClosedCaptionOn != null){
                    setClosedCaption(isClosedCaptionOn);
                }
            }

            @Override
            public void onError(String errorType) {
                Logger2.error(TAG, "Failed sending play message: " + errorType);
            }
        });
    }

	public static void setGetConfigurables(String configurables, final AsyncTaskStringResult callback) {
		new SetGetConfigurablesRequestMessage(configurables).
		send(new Listener<SetGetConfigurablesResponseMessage>(){
			@Override
			public void onResponse(SetGetConfigurablesResponseMessage message) {
                // On error this only prints to stderr and never calls the callback.
                callback.onDone(message.configurables.toString());
			}

			@Override
			public void onError(String errorType) {
				System.err.println("Failed reading cast configurables: " + errorType);
			}
		});
	}
	
	public static void resume() {
		new ResumeRequestMessage().send(new Listener<ResumeResponseMessage>(){
			@Override
			public void onResponse(ResumeResponseMessage message) {
				JsBridge.getInstance().videoPlayer.onPlay();
			}
			
			@Override
			public void onError(String errorType) {
				Logger2.error(TAG, "Failed requesting receiver resume: " + (errorType == null ? "N/A" : errorType));
			}
		});
	}
	
	public static void pause() {
		new PauseRequestMessage().send(new Listener<PauseResponseMessage>(){
			@Override
			public void onResponse(PauseResponseMessage message) {
                // playbackState is set before the player is told it paused.
                VueCastSession.playbackState = "Pause";
				JsBridge.getInstance().videoPlayer.onPause();
			}
			
			@Override
			public void onError(String errorType) {
				Logger2.error(TAG, "Failed requesting receiver pause: " + (errorType == null ? "N/A" : errorType));
			}
		});
	}
	
	public static void setClosedCaption(boolean enabled){
		// Sent without a listener, so neither success nor failure is reported.
		new SetClosedCaptionPropertyRequestMessage(enabled).send();
	}

	/**
	 * Loads the URL as an HLS buffered stream with fixed title text, without autoplay. The offset
	 * is in seconds and the Cast play position in milliseconds; null becomes 0.
	 */
	private static void loadMedia(String url, Integer offset) {
		MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

		movieMetadata.putString(MediaMetadata.KEY_TITLE, "The title");
		movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "The subtitle");
		
		MediaInfo mediaInfo = new MediaInfo.Builder(url)
				.setContentType("application/vnd.apple.mpegurl")
				.setMetadata(movieMetadata)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.build();

		// Uses the shared CastContext with the context stored by init, and the session current at
		// call time.
		CastContext castContext = CastContext.getSharedInstance(appContext);
		SessionManager sessionManager = castContext.getSessionManager();
        CastSession session = sessionManager.getCurrentCastSession();
        RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();

        // The long literal makes the multiplication use long arithmetic: an offset of 90 becomes
        // 90000 ms.
        remoteMediaClient.load(mediaInfo, false, offset == null ? 0 : offset * 1000L);
	}
	
	public static void setHeartBeatsEnabled(boolean enable){
		// Gates only the heartbeat callback in notifyPlaybackStatus.
		ReceiverMsgManager.heartBeatsEnabled = enable;
	}
	
	/**
	 * Reads the advertising ID info off the main thread and reschedules itself after each
	 * successful read.
	 */
	private static class GetAdvertisingSettingTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
		@Override
		protected AdvertisingIdClient.Info doInBackground(Void... params) {
			try {
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
				return info;
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(AdvertisingIdClient.Info info){
			if(info != null){
				limitAdTracking = info.isLimitAdTrackingEnabled();
				
				// onPostExecute runs on the main thread, so this Handler starts the next task
				// there 30000 ms later; polling repeats every 30 s while each lookup succeeds.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new GetAdvertisingSettingTask().execute();
					}
				}, 30000);
			}
		}
	}
}
