/*
 * Turns a "play" request held in a bundle into a playable result by chaining asynchronous calls:
 * login, access token, profile list, the chosen profile, then the program (directly or through a
 * channel's current program), then the stream, which may be merged with stream metadata. Each step
 * stores its piece in the shared mResult and, when it succeeds, calls the next step. A failure
 * anywhere reports an error code through fail(), and the listener hears at most once per run.
 * Every step first returns if mState is DESTROYED, so destroy() silences callbacks still in
 * flight. instance() hands out one shared object; resolve() starts a run, and success() or fail()
 * put the state back to INIT.
 */
package com.syvelor.vue.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.DuidGenerator;
import com.syvelor.vue.core.app.LoadingView;
import com.syvelor.vue.core.app.Pausable;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.oauth.OAuthTokens;
import com.draratro.sie.http.Http;
import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.http.model.list.ModelList;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.net.response.ApiResult;
import com.draratro.sie.nightraven.data.Endpoints;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.environment.NpEnvironment;
import com.draratro.sie.nightraven.data.api.cdn.files.VuefilesApi;
import com.draratro.sie.nightraven.data.model.Airing;
import com.draratro.sie.nightraven.data.model.ChannelMetadataList;
import com.draratro.sie.nightraven.data.model.Profile;
import com.draratro.sie.nightraven.data.model.Profiles;
import com.draratro.sie.nightraven.data.model.Program;
import com.draratro.sie.nightraven.data.model.Stream;
import com.draratro.sie.nightraven.data.model.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PlaybackResolver extends WebAppIntentHandler {

    public static final String TAG = PlaybackResolver.class.getName();

    /**
     * Platform and environment sent with the CDN file requests for channel metadata and stream
     * metadata.
     */
    private static final VuefilesApi.Platform mPlatform = VuefilesApi.Platform.ANDROID_TV;
    private static final VuefilesApi.Environment2 mMetadataEnvironment = VuefilesApi.Environment2.PROD;
    /**
     * Environment passed to every Endpoints service call.
     */
    private static final Environment environment = new NpEnvironment();

    /**
     * Shared instance created by instance() and cleared by destroy().
     */
    private static PlaybackResolver instance;

    /**
     * Device ID read in resolve() and sent with the token request.
     */
    private String mDeviceId;
    /**
     * Collects the token, profiles, profile, program, channel metadata, stream and airing index
     * across the chain, and goes to the listener on success. Each resolve() replaces it.
     */
    private UiContracts.BaseModule mResult;
    /**
     * Extras of the current request. Later steps read profile_id, channel_id, program_id and
     * airing_id from it again.
     */
    private Bundle mBundle;
    /**
     * Receives the single outcome of a run. It is cleared after success or fail so that later
     * callbacks cannot report a second time.
     */
    private UiContracts.Listener2 mListener;
    /**
     * INIT when idle, a step name while a run is going, and DESTROYED once destroy() has run.
     * Every step and callback checks it before doing anything.
     */
    private UiContracts.LoadState mState = UiContracts.LoadState.INIT;
    /**
     * True only when the request named a channel without a program or airing. stream(Program)
     * clears it when no live airing exists, which switches the stream request from channel ID to
     * airing ID.
     */
    private boolean isChannel;
    /**
     * Sentinel placed in both ima() slots. It is compared by identity so that "not answered yet"
     * can be told apart from a real result, including a null one.
     */
    private static final ApiResult<Stream,DefaultModel> mPendingResponse = new ApiResult<Stream,DefaultModel>(null, null);

    /**
     * Returns 0 for anything that is not an int, such as "abc", "" or null (Integer.parseInt
     * throws NumberFormatException for null too). A bad ID therefore becomes request ID 0 instead
     * of an exception.
     */
    private int parseIntSafely(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Creates the instance lazily. After destroy(), the next call makes a fresh one in the INIT
     * state.
     */
    public static PlaybackResolver instance() {
        if (instance == null) {
            instance = new PlaybackResolver();
        }
        return instance;
    }

    /**
     * Marks the old instance DESTROYED instead of just dropping it, because its pending request
     * callbacks still refer to it. Their DESTROYED checks make them return without calling the
     * listener.
     */
    public static void destroy() {
        if (instance != null) {
            instance.mListener = null;
            instance.mState = UiContracts.LoadState.DESTROYED;
            instance = null;
        }
    }

    /**
     * True during any step of a run and also after destroy(); false only when idle. resolve() does
     * not consult it, so callers decide whether to start a new run.
     */
    public boolean inProgress() {
        return mState != UiContracts.LoadState.INIT;
    }

    /**
     * Returns true and starts a run only when action equals "play" ignoring case and at least one
     * of channel_id, program_id or airing_id is present. Otherwise it returns false without
     * touching state. For example, action "PLAY" with only airing_id "42" returns true, but
     * program() later fails with INVALID_PARAMETERS because it needs a channel or program ID.
     */
    public boolean resolve(Context context, Bundle bundle, UiContracts.Listener2 listener) {
        if (bundle != null && mState != UiContracts.LoadState.DESTROYED) {
            try {
                // The result is not used; any failure here is ignored.
                getWebAppUri(bundle);
            } catch (Exception e) {
            }

            String action = bundle.getString("action");
            Logger2.info(TAG, "resolve: " + action);
            if (action != null && action.equalsIgnoreCase("play")) {
                String channelId = bundle.getString("channel_id");
                String programId = bundle.getString("program_id");
                String airingId  = bundle.getString("airing_id");
                if (channelId != null || programId != null || airingId != null) {
                    // Channel mode applies only to a bare channel_id; channel_id together with
                    // program_id is not channel mode.
                    isChannel = channelId != null && programId == null && airingId == null;
                    mBundle = bundle;
                    mDeviceId = DuidGenerator.getDUID(context);
                    mListener = listener;
                    mResult = new UiContracts.BaseModule();
                    // Http is initialized here because login() and every later step issue requests
                    // through it.
                    Http.init(context, 1048576, 1);
                    login();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always reports the event as consumed, including key-up events and unhandled keys. On
     * key-down, Enter, D-pad center and gamepad A toggle pause, and any other key shows the
     * loading view.
     */
    public boolean onKeyEvent(KeyEvent event, Pausable pausable, LoadingView loadingView) {
        boolean consumed = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                    pausable.togglePause();
                    break;
                default:
                    loadingView.showLoading(true);
                    break;
            }
        }
        return consumed;
    }

    /**
     * Delivers mResult once, then drops the listener and returns to INIT so the instance can
     * accept another resolve().
     */
    private void success() {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "success");
        if (mListener != null) {
            mListener.onSuccess(mResult);
        }
        mListener = null;
        mState = UiContracts.LoadState.INIT;
    }

    /**
     * Works like success(), with the same single delivery and reset, but passes an error code
     * instead.
     */
    private void fail(UiContracts.ErrorCode error) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "fail: " + error);
        if (mListener != null) {
            mListener.onFail(error);
        }
        mListener = null;
        mState = UiContracts.LoadState.INIT;
    }

    /**
     * Fails with AUTH_UNAVAILABLE when no AuthManager exists. Otherwise it logs in and moves on to
     * token() when login succeeds.
     */
    private void login() {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "login");
        AuthManager auth = AuthManager.getInstance();
        if (auth == null) {
            fail(UiContracts.ErrorCode.AUTH_UNAVAILABLE);
            return;
        }
        mState = UiContracts.LoadState.LOGIN;

        auth.login("production", true, new OAuthTokens.AbstractCallback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                token();
            }

            @Override
            public void fail(AuthException error) {
                PlaybackResolver.this.fail(UiContracts.ErrorCode.AUTH_FAILED);
            }
        });
    }

    /**
     * Uses the access token cached by the login that just finished. A token whose profilesExist
     * flag is false ends the run with NO_PROFILES.
     */
    private void token() {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "token");
        AuthManager auth = AuthManager.getInstance();
        if (auth == null) {
            fail(UiContracts.ErrorCode.AUTH_UNAVAILABLE);
            return;
        }
        mState = UiContracts.LoadState.TOKEN;

        Endpoints.LiveEpgService.get(environment, mDeviceId, "android_tv", auth.getCachedAccessToken().value()).onSuccess(new
                RequestBuilder.ResponseCallback<Token, DefaultModel>() {
                    @Override
                    public void onResponse(ApiResult<Token, DefaultModel> result) {
                        if (result != null && result.model != null && result.model.profilesExist) {

                            // The reqPayload comes back as a response header.
                            if (result.response != null) {
                                mResult.reqPayload = result.response.headers.get("reqPayload");
                            }
                            mResult.token = result.model;
                            profiles();
                        } else {
                            fail(UiContracts.ErrorCode.NO_PROFILES);
                        }
                    }
                }).onError(new RequestBuilder.ResponseCallback<Token, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Token, DefaultModel> result) {
                fail(UiContracts.ErrorCode.TOKEN_FAILED);
            }
        }).execute();
    }

    /**
     * Fetches the profile list, picks one profile and passes it on through mcid().
     */
    private void profiles() {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "profiles");
        mState = UiContracts.LoadState.PROFILES;

        Endpoints.ChannelService.get(environment).onSuccess(new RequestBuilder.ResponseCallback<Profiles, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Profiles, DefaultModel> result) {
                if (result != null && result.model != null) {
                    mResult.profiles = result.model;

                    // The reqPayload comes back as a response header.
                    if (result.response != null) {
                        mResult.reqPayload = result.response.headers.get("reqPayload");
                    }
                    ModelList<Profile> profiles = result.model.getProfiles();
                    // An empty or missing list ends the run the same way a failed request does.
                    if (profiles != null && profiles.size() != 0) {
                        Profile selectedProfile = null;
                        String bundleProfileId = mBundle.getString("profile_id");
                        int count = profiles.size();
                        // A profile whose ID text equals profile_id wins and stops the loop.
                        // Otherwise the last primary profile seen is used, and failing that the
                        // first profile. Example: with profiles 5 (primary) and 7, profile_id "7"
                        // gives 7, a missing profile_id gives 5, and "07" does not match 7, so it
                        // also gives 5.
                        for (int i = 0; i < count; i++) {
                            Profile p = profiles.get(i);
                            if (p.primaryProfile) {
                                selectedProfile = p;
                            }
                            if (("" + p.profileId).equals(bundleProfileId)) {
                                selectedProfile = p;
                                break;
                            }
                        }
                        if (selectedProfile == null) {
                            selectedProfile = profiles.get(0);
                        }
                        mcid(selectedProfile);
                    } else {
                        fail(UiContracts.ErrorCode.PROFILE_LIST_FAILED);
                    }
                } else {
                    fail(UiContracts.ErrorCode.PROFILE_LIST_FAILED);
                }
            }
        }).onError(new RequestBuilder.ResponseCallback<Profiles, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Profiles, DefaultModel> result) {
                fail(UiContracts.ErrorCode.PROFILE_LIST_FAILED);
            }
        }).execute();
    }

    /**
     * Only logs and forwards to profile(), but it keeps its own DESTROYED check like every other
     * step.
     */
    private void mcid(final Profile profile) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "mcid");
        profile(profile);
    }

    /**
     * Replaces the list entry with the full profile returned by the service, then moves on to
     * program().
     */
    private void profile(final Profile profile) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "profile(" + profile.profileId + ")");
        mState = UiContracts.LoadState.PROFILE;

        Endpoints.ChannelService.info(environment, profile).onSuccess(new RequestBuilder.ResponseCallback<Profile, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Profile, DefaultModel> result) {
                if (result != null && result.model != null) {

                    // The reqPayload comes back as a response header.
                    if (result.response != null) {
                        mResult.reqPayload = result.response.headers.get("reqPayload");
                    }
                    mResult.profile = result.model;
                    program();
                } else {
                    fail(UiContracts.ErrorCode.PROFILE_GET_FAILED);
                }
            }
        }).onError(new RequestBuilder.ResponseCallback<Profile, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Profile, DefaultModel> result) {
                fail(UiContracts.ErrorCode.PROFILE_GET_FAILED);
            }
        }).execute();
    }

    /**
     * Chooses the content path from the bundle. channel_id wins over program_id, and airing_id is
     * used only on the program path. Example: channel_id "3" with airing_id "9" resolves channel
     * 3's current program and ignores "9".
     */
    private void program() {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        mState = UiContracts.LoadState.STREAM;

        String channelId = mBundle.getString("channel_id");
        String programId = mBundle.getString("program_id");
        String airingId  = mBundle.getString("airing_id");

        Logger2.info(TAG, String.format("program(channelId: %s, programId: %s, airingId: %s)", channelId, programId, airingId));

        if (channelId != null) {
            channel(channelId);
        } else if (programId != null) {
            program(programId, airingId);
        } else {
            fail(UiContracts.ErrorCode.INVALID_PARAMETERS);
        }
    }

    /**
     * Stores the channel's current program in mResult.program before calling program(id, null).
     * That stored value makes program(...) skip its own details request.
     */
    private void channel(String channelId) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "channel(" + channelId + ")");

        Endpoints.ProfileService.currentProgram(environment, parseIntSafely(channelId)).onSuccess(new RequestBuilder.ResponseCallback<Program, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Program, DefaultModel> result) {
                if (result != null && result.model != null) {
                    Program program = result.model;
                    mResult.program = program;
                    program("" +program.id, null);
                } else {
                    fail(UiContracts.ErrorCode.CHANNEL_CURRENT_PROGRAM_FAILED);
                }
            }
        }).onError(new RequestBuilder.ResponseCallback<Program, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Program, DefaultModel> result) {
                fail(UiContracts.ErrorCode.CHANNEL_CURRENT_PROGRAM_FAILED);
            }
        }).execute();
    }

    /**
     * Waits for two answers before streaming: the channel metadata list and the program details.
     * The metadata answer counts even when it is an error or null, so metadata is optional. A
     * failed details request ends the run, and the counter never reaches 2.
     */
    private void program(final String programId, final String airingId) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "program(" + programId + ", " + airingId + ")");

        // A CopyOnWriteArrayList keeps add and size consistent even if the two callbacks run on
        // different threads.
        final List<ApiResult> responses = new CopyOnWriteArrayList<>();
        final RequestBuilder.ResponseCallback onDone = new RequestBuilder.ResponseCallback() {
            @Override
            public void onResponse(ApiResult result) {
                responses.add(result);
                // Continue once both the channel metadata and the program are in.
                if (responses.size() == 2) {
                    // An explicit airing_id is used as given; without one, stream(Program) picks
                    // an airing from the program.
                    if (airingId != null) {
                        stream(mResult.program, parseIntSafely(airingId));
                    } else {
                        stream(mResult.program);
                    }
                }
            }
        };

        VuefilesApi.ChannelMetadataUrls.get(mMetadataEnvironment, mPlatform).onSuccess(new RequestBuilder.ResponseCallback<ChannelMetadataList, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<ChannelMetadataList, DefaultModel> result) {
                if (result != null) {
                    mResult.channelMetadata = result.model;
                }
                onDone.onResponse(result);
            }
        }).onError(new RequestBuilder.ResponseCallback<ChannelMetadataList, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<ChannelMetadataList, DefaultModel> result) {
                onDone.onResponse(result);
            }
        }).execute();

        // If we already have the program metadata, there's no reason to execute this request again.
        if (mResult.program != null) {
            // Counts the program slot as filled with null, so the metadata answer alone completes
            // the pair.
            onDone.onResponse(null);
            return;
        }

        RequestBuilder<Program, DefaultModel> request = null;
        // When an airing ID is given, it narrows the details request to that airing.
        if (airingId != null) {
            request = Endpoints.EpgDetailsService.details(environment, parseIntSafely(programId), parseIntSafely(airingId));
        } else {
            request = Endpoints.EpgDetailsService.details(environment, parseIntSafely(programId));
        }

        RequestBuilder.ResponseCallback<Program, DefaultModel> cb = new RequestBuilder.ResponseCallback<Program, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Program, DefaultModel> result) {
                if (result != null && result.model != null) {
                    mResult.program = result.model;
                    onDone.onResponse(result);
                } else {
                    fail(UiContracts.ErrorCode.PROGRAM_GET_FAILED);
                }
            }
        };

        request.onSuccess(cb).onError(new RequestBuilder.ResponseCallback<Program, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Program, DefaultModel> result) {
                Logger2.info(TAG, result.error + "");
                fail(UiContracts.ErrorCode.PROGRAM_GET_FAILED);
            }
        }).execute();
    }

    // No airing ID specified
    private void stream(final Program program) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        if (program == null) {
            fail(UiContracts.ErrorCode.PROGRAM_GET_FAILED);
            return;
        }
        ModelList<Airing> airings = program.getAirings();
        Logger2.info(TAG, "stream: " + airings);
        // A program without airings leaves nothing to stream, so the run fails with NO_AIRINGS.
        if (airings == null || airings.size() == 0) {
            fail(UiContracts.ErrorCode.NO_AIRINGS);
            return;
        }
        // Defaults to the first airing. In channel mode the last live airing wins instead: airings
        // 10 (not live), 11 (live) and 12 (live) give 12. If no airing is live, channel mode is
        // turned off, and the stream is then requested by airing ID unless the program itself is
        // live on a channel.
        int airingId  = airings.get(0).airingId;
        if (isChannel) {
            int count = airings.size();
            boolean foundLiveAiring = false;
            for (int i = 0; i < count; i++) {
                Airing airing = airings.get(i);
                if (airing.isLive) {
                    foundLiveAiring = true;
                    airingId = airing.airingId;
                }
            }
            isChannel = foundLiveAiring;
        }
        stream(program, airingId);
    }

    private void stream(final Program program, final int airingId) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }

        if (program == null) {
            fail(UiContracts.ErrorCode.PROGRAM_GET_FAILED);
            return;
        }
        Logger2.info(TAG, "stream(airingId: " + airingId + ")");
        if (program.channel != null) {
            Logger2.info(TAG, "stream(channelId: " + program.channel.channelId + ")");
        }
        // Channels whose metadata vmf is "live", "vod" or "both" go through ima(), which also
        // fetches stream metadata. Any other vmf, no metadata entry or no channel falls through to
        // the plain stream request below.
        if (mResult.channelMetadata != null && program.channel != null) {
            ChannelMetadataList.ChannelMetadata metadata = mResult.channelMetadata.metadata(program.channel.channelId);
            if (metadata != null) {
                Logger2.info(TAG, "stream: metadata: + " + metadata + ", vmf: " + metadata.vmf);
            }
            if (metadata != null && metadata.vmf != null) {
                switch (metadata.vmf) {
                    case "live":
                    case "vod":
                    case "both":
                        ima(program, airingId);
                        return;
                    default:
                        break;
                }
            }
        }
        // A stream model completes the run through onStreamSuccess(); a missing model or an error
        // ends it with STREAM_GET_FAILED.
        streamRequest(program, airingId).onSuccess(new RequestBuilder.ResponseCallback<Stream, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Stream, DefaultModel> result) {
                if (result != null && result.model != null) {
                    onStreamSuccess(result.model, program, airingId);
                } else {
                    fail(UiContracts.ErrorCode.STREAM_GET_FAILED);
                }
            }
        }).onError(new RequestBuilder.ResponseCallback<Stream, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Stream, DefaultModel> result) {
                fail(UiContracts.ErrorCode.STREAM_GET_FAILED);
            }
        }).execute();
    }

    /**
     * Uses the bundle's channel_id in channel mode, the program's channel ID when the program is
     * live on a channel, and the airing ID otherwise. Example: a non-channel request for a live
     * program on channel 4 with airing 12 sends 4.
     */
    private int streamRequestId(final Program program, final int airingId) {
        int id = airingId;
        if (isChannel) {
            id = parseIntSafely(mBundle.getString("channel_id"));
        } else if (program.isLive() && program.channel != null) {
            id = program.channel.channelId;
        }
        return id;
    }

    /**
     * Uses the same condition under which streamRequestId() returns a channel ID. The two must
     * change together, or a channel ID would be sent to the airing endpoint.
     */
    private boolean useChannelIdForStreamRequest(final Program program) {
        return isChannel || (program != null && program.isLive() && program.channel != null);
    }

    private RequestBuilder<Stream, DefaultModel> streamRequest(final Program program, final int airingId) {

        int id = streamRequestId(program, airingId);
        boolean useChannelId = useChannelIdForStreamRequest(program);

        if (useChannelId) {
            return Endpoints.MediaService.channel(environment, id);
        } else {
            return Endpoints.MediaService.airing(environment, id);
        }
    }

    /**
     * Stores the stream and records where airingId sits in the program's airings. With airings 10,
     * 11 and 12, airingId 12 gives index 2, and an ID not in the list gives 0.
     */
    private void onStreamSuccess(final Stream stream, final Program program, final int airingId) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "onStreamSuccess(" + airingId + ")");
        mResult.stream = stream;
        int airingIndex = 0;
        ModelList<Airing> airings = program.getAirings();
        if (airings != null && airings.size() > 0) {
            int count = airings.size();
            for (int i = 0; i < count; i++) {
                Logger2.info(TAG, "onStreamSuccess(airingId: " + airings.get(i).airingId + ")");
                if (airings.get(i).airingId == airingId) {
                    airingIndex = i;
                    break;
                }
            }
        }
        mResult.airingIndex = airingIndex;
        Logger2.info(TAG, "onStreamSuccess(airingIndex: " + airingIndex + ")");
        success();
    }

    /**
     * Requests the stream and its stream metadata side by side and keeps them in two slots: 0 for
     * the stream, 1 for the metadata. It continues only when neither slot holds the sentinel. A
     * missing stream model fails with IMA_ERROR, while a missing metadata model is tolerated and
     * the stream is used unmerged.
     */
    private void ima(final Program program, final int airingId) {
        if (mState == UiContracts.LoadState.DESTROYED) {
            return;
        }
        Logger2.info(TAG, "ima(" + airingId + ")");

        // mPendingResponse marks a slot whose response has not arrived yet.
        final List<ApiResult<Stream,DefaultModel>> streamResponses = new ArrayList<>(2);
        streamResponses.add(mPendingResponse);
        streamResponses.add(mPendingResponse);

        final RequestBuilder.ResponseCallback<Stream, DefaultModel> onDone = new RequestBuilder.ResponseCallback<Stream, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Stream, DefaultModel> result) {
                ApiResult<Stream,DefaultModel> streamResult = streamResponses.get(0);
                ApiResult<Stream,DefaultModel> metadataResult = streamResponses.get(1);

                // The first answer to arrive returns here; only the second one goes on.
                if (streamResult == mPendingResponse || metadataResult == mPendingResponse) {
                    return;
                }

                if (streamResult != null && streamResult.model != null) {
                    if (metadataResult != null && metadataResult.model != null) {
                        Logger2.info(TAG, "ima: merging");
                        mResult.streamMetadata = metadataResult.model;
                        // Metadata is merged into the stream model itself, which onStreamSuccess()
                        // then stores in mResult.stream.
                        streamResult.model.merge(metadataResult.model);
                    }
                } else {
                    Logger2.info(TAG, "ima: fail (no stream response)");
                    fail(UiContracts.ErrorCode.IMA_ERROR);
                    return;
                }
                onStreamSuccess(streamResponses.get(0).model, program, airingId);
            }
        };

        // Setup request for stream metadata
        VuefilesApi.StreamUrls.StreamType type = useChannelIdForStreamRequest(program)
                ? VuefilesApi.StreamUrls.StreamType.CHANNEL
                : VuefilesApi.StreamUrls.StreamType.AIRING;
        String version = "1.0";

        streamRequest(program, airingId).onSuccess(new RequestBuilder.ResponseCallback<Stream, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Stream, DefaultModel> result) {
                Logger2.info(TAG, "ima: stream");
                streamResponses.set(0, result);
                onDone.onResponse(result);
            }
        }).onError(new RequestBuilder.ResponseCallback<Stream, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Stream, DefaultModel> result) {
                // A stream error fails right away and leaves slot 0 pending, so the later metadata
                // answer stops at the sentinel check.
                fail(UiContracts.ErrorCode.STREAM_GET_FAILED);
            }
        }).execute();

        // Uses the same ID and the matching CHANNEL or AIRING type as the stream request, so both
        // requests describe the same stream.
        int id = streamRequestId(program, airingId);
        VuefilesApi.StreamUrls.get(id, type, version, mMetadataEnvironment, mPlatform).onSuccess(new RequestBuilder.ResponseCallback<Stream, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Stream, DefaultModel> result) {
                Logger2.info(TAG, "ima: metadata");
                streamResponses.set(1, result);
                onDone.onResponse(result);
            }
        }).onError(new RequestBuilder.ResponseCallback<Stream, DefaultModel>() {
            @Override
            public void onResponse(ApiResult<Stream, DefaultModel> result) {
                Logger2.info(TAG, "ima: metadata error");
                // A metadata error fills slot 1 with the error result, which lets the stream
                // continue without metadata.
                streamResponses.set(1, result);
                onDone.onResponse(result);
            }
        }).execute();
    }
}
