/*
 * Drives one NexPlayer engine for a view that holds a video view and a caption painter. The
 * constructor loads preferences, the engine library, the broadcast receivers, the views and the
 * player, with its properties and event receiver. A caller sets or announces a PlaybackItem2, then
 * calls startPlay, which opens the URL directly or first starts a progressive download. The OPEN
 * completion posts startPlayer, which starts at the item's seek offset. Most engine callbacks
 * become Listener2 notifications posted through the static handler, while a one-second Timer
 * computes progress, end-of-stream and trim-aware fast-play limits for heartbeats. Seeks requested
 * while buffering or seeking wait in mSeekPoint and are issued when the engine reports a seek or
 * buffering end.
 */
package com.syvelor.vue.nexplayer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;

import com.nexstreaming.nexplayerengine.NexABRController;
import com.nexstreaming.nexplayerengine.NexALFactory;
import com.nexstreaming.nexplayerengine.NexCaptionPainter;
import com.nexstreaming.nexplayerengine.NexCaptionSetting;
import com.nexstreaming.nexplayerengine.NexClosedCaption;
import com.nexstreaming.nexplayerengine.NexContentInformation;
import com.nexstreaming.nexplayerengine.NexDateRangeData;
import com.nexstreaming.nexplayerengine.NexEventReceiver;
import com.nexstreaming.nexplayerengine.NexID3TagInformation;
import com.nexstreaming.nexplayerengine.NexID3TagText;
import com.nexstreaming.nexplayerengine.NexPictureTimingInfo;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.nexstreaming.nexplayerengine.NexSessionData;
import com.nexstreaming.nexplayerengine.NexStatisticsMonitor;
import com.nexstreaming.nexplayerengine.NexStoredInfoFileUtils;
import com.nexstreaming.nexplayerengine.NexVideoRenderer;
import com.nexstreaming.nexplayerengine.NexVideoViewFactory;
import com.syvelor.vue.core.model.MediaTypes;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.nexplayer.app.caption.CaptionStreamList;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;
import com.syvelor.vue.nexplayer.app.util.FastPlayUtils;
import com.syvelor.vue.nexplayer.app.util.MediaUtil;
import com.syvelor.vue.nexplayer.app.util.NetworkBroadcastReceiver;
import com.syvelor.vue.nexplayer.app.util.NetworkUtils;
import com.syvelor.vue.nexplayer.app.util.NexEventListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the app's Player and also listens for network changes so that a streaming session can
 * reconnect. An instance owns one NexPlayer, one NexALFactory and its registered receivers until
 * onDestroy releases them.
 */
public class NexPlaybackController implements Player, NetworkBroadcastReceiver.NetworkStateListener
{
    /**
     * Created once in setPlayer and reused for every item; startPlay closes it between items
     * rather than creating a new one.
     */
    protected NexPlayer mNexPlayer;
    /**
     * Path or URL being played. startPlay copies it from the playback item, and an
     * already-downloaded progressive file replaces it with the local path.
     */
    protected String mCurrentPath;
    /**
     * Last error code given to the event receiver's onError, exposed through getPlayerErrorCode.
     */
    protected NexPlayer.NexErrorCode mNexErrorCode;

    /**
     * HLS first program date-time from the engine. The OPEN completion passes it to the playback
     * item, and willPlay resets it for the next item.
     */
    private String mFirstProgramDateAndTime = null;

	private int mScaleMode = 0;

	private PlayerPreferences mPrefData = null;
	private NexVideoViewFactory.INexVideoView mVideoView = null;
	private Rect mVideoResizeBounds = new Rect();
	private NexContentInformation						mContentInfo = null;
	private ArrayList<File> 							mFileList = null;
	/**
	 * Set on OPEN and store-stream OPEN completion, whether or not the open succeeded.
	 */
	private boolean 									mIsEnginOpen  = false;
	/**
	 * Set by stopPlayer so that the STOP completion reports onStop instead of treating the stop as
	 * the end of the stream. The STOP completion, startPlay and willPlay clear it.
	 */
	private boolean                                     mIsStopRequested  = false;
    /**
     * Wall-clock millis when START completed. For live items showProgressBar moves it back once by
     * the window length, so heartbeat dates count from the window start.
     */
    private long lastPlaybackStartTime = 0;
	/**
	 * Guards that one-time live adjustment. It is reset on STOP completion and in stopPlayer.
	 */
	private boolean lastPlaybackStartTimeCalculated = false;
	/**
	 * Engine position at the moment of the live adjustment. Heartbeats subtract it to report time
	 * played since then.
	 */
	private long rawStartDuration = 0;
	/**
	 * Network bandwidth taken from the statistics monitor's CUR_NETWORK_BW_BPS metric; reset to 0
	 * on every stop.
	 */
	private int mDownloadSpeed = 0;
    /**
     * Track bandwidth taken from the CUR_TRACK_BW_BPS metric; reset to 0 on every stop.
     */
    private int mCurrentBitrate = 0;
	private NexStatisticsMonitor.IStatisticsListener mStatisticsListener;
	private NexStatisticsMonitor mStatisticsMonitor;
	/**
	 * Set when a status report triggers an automatic pause. The PAUSE completion then resumes at
	 * once and skips onPause.
	 */
	private boolean autoResume = false;
	/**
	 * Time of the last automatic pause. Another automatic pause is refused until 60 seconds have
	 * passed since it.
	 */
	private long resumingAuto = 0;

	/**
	 * True between a successful startFastPlay and stopFastPlay; startPlay also clears it.
	 */
	private boolean 									mFastPlay = false;
    /**
     * Rate reported in heartbeats. It is 1 for normal play, 0 after a user pause, and the
     * requested rate during fast play. Values above 1 go forward and values below -1 rewind, for
     * the end-of-content, stop and progress checks.
     */
    private float mFastPlaySpeed = 1.0f;
	private boolean                                     mExistFollowingContentPath;


	/**
	 * Sends the same shared static list to every listener on each call, then returns it.
	 */
	protected List<Float> getAvailablePlaybackSpeeds() {
		for(Listener2 l : mListeners) {
			l.onAvailablePlaybackSpeeds(availablePlaybackSpeeds);
		}
		return availablePlaybackSpeeds;
	};

	/**
	 * After the static block runs, the list holds 19 sorted values: -128, -64, -32, -16, -8, -4,
	 * -2, 0, 0.25, 0.5, 0.75, 1, 2, 4, 8, 16, 32, 64 and 128.
	 */
	private static List<Float> availablePlaybackSpeeds = new ArrayList<Float>(Arrays.asList(0.f,
			0.25f, 0.5f, 0.75f, 128f));

	static {
		// i takes the values 1, 2, 4 and so on up to 64. Each step adds the forward rate i and the
		// rewind rate -2i, so rewind rates run from -2 to -128 while forward rates stop at 64,
		// plus the seeded 128.
		for (int i = 1; i < 128; i *= 2) {
			availablePlaybackSpeeds.add(i * 1.0f);
			availablePlaybackSpeeds.add(-2.0f * i);
		}
        // sort
        Collections.sort(availablePlaybackSpeeds);
	}


	/**
	 * Video size as the renderer reports it, with width and height swapped for 90 or 270 degree
	 * rotation. When both are zero, setPlayerOutputPosition uses full-area output.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	private boolean 									mIsStoreManagerInitialized = false;
	/**
	 * Timer that runs ProgressTask once a second. START completion schedules it, and STOP
	 * completion or the next startPlay cancels it.
	 */
	private Timer mTimer = null;

	/**
	 * Being static, it binds to the looper of the thread that first initialises this class and is
	 * shared by every instance. Almost all listener notifications and view work are posted through
	 * it.
	 */
	public static final Handler mHandler = new Handler();
	private int mTempVideoStreamID = -1;
	private int mExternalPDBufferDuration = 0;
	private String mStrExternalPDFile = null;
	/**
	 * Total size of the progressive download, kept from downloader events so that the full size
	 * can be reported when the download completes.
	 */
	private long mTotalSize = 0;
	/**
	 * Human-readable message that onError builds from the error category.
	 */
	String mErrorString = "";
	private int mCaptionIndex = -1;
	CaptionStreamList mCaptionStreamList = new CaptionStreamList();

	private View mView;
	private NexCaptionPainter mCaptionPainter = null;
	private boolean isCaptionEnabled = false;
	/**
	 * Last downloader state from onDownloaderEventState. onDownloaderError uses the values 4 and 3
	 * to choose between stopping and closing the downloader.
	 */
	private int 		mDownloaderState = 0;

	/**
	 * Cleared only when an already-downloaded progressive file is opened locally. It gates dynamic
	 * thumbnails, open mode 1 and network reconnects.
	 */
	private boolean 					mIsStreaming = true;
	/**
	 * Set when the OPEN completion reads a negative duration; the full reset in resetPlayerStatus
	 * clears it.
	 */
	private boolean 					mIsLive = false;
	private NexEventReceiver mEventReceiver;


	private BroadcastReceiver mBroadcastReceiver;


	private final int AUDIO_ONLY = 1;
	private final int VIDEO_ONLY = 2;
	private final int AUDIO_VIDEO = 3;

	/**
	 * setVolume stores the value here before passing it to the engine, and it is applied again
	 * after every successful OPEN.
	 */
	private float mVolume = 1.0f;
	/**
	 * Checked before starting, seeking or pausing in several callbacks. While it is false, queued
	 * seeks are dropped instead of issued.
	 */
	private boolean mForeground = true;
	private boolean mNeedResume = false;

	private boolean mNeedStartSeekBarTime = false;

	/**
	 * Set when audio becomes noisy during buffering or a seek. The buffering end or the SEEK
	 * completion consumes it.
	 */
	private boolean mIsHeadsetRemoved = false;

	/**
	 * Set when the audio renderer is created. The status 9 handler requires it before treating
	 * audio content as ready, and the full reset clears it.
	 */
	private boolean mAudioInitEnd = false;

	/**
	 * Start of the seekable range in ms as showProgressBar last read it; progress is measured from
	 * this point.
	 */
	private int mProgressBase = 0;
	/**
	 * -1 means no seek is queued. Any other value is a target in ms stored while buffering or
	 * another seek is in progress.
	 */
	private int mSeekPoint = -1;
	/**
	 * True from a seek the engine accepted until the SEEK completion. While it is true, new seeks
	 * are queued and heartbeats and end-of-stream checks are held back.
	 */
	private boolean mIsSeeking = false;
    private boolean mIsBuffering = false;
	private Context mContext;
	private NexALFactory mNexALFactory;
    private PlaybackItem2 mPlaybackItem = null;

	/**
	 * addListener keeps this list free of duplicates. Listeners are notified in the order they
	 * were added.
	 */
	private final List<Player.Listener2> mListeners = new ArrayList<Listener2>();
    /**
     * Cache of video track bandwidths that getAvailableBitrates fills on demand and stopPlayer
     * clears.
     */
    private final List<Integer> mAvailableBitrates = new ArrayList<Integer>();

	/**
	 * Coarse lifecycle marker used as a guard. startPlayer refuses both error states, onError
	 * ignores repeats while BEGINNING_OF_ONERROR is set, and the STOP path closes the player only
	 * in that state.
	 */
	private enum PlayerState {
		START_PLAY,
		BEGINNING_OF_COMPLETE,
		END_OF_COMPLETE,
		FINISH_ACTIVITY,
        BEGINNING_OF_ONERROR,
        END_OF_ONERROR,
        STATE_NONE
	}

	private PlayerState mPlayerState = PlayerState.STATE_NONE;
    private NexABRController mABRController;

	/**
	 * Posts itself again every 1000 ms once START succeeds, until stopPlayer removes it from the
	 * handler.
	 */
	private Runnable updateStatisticsThread = new Runnable() {
		@Override
		public void run() {
			mHandler.postDelayed(updateStatisticsThread, 1000);
		}
	};

	private Timer mPlayPositionTimer = null;

	{
		// Instance initializer; it runs before the constructor body of every instance.
		Logger2.i("Nex_Player", "Player()");
	}

    /**
     * Each notifier below walks mListeners on the thread that calls it. Most callers post to
     * mHandler first, so listeners usually run on the handler's thread.
     */
    protected void willPlay() {
		for(Listener2 l : mListeners) {
			l.willPlay(this);
		}
	}

    protected void onReady() {
		for(Listener2 l : mListeners) {
			l.onReady(this);
		}
	}

    protected void onStreamEnded() {
	   for(Listener2 l : mListeners) {
		   l.onStreamEnded(this);
	   }
	}

    protected void onPlay() {
	   for(Listener2 l : mListeners) {
		   l.onPlay(this);
	   }
    }

    protected void onPause() {
	   for(Listener2 l : mListeners) {
		   l.onPause(this);
	   }
    }

    protected void onResume() {
	   for(Listener2 l : mListeners) {
		   l.onResume(this);
	   }
    }

    protected void onStop() {
	   for(Listener2 l : mListeners) {
		   l.onStop(this);
	   }
    }

    protected void onBuffer() {
        for(Listener2 l : mListeners) {
            l.onBuffer( this );
        }
    }

    /**
     * Passes on the values showProgressBar computed: the playhead date as text, durations and
     * positions in ms, and the current rate.
     */
    protected void onHeartbeat(PlaybackItem2 pi, String playheadDateTime, long duration, long playhead, float speed, long downloadSpeed, long playbackTime) {
       for(Listener2 l : mListeners) {
            l.onHeartbeat(pi, playheadDateTime, duration, playhead, speed, downloadSpeed, playbackTime);
       }
    }

    protected void onTimedMetadata(String id, String value, long timecode) {
       for (Listener2 l : mListeners) {
           l.onTimedMetadata(id, value, timecode);
       }
    }

    protected void onEsni() {
       for (Listener2 l : mListeners) {
           l.onEsni();
       }
    }

    protected void onError(Exception e) {
        for(Listener2 l : mListeners) {
            l.onError(this, e);
        }
    }

    /**
     * Ignores a listener that is already registered, so repeated registration still yields one
     * call per event.
     */
    public void addListener(Listener2 listener) {
		if(!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
    }

    public void removeListener(Listener2 listener) {
		mListeners.remove(listener);
    }

    /**
     * Returns the cache once it has entries, so listeners hear about bitrates only when the list
     * is built. Otherwise it reads every track of each stream whose mType is 1 and sorts the
     * bandwidths in ascending order. For example, tracks of 3000000, 800000 and 1500000 come back
     * as 800000, 1500000, 3000000. With no initialized player or content info the list stays
     * empty, and the next call tries again.
     */
    protected List<Integer> getAvailableBitrates() {
        if(mAvailableBitrates.size() > 0) {
			return mAvailableBitrates;
		}
		if(mNexPlayer != null && mNexPlayer.isInitialized()) {
			if (mContentInfo != null && mContentInfo.mCurrVideoStreamID != -2) {
				for(int i = 0; i < mContentInfo.mStreamNum; i++) {
					if(mContentInfo.mArrStreamInformation[i].mType == 1) {
						for(int tc = 0; tc < mContentInfo.mArrStreamInformation[i].mTrackCount; tc++) {
							mAvailableBitrates.add(mContentInfo.mArrStreamInformation[i].mArrTrackInformation[tc].mBandWidth);
							Logger2.i("Nex_Player", "BR: " +mContentInfo.mArrStreamInformation[i].mArrTrackInformation[tc].mBandWidth + " iFrame:" +
									mContentInfo.mArrStreamInformation[i].mArrTrackInformation[tc].mIFrameTrack);
						}
					}
				}
			}
		}
		// Sorts in place, so later calls return the cached list already in order.
		Collections.sort(mAvailableBitrates);
		for(Player.Listener2 l : mListeners) {
			l.onAvailableBitrates(mAvailableBitrates);
		}
		return mAvailableBitrates;
	}

    /**
     * Last track bitrate from the statistics listener. It stays 0 when the statistics monitor
     * preference is off, because only that listener sets it.
     */
    public int getcurrentBitrate() {
		return mCurrentBitrate;
    }

	@Override
    public PlaybackItem2 getPlaybackItem() {
		return mPlaybackItem;
	}


    /**
     * The given view must contain the video view with id videoview and the caption painter; create
     * then builds everything else in a fixed order.
     */
    public NexPlaybackController(Context context, View view) {
        mContext = context;
        mView = view;
        mVideoView = (NexVideoViewFactory.INexVideoView) mView.findViewById(R.id.videoview);
        create();
    }


	/**
	 * Preferences load first because the engine loader, the renderer view and the player
	 * properties all read them. The views are configured before setPlayer, which initialises the
	 * video view with the player.
	 */
	private void create() {
        Logger2.i("Nex_Player", "create()");
		mPrefData = new PlayerPreferences(mContext.getApplicationContext());
        mPrefData.loadPreferenceData();
        setPreloader();


        setBroadcastReceiver();


        setUIComponents();

        // A negative result leaves the error state set. startPlayer then refuses to start until
        // startPlay sets START_PLAY.
        if (setPlayer() < 0) {
			mPlayerState = PlayerState.END_OF_ONERROR;
        }
    }

    public NexPlayer getPlayer() {
    	return mNexPlayer;
    }

	public NexPlayer.NexErrorCode getPlayerErrorCode() {
		return mNexErrorCode;
	}

	/**
	 * Builds the engine in the order these calls need: the ALFactory is initialised, then the
	 * player is initialised with that factory. Properties and the event receiver are set before
	 * any open, then the ABR controller and the video view follow. It returns -2 when the factory
	 * fails and 0 otherwise.
	 */
	private int setPlayer( ) {
        Logger2.i("Nex_Player", "setPlayer()");
        mNexPlayer = new NexPlayer();
        mNexALFactory = new NexALFactory();

		// release unreferenced memory
		System.gc();
		// A negative log level preference is replaced by a fixed constant; any other value passes
		// through to both the factory and the player.
		int logLevel = mPrefData.mLogLevel < 0 ? -268435456 : mPrefData.mLogLevel;

        boolean result = mNexALFactory.init(mContext, Build.MODEL, mPrefData.mRenderMode , logLevel, 1);
		if (!result) {
            Logger2.e("Nex_Player", "ALFactory initialization failed return -2");
			return -2;
		}

		mNexPlayer.setLicenseFile("/sdcard/test_lic.xml");
		mNexPlayer.setNexALFactory(mNexALFactory);
		mNexPlayer.init(mContext, logLevel);
		setPlayerProperties();

		addEventReceiver();

        mABRController = new NexABRController(mNexPlayer);
        mABRController.setIABREventListener(new NexABRController.IABREventListener() {
            @Override
            public void onMinMaxBandWidthChanged(NexPlayer.NexErrorCode nexErrorCode, int minBW, int maxBW) {
                if (nexErrorCode == NexPlayer.NexErrorCode.NONE) {
                    // Bandwidths are stored divided by 1024, so 2097152 becomes 2048. This matches
                    // setPlayerProperties, which multiplies the stored minimum by 1024.
                    mPrefData.setMinMaxBandwidth(minBW / 1024, maxBW / 1024);
                }
                Logger2.i("Nex_Player", "onMinMaxBandWidthChanged (" +
                        "Result : " + nexErrorCode +
                        ", Min : " + minBW +
                        ",  Max : " + maxBW + ")");
            }

            @Override
            public void onTargetBandWidthChanged(NexPlayer.NexErrorCode nexErrorCode, int minBW, int maxBW) {
                Logger2.i("Nex_Player", "onTargetBandwidthChanged (" +
                        "Result : " + nexErrorCode +
                        ", Min : " + minBW +
                        ",  Max : " + maxBW + ")");
            }
        });

		// The view must be initialised with the player before it is shown and before any open. The
		// renderer listener is registered again here because the event receiver now exists.
		mVideoView.init(mNexPlayer);
		mVideoView.setPostNexPlayerVideoRendererListener( mEventReceiver );
		mVideoView.setVisibility(View.VISIBLE);
		// A second listener beside the event receiver. It is used only to pause automatically on
		// status message 5.
		mNexPlayer.setListener(new NexEventListener() {

            @Override
            public void onStatusReport(NexPlayer nexPlayer, int msg, int param1) {
                Logger2.i("Nex_Player", "Status Report: " + msg + " " + param1);
                // Allows at most one automatic pause per 60 seconds: a report 30 s after the last
                // one returns here, while one 61 s later pauses. The PAUSE completion then resumes
                // playback because autoResume is true.
                if (msg == 5 && !autoResume) {
                    long currTime = System.currentTimeMillis();
                    if ((currTime - resumingAuto) < 60*1000) {
                        return;
                    }
                    resumingAuto = currTime;
                    autoResume = true;
                    mNexPlayer.pause();
                }
            }
        });

        return 0;
	}


    /**
     * Does nothing when no item is set. Otherwise the item receives this controller and the HLS
     * date-time seen so far, which may still be null.
     */
    private void initPlaybackItem(final String fistProgramDateAndTime) {
        if(mPlaybackItem != null) {
            mPlaybackItem.init(this, fistProgramDateAndTime);
        }
    }

	/**
	 * Add List of EventReceiver on NexPlayer Object to receive the NexPlayer Event.
	 */
	protected void addEventReceiver() {
		// All engine events arrive through this receiver. Handlers that touch listeners or views
		// post to mHandler, while seek, buffering and error flags are usually updated directly
		// inside the callback.
		mEventReceiver = new NexEventReceiver() {


			@Override
			public byte[] onOfflineKeyRetrieveListener(NexPlayer nexPlayer) {
				// Returns null unless mFileList is set. Otherwise it reads the JSON stored at
				// mCurrentPath and decodes its Offline_Key_ID field from Base64. A missing field
				// raises JSONException, which is caught, so the result is also null.
				byte[] ret = null;
				if( mFileList != null ) {
					JSONObject jsonObject = NexStoredInfoFileUtils.parseJSONObject(new File(mCurrentPath));
					if (jsonObject != null) {
						try {
							String str = jsonObject.getString("Offline_Key_ID");
							if (str != null) {
								ret = Base64.decode(str, Base64.DEFAULT);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return ret;
			}
			
			@Override
			public void onOfflineKeyStoreListener(NexPlayer nexPlayer,
					byte[] keyid) {
				
			}

            @Override
			public void onTextRenderRender(NexPlayer nexPlayer, final int IndexTrack, final NexClosedCaption caption) {
				// Any failure, such as missing content info, is logged and the caption for this
				// call is dropped.
				try {
					mCaptionPainter.setDataSource( caption );
					mCaptionStreamList.maybeActivateCCStreams(mContentInfo.mCurrTextStreamID, mCaptionPainter.getCaptionType(), caption.getCaptionType() );

				} catch (Exception e) {
					Logger2.i("Nex_Player", "Exception - addEmbeddedCCCaptionStreams() : " + e.getMessage());
				}
			}

			@Override
			public void onEndOfContent(NexPlayer nexPlayer) {
				Logger2.i("Nex_Player", "onEndOfContent");
				// The branch is chosen on the handler thread, using mFastPlaySpeed and the
				// playback item as they are when the runnable runs.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
        				if (mFastPlay ) {
                            long[] seekableRange = mNexPlayer.getSeekableRangeInfo();
                            // Fast forward on a non-live item with an end trim that is not
                            // extended leaves 30 s plus the trim before the range end. For
                            // example, a range end of 3600000 and a 60 s trim give 3600000 - 90000
                            // = 3510000.
                            if (mPlaybackItem.endTrim != null && !mPlaybackItem.isExtended && mFastPlaySpeed > 1.0 && !"live".equalsIgnoreCase(mPlaybackItem.videoType)) {
								stopFastPlay();
								int seekPoint = (int)(seekableRange[3] - (mPlaybackItem.endTrim.duration + 30) * 1000);
								seekTo(seekPoint);
							} else if (mPlaybackItem.endTrim != null && mFastPlaySpeed > 1.0 && !"live".equalsIgnoreCase(mPlaybackItem.videoType)) {
								// Extended items with an end trim keep only the 30 s margin, so a
								// range end of 3600000 gives 3570000.
								stopFastPlay();
								int seekPoint = (int)(seekableRange[3] - (30 * 1000));
								seekTo(seekPoint);
							} else if ((!mPlaybackItem.videoType.equalsIgnoreCase("STARTOVER_COMPLETE") && !mPlaybackItem.videoType.equalsIgnoreCase("VOD") && !mPlaybackItem.videoType.equalsIgnoreCase("CATCHUP")) || !(mFastPlaySpeed > 1.0)) {
								if (mFastPlaySpeed >= -1.0 || "live".equalsIgnoreCase(mPlaybackItem.videoType)) {
									stopFastPlay();
									mNexPlayer.stop();
								} else {
									stopFastPlay();
									SeekToBeginning();
								}
							} else {
								// Fast forward on those three types with no end trim seeks 30 s
								// before the range end.
								stopFastPlay();
								int seekPoint = (int)(seekableRange[3] - (30 * 1000));
								seekTo(seekPoint);
							}
                        } else {
        					// When content ends during normal playback, the end is reported
        					// straight to listeners.
        					onStreamEnded();
                        }
					}
				});				
			}

			@Override
			public void onDateRangeData(NexPlayer nexPlayer,
					NexDateRangeData[] nexDateRangeData) {

                // Only logs each date range's ID, class, dates, SCTE-35 fields and durations, on
                // the handler thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.i("Nex_Player", "onDateRangeData is called.");
                        Logger2.i("Nex_Player", "length: " + nexDateRangeData.length);

                        for (int i = 0; i < nexDateRangeData.length; ++i) {
                            Logger2.i("Nex_Player", "ID : " + nexDateRangeData[i].mID
                                    + "CLASS : " + nexDateRangeData[i].mClass + "StartDate"
                                    + nexDateRangeData[i].mStartDate + "EndDate" + nexDateRangeData[i].mEndDate);
                            Logger2.i("Nex_Player", "FullString : " + nexDateRangeData[i].mFullString + "SCTE35CMD : "
                                    + nexDateRangeData[i].mSCTE35CMD + "SCTE35IN" + nexDateRangeData[i].mSCTE35IN + "SCTE35OUT"
                                    + nexDateRangeData[i].mSCTE35OUT);
                            Logger2.i("Nex_Player", "Duration : " + nexDateRangeData[i].mDuration + "PlanDuration : "
                                    + nexDateRangeData[i].mPlanDuration);
                            Logger2.i("Nex_Player", "EndonNext : " + nexDateRangeData[i].mEndOnNext);
                        }

                    }
                });
            }
			
			@Override
			public void onSessionData(NexPlayer nexPlayer, NexSessionData[] nexSessionData) {
				// Session data is only logged. A null array logs nothing beyond the first line.
				Logger2.i("Nex_Player", "onSessionData is called.");
				if (nexSessionData != null) {
					Logger2.i("Nex_Player", "length: " + nexSessionData.length);
					for (int i = 0; i < nexSessionData.length; ++i) {
						Logger2.i("Nex_Player", "DataiD: " + nexSessionData[i].mDataID
								+ ", Value: " + nexSessionData[i].mValue
								+ ", URI: " + nexSessionData[i].mUri
								+ ", Language: " + nexSessionData[i].mLanguage
								+ ", Abstract URL: " + nexSessionData[i].mAbstractUrl
								+ ", Data: " + nexSessionData[i].mDataFromUrl);

					}
				}
			}

			@Override
			public int onHTTPABRTrackChange(NexPlayer nexPlayer, int currentBW,
					int startIndex, int endIndex) {
				Logger2.i("Nex_Player", "onHTTPABRTrackChange is called! Current BW: " + currentBW
						+ ", Current Track: " + startIndex
						+ ", Next Track: " + endIndex);
				// Returns the engine's proposed track unchanged, so this handler never overrides
				// an ABR decision.
				int targetBW = endIndex;

				Logger2.i("Nex_Player", "target BW is "+targetBW);
				return targetBW;
			}


			@Override
			public void onDataInactivityTimeOut(NexPlayer nexPlayer) {
                // Sends inactivity timeouts through the same onError handling as every other
                // failure.
                onError(nexPlayer, NexPlayer.NexErrorCode.DATA_INACTIVITY_TIMEOUT);
			}

			@Override
			public void onHlsFirstProgramDateTime(NexPlayer nexPlayer, String firstProgramDateTime) {
				Logger2.i("Nex_Player", "HLS First Program Date Time = "+firstProgramDateTime);
				// Stored here so that the OPEN completion can hand it to the playback item.
				mFirstProgramDateAndTime = firstProgramDateTime;

                int seekOffset = 0;
                // Only non-live items apply their offset, converted from seconds to ms. For
                // example, 120 becomes 120000 for property 513.
                if (mPlaybackItem != null && !mPlaybackItem.isLive()) {
                    seekOffset = mPlaybackItem.seekOffset();
                }
                if (seekOffset != 0) {
                    mNexPlayer.setProperties(513, seekOffset * 1000);
                }
             }
	
			@Override
			public void onBufferingEnd(NexPlayer nexPlayer) {
                mIsBuffering = false;
                // A seek queued while buffering is consumed here. In the background the point is
                // dropped and mIsSeeking cleared. mSeekPoint always returns to -1, so the SEEK
                // completion does not handle the same point again; the post keeps its own copy.
                if (mSeekPoint > -1) {
                    if (mForeground) {
                        final int seekPoint = mSeekPoint;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mNexPlayer.seek(seekPoint);
                            }
                        });
                    } else {
                        mIsSeeking = false;
                    }
                    mSeekPoint = -1;
                } else if (mIsHeadsetRemoved && !mIsSeeking) {
                    // Audio became noisy mid-buffering and no seek will settle it: pause now.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsHeadsetRemoved = false;
                            mNexPlayer.pause();
                        }
                    });
                }

                // Listeners get onResume after every buffering end, whether or not a queued seek
                // was issued.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResume();
                    }
                });

			}

			@Override
			public void onVideoRenderCapture(NexPlayer nexPlayer, int width, int height, int format, Object buffer) {
				Bitmap bitmap;
				// Format 2 gets a 16-bit RGB_565 bitmap and every other format a 32-bit ARGB_8888
				// one, sized from the reported width and height.
				if( format == 2 ) {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				} else {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
				ByteBuffer byteBuffer = (ByteBuffer) buffer;
				

        		// An empty buffer skips the pixel copy and the scaling.
        		if (byteBuffer.capacity() > 0) {
        			byteBuffer.asIntBuffer();

        			bitmap.copyPixelsFromBuffer(byteBuffer);
        			Bitmap.createScaledBitmap(bitmap, 100, 75, true);

        			// The bitmap is recycled right after the copy and the scaling call.
        			bitmap.recycle();


                    mHandler.post(new Runnable(){
                        @Override
                        public void run() {
                        }
                    });

                    final Timer timer = new Timer();
                    timer.schedule( new TimerTask() { // After 5 sec..
                        public void run() {
                            timer.cancel();
                            mHandler.post(new Runnable() {
                                public void run() {

                                }
                            });
                        }
                    }, 5000);

                }else{
                    mHandler.post(new Runnable(){
                        @Override
                        public void run() {
                        }
                    });
                }
				
				
			}

			@Override
            public void onStatusReport(NexPlayer nexPlayer, int msg, int param1) {
				// Status 9 refreshes the content info and the caption stream list. It updates the
				// painter's caption type only when the list reports a change.
				if(9 ==msg)
				{
					mContentInfo = mNexPlayer.getContentInfo();

					mCaptionStreamList.setCaptionStreams( mContentInfo );
					if(mCaptionStreamList.updateCaptionType(mContentInfo)) {
						mCaptionPainter.setCaptionType(mContentInfo.mCaptionType);
					}

					boolean isLiveContent = mIsLive;

					// The readiness checks depend on the media type. Type 3 needs the audio
					// renderer plus either an initialised view or a current video stream ID of -2.
					// Type 1 needs only the audio renderer, and type 2 only an initialised view.
					if (mContentInfo.mMediaType == 3 && mAudioInitEnd) {
						boolean ready = mVideoView.isInitialized();
						if( mAudioInitEnd && (ready || mContentInfo.mCurrVideoStreamID == -2)) {
							mHandler.post(new Runnable() {
								  @Override
								  public void run() {
								  
								  }
							});

						}
					} else if (mContentInfo.mMediaType == 1 && mAudioInitEnd) {
						mHandler.post(new Runnable() {
							  @Override
							  public void run() {
							  
							  }
						});


					} else if (mContentInfo.mMediaType == 2) {
						if (mVideoView.isInitialized()) {
							mHandler.post(new Runnable() {
								  @Override
								  public void run() {
								  
								  }
							});
						}
					}
				}
            }

            @Override
			public void onAsyncCmdComplete(NexPlayer nexPlayer, int cmd, int arg1, int arg2, int arg3) {
                // The base handler runs first, then the command number selects the branch. Most
                // branches change shared flags at once and post listener calls to mHandler.
                super.onAsyncCmdComplete( nexPlayer, cmd, arg1, arg2, arg3);
				Logger2.i("Nex_Player", "onAsyncCmdComplete : mp : " +nexPlayer  +" command : "+cmd + ", result : "+arg1);

                switch (cmd) {
                    // Commands 1 and 2 are open completions; the engine is marked open even when
                    // arg1 reports a failure. On success the code reads the duration and content
                    // info, then posts item initialisation and onReady. It also prepares the
                    // caption streams and posts the start.
                    case 1:
                    case 2:
								Logger2.i("Nex_Player", "onAsyncCmdComplete : NEXPLAYER_ASYNC_CMD_OPEN_STREAMING(OPEN)");
                            mExistFollowingContentPath = false;
							mPlayerState = PlayerState.BEGINNING_OF_COMPLETE;
							mIsEnginOpen = true;
                            if (arg1 != 0) {
                                onError(nexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(arg1));
                            } else {
                                int duration = mNexPlayer.getContentInfoInt(1);
                                mCaptionStreamList.clear();
                                mContentInfo = mNexPlayer.getContentInfo();
                                Logger2.i("Nex_Player", "duration is " + duration );
                            
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        initPlaybackItem(mFirstProgramDateAndTime);
                                    }

                                });

								// a negative duration means live content
								if (duration < 0) {
									mIsLive = true;
                                    // Live content is refused while mIsStoreManagerInitialized is
                                    // set. The code reports UNKNOWN and returns before onReady and
                                    // the start are posted.
                                    if (mIsStoreManagerInitialized) {
                                        onError(nexPlayer, NexPlayer.NexErrorCode.UNKNOWN);
                                        return;
                                    }
                                }
                                setDynamicThumbnailOption(mContentInfo);
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        onReady();
                                    }

                                });



                                // A caption mode of 0 prefers CEA608; any other value prefers
                                // CEA708.
                                mCaptionStreamList.setPreferCCType((mPrefData.mCaptionMode == 0 ? CaptionStreamList.CEA608 : CaptionStreamList.CEA708));
                                mCaptionStreamList.setCaptionStreams( mContentInfo );
                                setCaptionType();

                                // The volume is applied again before starting. In the background
                                // the player stays opened but is not started.
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        setVolume(mVolume);
                                        if( mForeground ) {
                                            startPlayer();
                                        }
                                    }

                                });

                            }
                        break;

                    case 5:
                    case 6:
								Logger2.i("Nex_Player", "onAsyncCmdComplete : NEXPLAYER_ASYNC_CMD_START_STREAMING(START)");
                            // Commands 5 and 6 are start completions. They record the wall-clock
                            // start time used for live heartbeat dates and reset the rate to 1.
                            lastPlaybackStartTime = Calendar.getInstance().getTimeInMillis();
                            rawStartDuration = 0;
                            mFastPlaySpeed = 1.0f;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPlay();
                                }
                            });



							scheduleSeekableRangeTimeTask();
							mPlayerState = PlayerState.BEGINNING_OF_COMPLETE;
                            if (arg1 == 0) {
                                mHandler.postDelayed(updateStatisticsThread, 1000);
                            } else {
                                onError(nexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(arg1));
                            }
							// onError sets BEGINNING_OF_ONERROR synchronously, so this check
							// leaves an error state in place. Only a successful start reaches
							// END_OF_COMPLETE.
							if (mPlayerState == PlayerState.BEGINNING_OF_COMPLETE) {
								mPlayerState = PlayerState.END_OF_COMPLETE;
							}

                        break;

                    case 15:
								Logger2.i("Nex_Player", "NEXPLAYER_ASYNC_CMD_SETEXTSUBTITLE");
								
								// Only a successful external subtitle load refreshes the caption
								// streams and clears the text on screen.
								if( arg1 == 0 ) {
									mCaptionStreamList.setCaptionStreams( mContentInfo );
									setCaptionType();
									clearCaptionString();
								}

								break;

                    // Store streams start directly on success without the OPEN branch's content
                    // setup; failures go to onError.
                    case 257:
								Logger2.i("Nex_Player", "onAsyncCmdComplete : OPEN STORE STREAM");
                            mPlayerState = PlayerState.BEGINNING_OF_COMPLETE;
                            mIsEnginOpen = true;
                            if (arg1 == 0) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (mForeground) {
                                                startPlayer();
                                            }
                                        } catch (Throwable e) {
                                            Logger2.i("Nex_Player", "Exception - onAsyncCmdComplete : OPEN STORE STREAM: " + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                onError(nexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(arg1));
                            }
                            break;


                    // Command 8 is the stop completion. It resets the heartbeat and auto-pause
                    // state so that the next START begins clean.
                    case 8:
								Logger2.i("Nex_Player", "onAsyncCmdComplete : NEXPLAYER_ASYNC_CMD_STOP");
                        lastPlaybackStartTimeCalculated = false;
                        lastPlaybackStartTime = 0;
                        rawStartDuration = 0;
                        mDownloadSpeed = 0;
                        mCurrentBitrate = 0;
                        autoResume = false;
                        resumingAuto = 0;


                        // A stop that stopPlayer requested reports onStop. Any other stop counts
                        // as the end of the stream, except a non-live rewind faster than -1, which
                        // restarts from the beginning instead.
                        if (mIsStopRequested) {
                            mIsStopRequested = false;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onStop();
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mFastPlaySpeed < -1.0 && !"live".equalsIgnoreCase(mPlaybackItem.videoType)) {
                                        stopFastPlay();
                                        SeekToBeginning();
                                    } else {
                                        onStreamEnded();
                                    }
                                }
                            });
                        }

                        // Every stop clears the captions and ends progress polling.
                        // postProcessingForStopCmd then closes the player only if an error caused
                        // this stop.
                        clearCaptionString();
                        cancelSeekableRangeTimer();

								postProcessingForStopCmd();


                        break;

                    case 9:
								Logger2.i("Nex_Player", "onAsyncCmdComplete : NEXPLAYER_ASYNC_CMD_PAUSE");
                        // A pause caused by the auto-pause check is undone at once, and listeners
                        // never hear about it.
                        if (autoResume) {
                            autoResume = false;
                            mNexPlayer.resume();
                            return;
                        } else {
                            // A rate of 0 is what heartbeats report while paused.
                            mFastPlaySpeed = 0;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPause();
                                }
                            });
                        }
								break;

                    case 10:
                        mNexPlayer.seek(mNexPlayer.getCurrentPosition());
                            mFastPlaySpeed = 1;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onResume();
                                }
                            });
								break;

                    case 11:
                        // A queued point is issued now, and mIsSeeking stays true so the seek
                        // chain continues until a completion finds nothing queued. In the
                        // background the point is dropped and the seek ends.
                        Logger2.i("Nex_Player", "onAsyncCmdComplete : SEEK: " + mSeekPoint);
								if (mSeekPoint > -1){
									if( mForeground ) {

										mNexPlayer.seek(mSeekPoint);
								    } else {
								    	mIsSeeking = false;
								    }

									mSeekPoint = -1;
									
								} else if (mNexPlayer.getState() == 4) {
                                    // If the engine is in state 4 when the seek settles, the seek
                                    // ends. onResume is posted, followed by a resume call on the
                                    // engine.
                                    mIsSeeking = false;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onResume();
                                            mNexPlayer.resume();
                                        }
                                    });
									
							     } else {
								// The headset-removed flag, set when audio became noisy mid-seek,
								// pauses playback and is cleared on the handler thread once the
								// seek settles.
								if( mIsHeadsetRemoved || !mForeground ) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mIsHeadsetRemoved) {
                                                mNexPlayer.pause();
                                            }
                                            mIsHeadsetRemoved = false;
                                        }
                                    });
								}
								mIsSeeking = false;
							}
								
                            clearCaptionString();

							break;

                    // Command 49 reloads the content info after a media stream change. When arg2
                    // is 2 and the result code is NONE, the captions on screen are cleared.
                    case 49:
								Logger2.i("Nex_Player", "onAsyncCmdComplete : SET_MEDIA_STREAM. param1 : " +arg2 + ", param2  : " +arg3);

                            mPlayerState = PlayerState.BEGINNING_OF_COMPLETE;

							mContentInfo = mNexPlayer.getContentInfo();
							mNeedResume = false;

							
							if (mPlayerState == PlayerState.BEGINNING_OF_COMPLETE) {
								mPlayerState = PlayerState.END_OF_COMPLETE;
							}
								if (2 == arg2 ) {
									if ( NexPlayer.NexErrorCode.NONE == NexPlayer.NexErrorCode.fromIntegerValue(arg1 ) ) {
										clearCaptionString();
									}
								}
							break;
                    case 39:
								Logger2.i("Nex_Player", "NEXPLAYER_ASYNC_CMD_FASTPLAY_START");
                            break;
						case 40:
								Logger2.i("Nex_Player", "NEXPLAYER_ASYNC_CMD_FASTPLAY_STOP");
                            break;
					default:
						break;
				}
            }

			@Override
			public void onAudioRenderCreate( NexPlayer arg0, int arg1, int arg2 ) {

					Logger2.i("Nex_Player", "onAudioRenderCreate");
					// The status 9 readiness checks for media types 1 and 3 require this flag.
					mAudioInitEnd = true;

			}

			@Override
			public void onVideoRenderCreate( NexPlayer arg0, int arg1, int arg2, Object arg3) {
                Logger2.i("Nex_Player", "onVideoRenderCreate");

			}

            @Override
            public void onError(NexPlayer nexPlayer, NexPlayer.NexErrorCode errorCode) {
                Logger2.e("Nex_Player", "onError: " + errorCode);
                // Repeated errors are ignored while the first one is still being handled. Once the
                // state moves on, a new error is processed again.
                if (mPlayerState == PlayerState.BEGINNING_OF_ONERROR) {
                    return;
                }

                mPlayerState = PlayerState.BEGINNING_OF_ONERROR;
                mNexErrorCode = errorCode;
                String detailErrorMessage = nexPlayer.getDetailedError();
                String message;
                if( errorCode == null ) {
                    mErrorString = "onError : Unknown Error Occured with Invalid errorcode object";
                    Logger2.e("Nex_Player", mErrorString );
                } else {
					// Fast play is stopped before the message is built, so the rate returns to 1.
					if (mFastPlay ) {
						stopFastPlay();
					}

                    // Each category sets mErrorString. NETWORK, PROTOCOL and GENERAL append the
                    // engine's detailed error after a line break when that error is not empty.
                    switch( errorCode.getCategory() ) {
                        case AUTH:
                            mErrorString = "You are not authorized to view this content, or it was not possible to verify your authorization, for the following reason:\n\n" + errorCode.getDesc();
                            Logger2.e("Nex_Player", mErrorString);
                            break;
                        case CONTENT_ERROR:
                            mErrorString = "The content cannot be played back, probably because of an error in the format of the content (0x" +
                                    Integer.toHexString(errorCode.getIntegerCode()) +
                                    ": " + errorCode.name() + ").";
                            Logger2.e("Nex_Player", mErrorString);
                            break;
                        case NETWORK:
                            message = "".equals(detailErrorMessage) ? "" : "\n";
                            mErrorString = "The content cannot be played back because of a problem with the network.  This may be temporary, and trying again later may resolve the problem.\n(" + errorCode.getDesc() + message + nexPlayer.getDetailedError() + ")";
                            Logger2.e("Nex_Player", mErrorString);
                            break;
                        case PROTOCOL:
                            message = "".equals(detailErrorMessage) ? "" : "\n";
                            mErrorString = "The content cannot be played back because of a protocol error.  This may be due to a problem with the network or a problem with the server you are trying to access.  Trying again later may resolve the problem.\n(" + errorCode.name() + message + nexPlayer.getDetailedError() + ")";
                            Logger2.e("Nex_Player", mErrorString);
                            break;
                        case NOT_SUPPORT:
                            mErrorString = "The content can not be played back because it uses a feature which is not supported by NexPlayer.\n\n(" + errorCode.getDesc() + ")";
                            Logger2.e("Nex_Player", mErrorString);
                            break;
                        case GENERAL:
                            message = "".equals(detailErrorMessage) ? "" : "\n";
                            mErrorString = "The content cannot be played back for the following reason:\n\n" + errorCode.getDesc() + message + nexPlayer.getDetailedError();
                            Logger2.e("Nex_Player", mErrorString);
                            break;
                        case BASE:
                        case NO_ERROR:
                        case INTERNAL:
                        case API:
                            mErrorString = "An internal error occurred while attempting to open the media: " + errorCode.name();
                            Logger2.e("Nex_Player", mErrorString);
                            break;

                        case DOWNLOADER:
                            mErrorString = "Download has the problem\n\n(" + errorCode.name() + ")";
                            Logger2.e("Nex_Player", mErrorString);
                            break;
                        case SYSTEM:
                            mErrorString = "SYSTEM has the problem\n\n(" + errorCode.name() + ")";
                            Logger2.e("Nex_Player", mErrorString);
                            break;
                        default :
                            break;
                    }
                }
                // Cleanup depends on the engine state when the runnable runs. States 3 and 4 stop
                // the engine, and the STOP completion then closes it and ends the error. State 2
                // closes at once, and state 1 only marks the end. Any other state leaves
                // BEGINNING_OF_ONERROR set, with no report, until startPlay resets it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int state = mNexPlayer.getState();

                        switch (state) {
                            case 3:
                            case 4:
                                mNexPlayer.stop();
                                Logger2.e("Nex_Player", "STOP: onError");
                                reportError();
                                break;

                            case 2:
                                closePlayer();
                                mPlayerState = PlayerState.END_OF_ONERROR;
                                reportError();
                                break;
                            case 1:
                                mPlayerState = PlayerState.END_OF_ONERROR;
                                reportError();
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Seek and buffering flags are reset at once, on the calling thread, before the
                // posted cleanup runs.
                resetPlayerStatus(1);

            }

			// The percentage is not passed on. Listeners get the same onBuffer as at buffering
			// start, here called directly instead of posted.
			@Override
			public void onBuffering(NexPlayer nexPlayer, int percent) {
                onBuffer();
			}

			@Override
			public void onBufferingBegin(NexPlayer nexPlayer) {
                // Set synchronously, so any seek requested from this point is queued until
                // buffering ends.
                mIsBuffering = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBuffer();
                    }
                });

			}

			@Override
			public void onTime(NexPlayer nexPlayer, int time) {

			}

			@Override
			public void onHTTPRequest(NexPlayer nexPlayer, String requestURL) {

			}

			@Override
			public void onHTTPResponse(NexPlayer nexPlayer, String responseHeader) {

			}

            @Override
            public void onDynamicThumbnailData(NexPlayer nexPlayer, int index, int time, int sizeofData, Object buffer) {
                super.onDynamicThumbnailData(nexPlayer, index, time, sizeofData, buffer);
            }

            @Override
            public void onDynamicThumbnailRecvEnd(NexPlayer nexPlayer) {
                super.onDynamicThumbnailRecvEnd(nexPlayer);
            }

            @Override
			public void onTimedMetaRenderRender(NexPlayer arg0, final NexID3TagInformation TimedMeta) {
				// All ID3 frames are handled in one posted runnable. A single catch covers the
				// whole body, so an exception in any frame skips every frame after it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String textData;
						String extraDataID;
						try {
							NexID3TagText text;
							text = TimedMeta.getArtist();
							if (text != null && text.getTextData() != null) {
								textData = byteArrayToString(text.getTextData());
								extraDataID = byteArrayToString(text.getExtraDataID());

								Logger2.i("Nex_Player", "TimedMeta" + " Artist" + " Timecode:" + TimedMeta.getTimeCode() + " Id:" + extraDataID + " Value:" + textData);
								// A frame whose text contains the fixed ping marker triggers
								// onEsni instead of onTimedMetadata. Other frames need both an ID
								// and a value to be forwarded.
								if (textData != null && textData.contains("com.bamnetworks.sentv.esni.ping")) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											onEsni();
										}
									});
								} else if (extraDataID != null && textData != null) {
									onTimedMetadata(extraDataID, textData, TimedMeta.getTimeCode());
								}
							}


							text = TimedMeta.getTitle();
							if (text != null && text.getTextData() != null) {
								textData = byteArrayToString(text.getTextData());

								Logger2.i("Nex_Player", "TimedMeta:Title:" + textData);

								extraDataID = byteArrayToString(text.getExtraDataID());
								Logger2.i("Nex_Player", "TimedMeta:Tag:" + extraDataID);

								Logger2.i("Nex_Player", "TimedMeta" + " Title" + " Timecode:" + TimedMeta.getTimeCode() + " Id:" + extraDataID + " Value:" + textData);
								if (textData != null && textData.contains("com.bamnetworks.sentv.esni.ping")) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											onEsni();
										}
									});
								} else if (extraDataID != null && textData != null) {
									onTimedMetadata(extraDataID, textData, TimedMeta.getTimeCode());
								}
							}


							text = TimedMeta.getAlbum();
							if (text != null && text.getTextData() != null) {
								textData = byteArrayToString(text.getTextData());
								extraDataID = byteArrayToString(text.getExtraDataID());
								Logger2.i("Nex_Player", "TimedMeta" + " Album" + " Timecode:" + TimedMeta.getTimeCode() + " Id:" + extraDataID + " Value:" + textData);
								if (textData != null && textData.contains("com.bamnetworks.sentv.esni.ping")) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											onEsni();
										}
									});
								} else if (extraDataID != null && textData != null) {
									onTimedMetadata(extraDataID, textData, TimedMeta.getTimeCode());
								}
							}


							// The lyric, private and text frames follow the same marker and
							// forwarding rules as the frames above.
							text = TimedMeta.getLyric();
							if (text != null) {
								textData = byteArrayToString(text.getTextData());
								extraDataID = byteArrayToString(text.getExtraDataID());
								Logger2.i("Nex_Player", "TimedMeta" + " Lyric" + " Timecode:" + TimedMeta.getTimeCode() + " Id:" + extraDataID + " Value:" + textData);
								if (textData != null && textData.contains("com.bamnetworks.sentv.esni.ping")) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											onEsni();
										}
									});
								} else if (extraDataID != null && textData != null) {
									onTimedMetadata(extraDataID, textData, TimedMeta.getTimeCode());
								}
							}


							text = TimedMeta.getPrivateFrame();
							if (text != null) {
								textData = byteArrayToString(text.getTextData());
								extraDataID = byteArrayToString(text.getExtraDataID());
								Logger2.i("Nex_Player", "TimedMeta" + " PRIVATE FRAME" + " Timecode:" + TimedMeta.getTimeCode() + " Id:" + extraDataID + " Value:" + textData);
								if (textData != null && textData.contains("com.bamnetworks.sentv.esni.ping")) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											onEsni();
										}
									});
								} else if (extraDataID != null && textData != null) {
									onTimedMetadata(extraDataID, textData, TimedMeta.getTimeCode());
								}
							}




							text = TimedMeta.getText();
							if (text != null) {
								textData = byteArrayToString(text.getTextData());
								extraDataID = byteArrayToString(text.getExtraDataID());
								Logger2.i("Nex_Player", "TimedMeta" + " Text" + " Timecode:" + TimedMeta.getTimeCode() + " Id:" + extraDataID + " Value:" + textData);
								if (textData != null && textData.contains("com.bamnetworks.sentv.esni.ping")) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											onEsni();
										}
									});
								} else if (extraDataID != null && textData != null) {
									onTimedMetadata(extraDataID, textData, TimedMeta.getTimeCode());
								}
							}



							// Extra frames are checked one by one under the same rules, each with
							// the tag's single timecode.
							ArrayList<NexID3TagText> arrExtraData = TimedMeta.getArrExtraData();
							if (arrExtraData != null) {
								for (int i = 0; i < arrExtraData.size(); i++) {
									text = arrExtraData.get(i);
									textData = byteArrayToString(text.getTextData());
									extraDataID = byteArrayToString(text.getExtraDataID());
									Logger2.i("Nex_Player", "TimedMeta" + " arrExtraData[" + i + "]" + " Timecode:" + TimedMeta.getTimeCode() + " Id:" + extraDataID + " Value:" + textData);
									if (textData != null && textData.contains("com.bamnetworks.sentv.esni.ping")) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												onEsni();
											}
										});
									} else if (extraDataID != null && textData != null) {
										onTimedMetadata(extraDataID, textData, TimedMeta.getTimeCode());
									}
								}
							}

						} catch (Throwable e) {
							Logger2.i("Nex_Player", "Exception - onTimedMetaRenderRender() : " + e.getMessage());
						}
					}
				});
			}

			@Override
			public void onPictureTimingInfo(NexPlayer nexPlayer, NexPictureTimingInfo[] picTiming) {

			}

			@Override
			public void onDownloaderAsyncCmdComplete(NexPlayer nexPlayer, int command, int result, int param) {
				Logger2.i("Nex_Player", "onDownloaderAsyncCmdComplete msg : " + command + " result : " + result);

				// Command 2097153 is logged as OPEN. Success starts the download, an
				// already-downloaded result opens the local file instead, and any other result is
				// an error.
				switch (command) {
					case 2097153:
						if( result == 0) {
								Logger2.i("Nex_Player", "onDownloaderAsyncCmdComplete : OPEN");
								mNexPlayer.DownloaderStart();
								
						} else {
							NexPlayer.NexErrorCode errorcode = NexPlayer.NexErrorCode.fromIntegerValue(result);
							if (NexPlayer.NexErrorCode.HTTPDOWNLOADER_ERROR_ALREADY_DOWNLOADED.equals(errorcode)) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// Opens the finished file as plain local playback.
										// mIsStreaming becomes false, so streaming open mode,
										// thumbnails and reconnects no longer apply to it.
										int ret = mNexPlayer.open(mStrExternalPDFile, null, null, 0, 0);
										if (ret != 0) {
											onError(mNexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(ret));
										}

										mCurrentPath = mStrExternalPDFile;
										mStrExternalPDFile = null;
										mIsStreaming = false;
									}
								});
							} else {
								onError(nexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(result));
								mStrExternalPDFile = null;
							}
						}
						break;
			
					case 2097154:
						Logger2.i("Nex_Player", "onDownloaderAsyncCmdComplete : CLOSE");
						
						break;
			
					case 2097155:
						Logger2.i("Nex_Player", "onDownloaderAsyncCmdComplete : START");
						// A failed START reports the error and closes the downloader.
						if( result != 0) {
							onError(nexPlayer, NexPlayer.NexErrorCode.fromIntegerValue( result ));
							mNexPlayer.DownloaderClose();
						}
						break;
			
					case 2097156:
						Logger2.i("Nex_Player", "onDownloaderAsyncCmdComplete : STOP");
						// After STOP the downloader is closed and the stored size is cleared.
						mNexPlayer.DownloaderClose();
						mTotalSize = 0;
						break;
					default:
						break;
				}
				
			}

			@Override
			public void onDownloaderError(NexPlayer nexPlayer, int msg, int param) {
				Logger2.i("Nex_Player", "onDownloaderError MSG : " + msg +" param1 : " + param + " mDownloaderState : "+ mDownloaderState);
				onError(nexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(msg));
				// Downloader state 4 is stopped and state 3 closed. The file path and size are
				// cleared in every case.
				if (mDownloaderState == 4) {
					mNexPlayer.DownloaderStop(); // Attempt to stop downloader
				} else if (mDownloaderState == 3) {
					mNexPlayer.DownloaderClose(); // Attempt to close downloader
				}
				mStrExternalPDFile = null;
				mTotalSize = 0;
			}

			@Override
			public void onDownloaderEventBegin(NexPlayer nexPlayer, int param1, int totalSize) {
        		Logger2.i("Nex_Player", "onDownloaderEventBegin  size : + "+ totalSize);
				mTotalSize = totalSize;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mCurrentPath != null ) {
							// Playback opens while the download runs, naming the local file as the
							// progressive target, with mode 1.
							int ret = mNexPlayer.open(mCurrentPath, null, mStrExternalPDFile, 1, 0);
							if (ret != 0) {
								onError(mNexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(ret));
							}
						}
					}
				});

			}

			@Override
			public void onDownloaderEventComplete(NexPlayer nexPlayer, int param1) {
        		Logger2.i("Nex_Player", "onDownloaderEventComplete ");
				// On completion the downloader is stopped, and the engine is told the whole file
				// is present by passing the total as both the downloaded and the total size.
				mNexPlayer.DownloaderStop();
				mNexPlayer.SetExternalPDFileDownloadSize(mTotalSize, mTotalSize);
			}

			@Override
			public void onDownloaderEventProgress(NexPlayer nexPlayer,
					int param1, int param2, long downloadedSize, long totalSize) {
				mTotalSize = totalSize;
				// Each progress event tells the engine how much of the local file it can read so
				// far.
				mNexPlayer.SetExternalPDFileDownloadSize(downloadedSize, totalSize);
			}

			@Override
			public void onDownloaderEventState(NexPlayer nexPlayer, int param1, int param2) {
				// Only param2 is kept; onDownloaderError reads it to decide how to shut the
				// downloader down.
				mDownloaderState = param2;
			}

			}; // new NexEventReceiver end

			// Registered once per engine; releasePlayer removes it before releasing the player.
			mNexPlayer.addEventReceiver(mEventReceiver);
		}



    /**
     * Decodes with the platform default charset and cuts at the first NUL character. For example,
     * the bytes for a, b, NUL, c give "ab". A null array throws NullPointerException, which the
     * catch in onTimedMetaRenderRender absorbs.
     */
    private String byteArrayToString(final byte[] array) {
        String value = new String(array);
        int endIndex = value.indexOf(0);
        if (endIndex != -1) {
            value = value.substring(0, endIndex);
        }
        return value;
    }


	/**
	 * Skips loading when EngineLoader reports the library is already loaded. Otherwise it passes 2
	 * as the decoder mode when hardware-only preload is preferred, or else the codec mode
	 * preference.
	 */
	private void setPreloader() {


        if (!EngineLoader.isLoaded()) {

            Logger2.i("Nex_Player", "Load NexPlayerEngine Library");

            int OSDecoderLoad = mPrefData.mPreloadHWOnly ? 2 : mPrefData.mCodecMode;

            EngineLoader.Load(mContext.getApplicationInfo().dataDir + "/",	mContext, OSDecoderLoad);
        }
	}

    /**
     * The renderer view must be configured before the caption painter is looked up; setPlayer then
     * relies on both.
     */
    private void setUIComponents(){
	    setVideoRendererView();
	    setCaptionPainter();
   }

	private void setVideoRendererView() {
        boolean useSurfaceTexture = mPrefData.mUseSurfaceTextrue;
        boolean useRenderThread = mPrefData.mUseRenderThread;

        ( (NexVideoRenderer) mVideoView ).setUseSurfaceTexture( useSurfaceTexture, useRenderThread );
		mVideoView.setVisibility(View.VISIBLE);

        // A colour space preference of 1 selects screen pixel format 4; any other value selects
        // format 1.
        if( mPrefData.mColorSpace == 1 ) {
            mVideoView.setScreenPixelFormat( 4 );
        } else {
            mVideoView.setScreenPixelFormat( 1 );
        }

        mVideoView.setListener(new NexVideoRenderer.IListener(){
            @Override
            public void onFirstVideoRenderCreate(){
            	// Output placement is recomputed on first render creation, on video size changes
            	// and on view size changes, each time from the stored video size and scale mode.
            	setPlayerOutputPosition( mVideoWidth, mVideoHeight, mScaleMode );
            }
            @Override
			public void onVideoSizeChanged() {
                final Point size = new Point();
                mVideoView.getVideoSize( size );
      			mVideoWidth = size.x;
    			mVideoHeight = size.y ;
                // Rotated content swaps width and height, so 1920x1080 rotated by 90 degrees is
                // laid out as 1080x1920.
                if( null != mContentInfo &&
                        (90 == mContentInfo.mRotationDegree || 270 == mContentInfo.mRotationDegree) ) {
                    int temp = mVideoWidth;
                    mVideoWidth = mVideoHeight;
                    mVideoHeight = temp;
                }

                setPlayerOutputPosition( mVideoWidth, mVideoHeight, mScaleMode );
			}
			
            @Override
            public void onDisplayedRectChanged(){
            }
            
            @Override
            
            public void onSizeChanged(){
            	setPlayerOutputPosition( mVideoWidth, mVideoHeight, mScaleMode );
            }
        });
        ((NexVideoRenderer)mVideoView).getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Takes the view's first laid-out bounds as the default output area, then removes
				// itself so that later layouts never overwrite a call to resize.
				mVideoResizeBounds = new Rect( ((NexVideoRenderer)mVideoView).getLeft(),
						((NexVideoRenderer)mVideoView).getTop(),
						((NexVideoRenderer)mVideoView).getRight(),
						((NexVideoRenderer)mVideoView).getBottom());
		         ((NexVideoRenderer)mVideoView).getViewTreeObserver().removeOnGlobalLayoutListener(this);				
			}
		});



		// setPlayer registers this again once the event receiver exists, since the receiver is
		// created after this method runs.
		mVideoView.setPostNexPlayerVideoRendererListener( mEventReceiver );
	}



	/**
	 * Moves the video output to the given rectangle of the player view; a negative width or
	 * height gives the whole view.
	 */
	public void resize(int left, int top, int width, int height) {
		// For example, resize(100, 50, 640, 360) gives bounds Rect(100, 50, 740, 410), while
		// resize(0, 0, -1, 0) uses the whole view.
		if (width < 0 || height < 0) {
			mVideoResizeBounds = new Rect(0, 0, mView.getWidth(), mView.getHeight());
		} else {
			mVideoResizeBounds = new Rect(left, top, left + width, top + height);
		}
		setPlayerOutputPosition(mVideoWidth, mVideoHeight, mScaleMode);
	}

	/**
	 * Scale mode 0 fits the video inside the bounds keeping its aspect ratio, anchored at the
	 * bounds' left and top. Mode 1 centres the native size, mode 2 fills the bounds, and any other
	 * mode gives a zero size. The caption area always covers the whole bounds.
	 */
	void setPlayerOutputPosition(int width, int height, int scaleMode) {
		int outWidth = width;
		int outHeight = height;
		int top = mVideoResizeBounds.top;
		int left = mVideoResizeBounds.left;
		int screenWidth = mVideoResizeBounds.width();
		int screenHeight = mVideoResizeBounds.height();
		
        Log.i("Nex_Player", "setPlayerOutputPosition screenWidth : " + screenWidth + " screenHeight : " +screenHeight);
		
		// With no known video size, full-area mode 2 is used whatever mode was requested.
		if ((mVideoWidth == 0) && (mVideoHeight == 0))
			scaleMode = 2;
		
		switch (scaleMode){
			case 0: // FixedAspectRatio
				// For example, 1920x1080 bounds with 640x480 video give scales of 3.0 and 2.25.
				// The smaller one, 2.25, produces a 1440x1080 output.
				float scaleX = ((float)screenWidth) / outWidth;
				float scaleY = ((float)screenHeight) / outHeight;
				float scale = Math.min(scaleX, scaleY);
				outWidth *= scale;
				outHeight *= scale;
				break;
			case 1:
				// Offsets come from the bounds' size only and are not added to its left and top.
				// For example, 1920x1080 bounds with 1280x720 video give left 320 and top 180.
				top = (screenHeight - outHeight) / 2;
				left = (screenWidth - outWidth) / 2;
				break;
			case 2: // realsize
				if( outWidth != 0 && outHeight != 0 ) {
					float xScale = (float) screenWidth / outWidth;
					float yScale = (float) screenHeight / outHeight;
					float maxScale = Math.min(xScale, yScale);
				}
				outWidth = screenWidth;
				outHeight = screenHeight;

				break;
			default:
				outWidth = 0;
				outHeight = 0;
				break;
		}
		
		// The caption area is updated before the video; invalidate is posted so that it runs on
		// the handler's thread.
		mCaptionPainter.setRenderingArea( mVideoResizeBounds, 1.0f);
		mHandler.post(new Runnable(){
            @Override
            public void run(){
            	mCaptionPainter.invalidate();
            }
        });
		
		// The video position is applied only once content info exists and the current video stream
		// ID is not -2.
		if( mContentInfo != null && mContentInfo.mCurrVideoStreamID != -2 ) {
			mVideoView.setOutputPos( left, top, outWidth, outHeight);
		}
	}

	
	/**
	 * Applies preferences to the engine before any open. startPlay later overrides some of them
	 * for each item, such as LIVE_VIEW_OPTION and property 513.
	 */
	private void setPlayerProperties() {
		/*****************************************************************
		 * Setting Properties to NexPlayer before calling open API. 
		 *****************************************************************/
        mNexPlayer.setProperty( NexPlayer.NexProperty.TIMED_ID3_META_KEY, "TIT2;TDRL;ID3");

        mNexPlayer.setProperty( NexPlayer.NexProperty.ENABLE_TRACKDOWN, 1 );

        // The stored minimum is in units of 1024, so a preference of 500 sends 512000.
        mNexPlayer.setProperty( NexPlayer.NexProperty.MIN_BW, (mPrefData.mMinBandWidth * 1024) );


        mNexPlayer.setProperty( NexPlayer.NexProperty.TIMESTAMP_DIFFERENCE_VDISP_WAIT, mPrefData.mVideoDisplayWait );
        mNexPlayer.setProperty( NexPlayer.NexProperty.TIMESTAMP_DIFFERENCE_VDISP_SKIP, mPrefData.mVideoDisplaySkip );
        // For example, an offset of 0.25 s becomes 250 ms.
        mNexPlayer.setProperty( NexPlayer.NexProperty.AV_SYNC_OFFSET, (int)(mPrefData.mAVSyncOffset * 1000f)); // sec to msec

        mNexPlayer.setProperty( NexPlayer.NexProperty.PREFER_LANGUAGE_AUDIO, mPrefData.mPrefLanguageAudio );
        mNexPlayer.setProperty( NexPlayer.NexProperty.PREFER_LANGUAGE_TEXT, mPrefData.mPrefLanguageText );
        mNexPlayer.setProperty( NexPlayer.NexProperty.PREFER_BANDWIDTH, 100);
        mNexPlayer.setProperty( NexPlayer.NexProperty.PREFER_AV, 1);
        mNexPlayer.setProperty( NexPlayer.NexProperty.SUBTITLE_TEMP_PATH, mPrefData.mSubtitleDownloadPath );

        mNexPlayer.setProperty( NexPlayer.NexProperty.ENABLE_CEA708, 1 );

        mNexPlayer.setProperty( NexPlayer.NexProperty.ENABLE_ID3_TTML, mPrefData.mEnableID3TTML ? 1 : 0);

        
        mNexPlayer.setProperty( NexPlayer.NexProperty.FIRST_DISPLAY_VIDEOFRAME, 0 );
        
		// The same 60000 ms limit applies to opening the source and to data inactivity; the
		// inactivity case arrives as onDataInactivityTimeOut.
		int timeOut = 60000;
		mNexPlayer.setProperty( NexPlayer.NexProperty.SOURCE_OPEN_TIMEOUT, timeOut);
		mNexPlayer.setProperty( NexPlayer.NexProperty.DATA_INACTIVITY_TIMEOUT, timeOut);

        setProxyAddress();

        mNexPlayer.setProperty( NexPlayer.NexProperty.CONTINUE_DOWNLOAD_AT_PAUSE, 2 );

		mNexPlayer.setDebugLogs( mPrefData.mCodecLogLevel, mPrefData.mRendererLogLevel, mPrefData.mProtoclLogLevel);


        // Dolby audio setup
		changeDolbyAC3EnhancementGainValue(mPrefData.mDolbyAC3EnhancementGain);

		changeDolbyAC3PostProcessingValue(mPrefData.mEnableDolbyAC3PostProcessing);

		changeDolbyAC3EndPointValue (mPrefData.mDolbyAC3EndPoint);

        changeDolbyAC4VirtualizationValue(mPrefData.mDolbyAC4Virtualization);

        changeDolbyAC4EnhancementGainValue(mPrefData.mDolbyAC4EnhancementGain);

        changeDolbyAC4MainAssoPrefValue(mPrefData.mDolbyAC4MainAssoPref);

        changeDolbyAC4PresentationIndexValue(mPrefData.mDolbyAC4PresentationIndex);





        if (!mPrefData.mEnableAudioOnlyTrack) {
            mNexPlayer.setProperty(NexPlayer.NexProperty.ENABLE_AUDIOONLY_TRACK, 0);
        }

        if (mPrefData.mIgnoreTextmode) {
            mNexPlayer.setProperty(NexPlayer.NexProperty.IGNORE_CEA608_TEXTMODE_COMMAND, 1);
        }

        if (!mPrefData.mEnableWebVTT) {
            mNexPlayer.setProperty(NexPlayer.NexProperty.ENABLE_WEBVTT, 0);
        }

        if (!mPrefData.mWebVTTWaitOpen) {
            mNexPlayer.setProperty(NexPlayer.NexProperty.CAPTION_WAITOPEN, 0);
        }

        if (mPrefData.mHLSRunModeStable) {
            mNexPlayer.setProperty(NexPlayer.NexProperty.HLS_RUNMODE, 1);
        }

        if (!mPrefData.mUseEyePleaser) {
            mNexPlayer.setProperty(NexPlayer.NexProperty.SUPPORT_EYE_PLEASER, 0);
        }



        if (mPrefData.mIsTrackdownEnabled) {
            mNexPlayer.setProperty( NexPlayer.NexProperty.ENABLE_TRACKDOWN, 1);
            mNexPlayer.setProperty( NexPlayer.NexProperty.TRACKDOWN_VIDEO_RATIO, mPrefData.mTrackdownThreshold );
        }

        if (mPrefData.mIsLowLatencyEnabled) {
            mNexPlayer.setProperty(NexPlayer.NexProperty.LIVE_VIEW_OPTION, 0);
            mNexPlayer.setProperty(NexPlayer.NexProperty.PARTIAL_PREFETCH, 1);
        }

        if (mPrefData.mBufferTime != 0.0) {
            // Initial buffering and rebuffering get the same value, so 2.5 s becomes 2500 ms for
            // both. A value of 0 keeps the engine defaults.
            mNexPlayer.setProperty(NexPlayer.NexProperty.INITIAL_BUFFERING_DURATION, (int)(mPrefData.mBufferTime * 1000.0));
            mNexPlayer.setProperty(NexPlayer.NexProperty.RE_BUFFERING_DURATION, (int)(mPrefData.mBufferTime * 1000.0));
        }




        if (mPrefData.mTSDumpEnable) {
           File file = new File(mPrefData.mTSDumpPath);
           if(!file.exists()){
              file.mkdir();
           }

           // The TS dump folder is created with mkdir, so its parent must already exist.
           mNexPlayer.setProperties(36, 18);
           mNexPlayer.setProperties(37, mPrefData.mTSDumpPath);
        }


        if (mPrefData.mPCMDumpEnable) {
            // The PCM dump folder is per content title under the preference path and is created
            // together with any missing parents.
            String path = mPrefData.mPCMDumpPath + MediaUtil.getContentTitle(mCurrentPath) + "/";

            File file = new File(path);

            if(!file.exists()){
                file.mkdirs();
            }

            mNexPlayer.setProperties(458752, path);
        }

        // Client-side time shift uses a fixed folder created on demand. When it is disabled, the
        // engine is told so with no folder and zero limits.
        if (mPrefData.mEnableClientSideTimeShift) {
            Logger2.i("Nex_Player", "Enalbed Client-Side TimeShift. BufferSize(" + mPrefData.mTimeShiftMaxBufferSize + " MB), BufferDuration(" + mPrefData.mTimeShiftMaxBufferDuration + " Min)");
            File file = new File("/sdcard/TimeShift/");

            if (!file.isDirectory()) {
                file.mkdirs();
            }

            mNexPlayer.setClientTimeShift(mPrefData.mEnableClientSideTimeShift, "/sdcard/TimeShift/", mPrefData.mTimeShiftMaxBufferSize, mPrefData.mTimeShiftMaxBufferDuration);
        } else {

            Logger2.i("Nex_Player", "Disable Client-Side TimeShift.");
            mNexPlayer.setClientTimeShift(mPrefData.mEnableClientSideTimeShift, null, 0, 0);
        }

        // The user agent is the system WebView default for this context.
        mNexPlayer.setProperty(NexPlayer.NexProperty.USERAGENT_STRING, WebSettings.getDefaultUserAgent(mContext));

	}

    /**
     * Sets the MAX_BW property directly and can be called at any time after construction.
     */
    public void setMaxBitrate(final int bitrate) {
        mNexPlayer.setProperty( NexPlayer.NexProperty.MAX_BW, bitrate );
    }

    /**
     * The START_NEARESTBW property takes the bitrate as given, so a call before startPlay affects
     * the next open.
     */
    public void setInitialBitrate(final int bitrate) {
        mNexPlayer.setProperty( NexPlayer.NexProperty.START_NEARESTBW,  bitrate );
    }

    /**
     * Writes the same HLS_RUNMODE property that the stable-mode preference sets, so the later of
     * the two calls wins.
     */
    public void setABRSwitchPolicy(int policy) {
        mNexPlayer.setProperty(NexPlayer.NexProperty.HLS_RUNMODE, policy);
    }

    private void changeDolbyAC3PostProcessingValue(int value){
		mNexPlayer.setProperties(2003, value);
	}

	private void changeDolbyAC3EndPointValue(int value){
    	// The preference is shifted by one, so 0 sends 1.
    	int valueToSend = value + 1;
		Logger2.i("Nex_Player", "AC3. SetEndPoint : " + valueToSend);
		mNexPlayer.setProperties(2002, valueToSend);
	}

	private void changeDolbyAC3EnhancementGainValue(int value){
		Logger2.i("Nex_Player", "AC3. Set Enhancement Gain : " + value + "1");
		mNexPlayer.setProperties(2004, value);
	}

    private void changeDolbyAC4VirtualizationValue(int value) {
        mNexPlayer.setProperties( 2101, value);
    }

    private void changeDolbyAC4EnhancementGainValue(int value) {
        mNexPlayer.setProperties (2102, value);
    }

    private void changeDolbyAC4MainAssoPrefValue(int value) {
        mNexPlayer.setProperties( 2103, value);
    }

    private void changeDolbyAC4PresentationIndexValue(int value) {
        // -1 is sent as 0xFFFF; every other index passes through unchanged.
        mNexPlayer.setProperties( 2104, value == -1 ? 0xFFFF : value );
    }





    @Override
    public void onNetworkStateChanged(Context context) {
		// A connectivity status of 0 is ignored. Otherwise a streaming player in state 3 or 4 is
		// asked to reconnect.
		if (NetworkUtils.getConnectivityStatus(context) == 0)
			return;

		if (mNexPlayer != null && mNexPlayer.isInitialized() && isStreaming()) { // streaming
			int state = mNexPlayer.getState();
			if( state == 3 || state == 4 ) {
				mNexPlayer.reconnectNetwork();
			}
		}
	}




    private void setDynamicThumbnailOption(NexContentInformation contentInfo) {
        if (!mPrefData.mEnableDynamicThumbnail) return;

        // Only positive durations with sub source type 5 or 6 get thumbnails, one every duration
        // divided by the maximum frame count. For example, 3600000 ms over 100 frames gives 36000.
        if (contentInfo.mMediaDuration > 0) {
            if (contentInfo.mSubSrcType == 6
                    || contentInfo.mSubSrcType == 5) {

                int interval = contentInfo.mMediaDuration / mPrefData.mMaxThumbnailFrame;
                mNexPlayer.setOptionDynamicThumbnail(1, interval, 0);
            }
        }
    }






    private void setCaptionType()
	{
		// Without content info the painter keeps whatever caption type it already has.
		if( mContentInfo != null ) {
			int captionType = mContentInfo.mCaptionType;
			// For content type 1342177296 the painter needs a concrete type. It gets CEA608 if
			// any stream carries that type, or if no stream carries CEA708 and caption mode is
			// 0. Otherwise it gets CEA708.
			if( 1342177296 == mContentInfo.mCaptionType ) {
				if( mCaptionStreamList.checkClosedCaptionInCaptionStreams( CaptionStreamList.CEA608 ) ||
					(!mCaptionStreamList.checkClosedCaptionInCaptionStreams( CaptionStreamList.CEA708 ) &&
					mPrefData.mCaptionMode == 0 )) {
					captionType = CaptionStreamList.CEA608;
				} else {
					captionType = CaptionStreamList.CEA708;
				}

			}
			mCaptionPainter.setCaptionType(captionType);
		}
	}

	protected boolean isStreaming() {
		return mIsStreaming;
	}

    private void enableDynamicThumbnail()
    {
        if (mPrefData.mEnableDynamicThumbnail)
            mNexPlayer.enableDynamicThumbnail();
    }

    private void disableDynamicThumbnail() {
        if (mPrefData.mEnableDynamicThumbnail)
            mNexPlayer.disableDynamicThumbnail();
    }




    /**
     * Thumbnails are disabled before the engine is closed.
     */
    private void closePlayer() {
        disableDynamicThumbnail();
        mNexPlayer.close();
    }

    /**
     * Listeners receive a generic exception, while the details stay in mErrorString and
     * mNexErrorCode.
     */
    private void reportError() {
        onError(new Exception("Player Error"));
    }

    /**
     * Stops synchronously: when the engine state is above 2, it requests a stop and sleeps in 100
     * ms steps until state 2, so the caller blocks. The flag makes the STOP completion report
     * onStop. Afterwards the heartbeat counters, the bitrate cache and the playback item are
     * cleared, so startPlay needs a new item.
     */
    public void stopPlayer() {
        Logger2.i("Nex_Player", "stopPlayer");
		mHandler.removeCallbacks(updateStatisticsThread);
        if (mNexPlayer.getState() > 2) {
			mIsStopRequested = true;
			mNexPlayer.stop();
        	try{
         	while(mNexPlayer.getState() != 2) {

                        Thread.sleep(100);
                    }
                }catch(InterruptedException e){
                    Logger2.e("Nex_Player", "Exception - stopPlayer() : " + e.getMessage());
                }
        }
        lastPlaybackStartTimeCalculated = false;
        lastPlaybackStartTime = 0;
        rawStartDuration = 0;
        mDownloadSpeed = 0;
        mCurrentBitrate = 0;
        autoResume = false;
        resumingAuto = 0;
        mAvailableBitrates.clear();
        mPlaybackItem = null;
    }



    private void setCaptionPainter() {
        mCaptionPainter = (NexCaptionPainter) mView.findViewById( R.id.NexCaptionPainter );
	}


	boolean shouldStartPlay() {
		return true;
	}

	private void setProxyAddress() {
	}

	/**
	 * Starts only from state 2, and never in either error state. Non-live items start at their
	 * seek offset in seconds, so 90 becomes 90000 ms; live items and items without a type start at
	 * 0.
	 */
	private void startPlayer() {
        if ( !(mNexPlayer.getState() == 2 &&
				(mPlayerState != PlayerState.BEGINNING_OF_ONERROR && mPlayerState != PlayerState.END_OF_ONERROR)) ) {
			return;
        }

        int position = 0;
        if (mPlaybackItem != null && mPlaybackItem.videoType != null && !"live".equalsIgnoreCase(mPlaybackItem.videoType)) {
            position = mPlaybackItem.seekOffset();
        }

        mNeedStartSeekBarTime = false;

        int ret = mNexPlayer.start(position * 1000);
        Logger2.i("Nex_Player", "startPlayer ret is " + ret +" for position "+position );

    }

	/**
	 * Drops any queued seek and the progress base; both reset modes call it.
	 */
	private void resetSeekStatus() {
        mIsBuffering = false;
        mIsSeeking  = false;
        mSeekPoint = -1;
		mProgressBase = 0;
	}

	/**
	 * Mode 0 resets everything tied to one item and re-enables ABR. Modes 1 and 2 reset only the
	 * seek and buffering state. Every mode clears the painter on the handler thread.
	 */
	private void resetPlayerStatus(int mode) {
		switch (mode) {
		  case 0 :
				mStrExternalPDFile = null;
				mExternalPDBufferDuration = 0;
			    mVideoWidth = 0;
			    mVideoHeight = 0;

				mIsLive = false;
				mAudioInitEnd = false;

			    mContentInfo = null;

				mTempVideoStreamID = -1;
				mExistFollowingContentPath = false;

				mCaptionStreamList.clear();
				mCaptionIndex = -1;
				mABRController.setABREnabled(true);



                resetSeekStatus();
				break;
          case 1: 
          case 2: 
        	    resetSeekStatus();
            	break;
		}

		// The anonymous runnable receives mode through init, so the posted code sees the value
		// given to this call.
		mHandler.post( new Runnable() {
				int mode;
				public Runnable init(int mode) {
					this.mode = mode;
					return this;
				}
				@Override
				public void run() {
					mCaptionPainter.clear();
					if( mode == 0 )
						mCaptionPainter.setCaptionType(  mPrefData.mCaptionMode == 0 ? CaptionStreamList.CEA608 : CaptionStreamList.CEA708);
				}
			}.init(mode));

	}


	private void setBroadcastReceiver(){

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		NetworkBroadcastReceiver.addListener(this);
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// When audio becomes noisy, state 3 is paused. During buffering or seeking only a
				// flag is set, and the SEEK completion or the buffering end pauses and clears it.
				if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					if (mNexPlayer.getState() == 3) {
						mNexPlayer.pause();
					} else if( mIsBuffering || mIsSeeking ) {
						mIsHeadsetRemoved = true;
					}
				} else if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                    // The plug state from the intent extra is passed to the engine when one
                    // exists.
                    int state = intent.getExtras().getInt("state");
                    if (mNexPlayer != null) {
                        mNexPlayer.notifyHeadsetState(state);
                    }
                }
			}
		};
		// Registered on the constructor's context; unregisterReceivers in onDestroy removes it
		// along with the network listener.
		mContext.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void unregisterReceivers(){

       mContext.unregisterReceiver(mBroadcastReceiver);
		NetworkBroadcastReceiver.removeListener(this);
	}

	public void setVolume(float volume){
		mVolume = volume;
		mNexPlayer.setVolume(mVolume);

	}

	/**
	 * Cancels any earlier timer first so that only one ProgressTask runs. The first tick comes
	 * after 1 s, then one every second.
	 */
	private void scheduleSeekableRangeTimeTask() {
		cancelSeekableRangeTimer();
		mTimer = new Timer();
		ProgressTask task = new ProgressTask();
		mTimer.schedule(task, 1000, 1000);
	}

	private void cancelSeekableRangeTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

    /**
     * For example, 3725000 ms becomes 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving
     * "1:02:05". 65000 ms gives "01:05".
     */
    private static String getTimeToString(int time) {
        time /= 1000;
        int seconds = time % 60;
        int minutes = (time / 60);
        int hours = 0;

        if(minutes >= 60){
            hours =minutes / 60;
            minutes = minutes - (hours * 60);
        }

        String Str;
        if (hours >= 1) {
            Str = String.valueOf(hours) + ":" + (minutes < 10 ? "0" : "") + String.valueOf(minutes)+ ":" + (seconds < 10 ? "0" : "") + String.valueOf(seconds);
        } else {
            Str = (minutes < 10 ? "0" : "") + String.valueOf(minutes) + ":" + (seconds < 10 ? "0" : "") + String.valueOf(seconds);
        }
        return Str;
    }


    /**
     * Runs on the Timer's own thread, and showProgressBar posts everything that reaches listeners.
     */
    private class ProgressTask extends TimerTask
    {
        @Override
        public void run() {
            showProgressBar( mNexPlayer.getCurrentPosition());
        }
    }

    /**
     * Computes the duration and progress for the current item, checks the fast-play and end
     * limits, and posts a heartbeat. Live items use the seekable window. Other items use the
     * item's airing duration or the engine's duration, with trims applied.
     */
    private void showProgressBar(int currenttime) {
        if(mPlaybackItem == null) {
            return;
        }

        String fromDate;
        int progress=0;
        int duration=0;
        Calendar playbackTime = Calendar.getInstance();

        if(mPlaybackItem.videoType != null && "live".equalsIgnoreCase(mPlaybackItem.videoType)) {
            String durationStr;
            long[] seekableRange = mNexPlayer.getSeekableRangeInfo();
            if(seekableRange == null) {
                Logger2.e("Nex_Player", "seekableRange is null");
                duration = 0;
                mProgressBase = 0;
                progress = duration;
            } else {
                long seekFrom = seekableRange[1];
                long seekTo = seekableRange[0];

                mProgressBase = (int)seekableRange[2];
                // For example, a range of 10000 to 70000 with position 65000 gives duration 60000
                // and progress 55000. A position past the end is capped at the range end first.
                duration = (int)seekableRange[3]-(int)seekableRange[2];
                durationStr = getTimeToString((int)seekableRange[3]);

                currenttime = Math.min(currenttime, (int)seekableRange[3]);
                progress = currenttime-mProgressBase;
                if(progress < 0) {
                    progress = 0;
                }
                Logger2.i("Nex_Player", "Start: " +
                        (int)seekableRange[2] + " End:" +
                        (int)seekableRange[3] + " Duration:" +
                        duration + " Progress:" +
                        progress + " Str:" + durationStr);

                // Runs once per start: the start time moves back by the window length, and the
                // current position is kept as the base for time played.
                if (!lastPlaybackStartTimeCalculated && lastPlaybackStartTime != 0) {
                    lastPlaybackStartTimeCalculated = true;
                    lastPlaybackStartTime -= duration;
                    Logger2.i("Nex_Player", "Adjust playback start time by " + duration/1000 + " Sec");
                    rawStartDuration = mNexPlayer.getCurrentPosition();
                }
                // The playhead date is the adjusted start time plus the range start in ms.
                playbackTime.setTimeInMillis(lastPlaybackStartTime + mProgressBase);

                Logger2.i("Nex_Player", String.format("OnHeartbeat: SR0: %d SR1: %d Dur:%d Progress:%d lastPlaybackStartTime=%d",
                        seekableRange[0],
                        seekableRange[1],
                        duration,
                        progress,
                        lastPlaybackStartTime));
            }
        } else {
            try {
                // The airing duration in seconds becomes ms. An unparsable value falls back to the
                // item's own duration.
                duration = Integer.valueOf(mPlaybackItem.freeWheelItem.airingDuration) * 1000;
            } catch (NumberFormatException e) {
                Logger2.w("Nex_Player", "Duration issue: " + e.toString());
                duration = (int)mPlaybackItem.duration;
            }
            // Under 5 minutes (300000 ms), the engine's content duration is used; otherwise the
            // larger of the two wins. For example, 1800000 against 1750000 keeps 1800000.
            if (duration < (5 * 60 * 1000))
            {
                duration = mNexPlayer.getContentInfoInt(1);
            }
            else if (mNexPlayer.getContentInfoInt(1) > duration)
            {
                duration = mNexPlayer.getContentInfoInt(1);
            }

            long[] seekableRange = mNexPlayer.getSeekableRangeInfo();
            if(seekableRange == null) {
                mProgressBase = 0;
            } else {
                mProgressBase = (int)seekableRange[2];
            }

            progress = currenttime - mProgressBase;
            if(progress < 0) {
                progress = 0;
            }

            // The duration never falls below the current position.
            if(duration < currenttime) {
                duration = currenttime;
            }

            if (mPlaybackItem != null) {
                // Heartbeat dates for non-live items start from the item's fromDate when it is
                // present, and from the current time otherwise.
                if( mPlaybackItem.fromDate != null ) {
                    playbackTime.setTime(mPlaybackItem.fromDate);
                }

                long endTrimDuration = 0;
                long startTrimDuration = 0;
                // An extended item ignores its end trim in these checks.
                if (mPlaybackItem.endTrim != null && !mPlaybackItem.isExtended) {
                    endTrimDuration = mPlaybackItem.endTrim.duration;
                }
                if (mPlaybackItem.startTrim != null) {
                    startTrimDuration = mPlaybackItem.startTrim.duration;
                }

                // Fast forward that comes within 30 s plus the end trim of the end jumps back to
                // that margin and ends fast play. For example, with duration 1800000 and a 60 s
                // trim the limit is 1710000.
                if (mFastPlaySpeed > 1.0 && !"live".equalsIgnoreCase(mPlaybackItem.videoType)) {
                    if( progress >= duration - ((endTrimDuration + 30) * 1000) ) {
                        final int seekPoint = (int)((duration - (endTrimDuration + 30) * 1000));
                        mHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                stopFastPlay();
                                seekTo(seekPoint);
                            }
                        });

                        return;
                    }
                } else if (mFastPlaySpeed < 1.0 && mPlaybackItem.videoType != null && !"live".equalsIgnoreCase(mPlaybackItem.videoType)) {
                    // Any rate below 1, including 0 after a pause and slow rates, restarts from
                    // the beginning once progress is within the start trim. For example, a 15 s
                    // trim triggers at progress 15000 or less.
                    if (progress <= startTrimDuration * 1000) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopFastPlay();
                                SeekToBeginning();
                            }
                        });

                        return;
                    }
                }

                // Outside a seek, reaching the end minus the end trim reports onStreamEnded on
                // every tick while the condition holds. The return skips the heartbeat.
                if (!mIsSeeking && progress >= duration - (endTrimDuration * 1000)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onStreamEnded();
                        }
                    });

                    return;
                }
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fromDate = sdf.format(playbackTime.getTime());

        final int finalDuration = duration;
        final int finalProgress = progress;

        // Heartbeats are sent only when progress is above 0 and nothing is buffering or seeking.
        // The played time is measured from rawStartDuration.
        if( ! mIsBuffering && ! mIsSeeking && progress > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackItem != null) {
                        onHeartbeat(mPlaybackItem, fromDate, finalDuration, finalProgress, mFastPlaySpeed, mDownloadSpeed, mNexPlayer.getCurrentPosition() - rawStartDuration);
                    }
                }
            });
        } else {
            Logger2.i("Nex_Player", "mIsBuffering:" + mIsBuffering + " mIsSeeking:" + mIsSeeking + " progress:" + progress);
        }
    }

	/**
	 * Posted, so the painter is cleared on the handler's thread whichever thread calls this.
	 */
	private void clearCaptionString() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCaptionPainter.clear();
            }
        });
    }

	/**
	 * Hiding also clears the current text. Showing only changes visibility, and the next captions
	 * fill the painter.
	 */
	public void toggleClosedCaptions(boolean enable) {
		isCaptionEnabled = enable;
		if(enable) {
			mCaptionPainter.setVisibility(View.VISIBLE);
		} else {
			clearCaptionString();
			mCaptionPainter.setVisibility(View.GONE);
		}
	}


	/**
	 * Does nothing before the painter is found; the redraw is posted to the handler.
	 */
	public void setCaptionStyle( NexCaptionSetting captionSetting) {
		if(mCaptionPainter != null) {
			mCaptionPainter.setUserCaptionSettings(captionSetting);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCaptionPainter.invalidate();
                }
            });
		}
	}









	/**
	 * Only a stop caused by an error closes the player, which finishes the error sequence with
	 * END_OF_ONERROR.
	 */
	private void postProcessingForStopCmd() {

		Logger2.i("Nex_Player", "postProcessingForStopCmd mCurrentPath : "+ mCurrentPath+" mForeground : " +mForeground);
       if( mPlayerState == PlayerState.BEGINNING_OF_ONERROR  ) {
            mHandler.post(new Runnable() {
					@Override
					public void run(){
						closePlayer();
						mPlayerState = PlayerState.END_OF_ONERROR;
					}
				});
       }
	}

    /**
     * Sends the payload header through both the update and the add call; only the add result is
     * logged.
     */
    public void updateHttpHeader(String reqPayload) {

		Logger2.i("Nex_Player", "updateHttpHeader");

        if (mNexPlayer != null) {
            mNexPlayer.updateHTTPHeaderFields("reqPayload: " + reqPayload);
            int code = mNexPlayer.addHTTPHeaderFields("reqPayload: " + reqPayload);
            Logger2.i("Nex_Player", "updateHttpHeader return code:" + code);
        }
    }

    /**
     * A playback item must be set first, since this reads its url, reqPayload, type, videoType and
     * seek offset. A player left in state 2 or in the middle of a start is closed first. Then
     * either a progressive download starts for http mp4 or ismv URLs, or DRM, headers, seek offset
     * and live view option are configured and the path is opened.
     */
    public void startPlay(){
        Logger2.i("Nex_Player", "startPlay:" + mPlaybackItem.url);
        this.mCurrentPath = mPlaybackItem.url;
        mIsStopRequested = false;
        mIsSeeking = false;
        mErrorString = "";
        cancelSeekableRangeTimer();
        if (mNexPlayer.getState() == 2 || mPlayerState == PlayerState.START_PLAY ) {
            closePlayer();
		}

		// String.valueOf turns a null url into the text "null", so only an empty url stops at the
		// length check below.
		mCurrentPath = String.valueOf(mCurrentPath);
		// Paths ending in .nex.store switch to offline mode and skip the shouldStartPlay check.
		if( mCurrentPath.endsWith(".nex.store")) {
			mPlayerState = PlayerState.START_PLAY;
			mNexPlayer.setOfflineMode(false, true);
		} else {
			if (! shouldStartPlay()) {
				return;
			}
			mPlayerState = PlayerState.START_PLAY;
			mNexPlayer.setOfflineMode(false, false);
    	}

        if(mCurrentPath.length() == 0) {
		    Logger2.e("Nex_Player", "Media URL/path not set for playback");
		    return;
		}

        // Resetting flag indicating FastPlay -ness.
        mFastPlay = false;

		boolean isContainerMedia = false;
		boolean isHttp = false;
		String pathContainer = mCurrentPath;
		// Query strings are stripped before the extension test, so a URL ending in v.mp4?t=1
		// counts as container media.
		if( pathContainer.contains(String.valueOf('?'))) {
			pathContainer = pathContainer.substring(0, pathContainer.indexOf('?') );
		}

		if( pathContainer.endsWith("ismv") || pathContainer.endsWith("mp4") ) {
			isContainerMedia = true;
		}

		// The http prefix also matches https.
		if( mCurrentPath.startsWith( "http" ) || mCurrentPath.startsWith( "https" )) {
			isHttp = true;
		}

        if(mPrefData.mUseExternalPD && isContainerMedia && isHttp) {
        	// The download target is a file named from the URL in the external storage directory.
        	mStrExternalPDFile = Environment.getExternalStorageDirectory().getPath() + File.separator + MediaUtil.getExternalFileName(mCurrentPath);
        	mNexPlayer.DownloaderOpen(mCurrentPath, mStrExternalPDFile, null, 0, 1);
        	
        } else {
        	int mode = 0;
			
			// Streaming opens use mode 1 and turn on dynamic thumbnails when that preference
			// allows.
			if( mIsStreaming ) {
				enableDynamicThumbnail();
				mode = 1;
			}



        	// A new monitor is created for each start when the preference is on; its listener
        	// feeds download speed and bitrate.
        	if( mPrefData.mEnableStatisticsMonitor ) {
	            mStatisticsMonitor = new NexStatisticsMonitor(mNexPlayer, false);
	            mStatisticsMonitor.setDuration(0, 5.0);
	            setStatisticListener();
        	}


            mPrefData.mEnableWVSWDRM = false;


            // With media DRM enabled, the key server comes from the DRM server preference and an
            // Authorization header is added to key requests.
            if (mPrefData.mEnableMediaDRM)
            {
                HashMap<String, String> requestHeader = new HashMap<>();
                requestHeader.put("Authorization", "Bearer <ACCESS_TOKEN>");
                String urlStr = mPrefData.mWidevineDRMServerKey;
                Logger2.d("Nex_Player", "setNexMediaDrmKeyServerUri ( " + urlStr + " )");
                mNexPlayer.setNexMediaDrmKeyServerUri(urlStr);
                mNexPlayer.setNexMediaDrmOptionalHeaderFields(requestHeader);

                mNexPlayer.setLicenseRequestListener(null);
            }

            if (mPrefData.mEnableMediaDRM) {
                mNexPlayer.setProperties(215, 1);
            } else {
                mNexPlayer.setProperties(215, 0);
            }

            if (mPrefData.mEnableMediaDRM) {
                mNexPlayer.setProperties(215, 1);
            } else {
                mNexPlayer.setProperties(215, 0);
            }

            mNexPlayer.addHTTPHeaderFields("reqPayload: " + mPlaybackItem.reqPayload);

            // VOD-like items send their offset in ms, or -1 when the offset is not positive. LIVE
            // and UNKNOWN items send nothing.
            if (mPlaybackItem.type != MediaTypes.StreamType.LIVE && mPlaybackItem.type != MediaTypes.StreamType.UNKNOWN) {
                int seekOffset = -1;
                if (mPlaybackItem.seekOffset() > 0) {
                    seekOffset = mPlaybackItem.seekOffset() * 1000;
                }
                Logger2.e("Nex_Player", "Seek Offset is " + seekOffset);
                mNexPlayer.setProperties(513, seekOffset);
            }

            // startover_complete items use live view option 2 and all others use 0, overriding the
            // low-latency preference.
            if(mPlaybackItem.videoType != null && mPlaybackItem.videoType.equalsIgnoreCase("startover_complete")) {
                mNexPlayer.setProperty( NexPlayer.NexProperty.LIVE_VIEW_OPTION, 2);
                Logger2.i("Nex_Player", "StartOver Complete. Set LIVE_VIEW_OPTION to 2");
            } else {
                mNexPlayer.setProperty( NexPlayer.NexProperty.LIVE_VIEW_OPTION, 0);
                Logger2.i("Nex_Player", "StartOver Complete. Set LIVE_VIEW_OPTION to 0");
            }

            // Heartbeat timing restarts for the new open.
            lastPlaybackStartTime = 0;
            lastPlaybackStartTimeCalculated = false;
            rawStartDuration = 0;
			int ret = mNexPlayer.open(mCurrentPath, null, null, mode, mPrefData.mUseUDP ? 1 : 0);
			// A synchronous open failure goes through the receiver's onError, just like an
			// asynchronous one.
			if (ret != 0) {
				mEventReceiver.onError(mNexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(ret));
			}
		}
	}

	/**
	 * Only category 0 updates are read. Each listener gets the values in its own posted runnable;
	 * fps is read once here, and the other engine values are read when the runnable runs.
	 */
	private void setStatisticListener(){
    	
	  	mStatisticsListener = new NexStatisticsMonitor.IStatisticsListener() {
    		
			@Override
			public void onUpdated(int category, HashMap<NexStatisticsMonitor.IStatistics, Object> statisticsInfo) {
        		if( category == 0 ) {
        			Object objectValue = null;
        			NexStatisticsMonitor.IStatistics statistic = null;
        			
        			for (Map.Entry<NexStatisticsMonitor.IStatistics, Object> statisticsEntry : statisticsInfo.entrySet()) {
    					statistic = statisticsEntry.getKey();
    						
    					if (statistic == NexStatisticsMonitor.GeneralStatisticsMetric.CUR_NETWORK_BW_BPS) {
    						objectValue = statisticsEntry.getValue();
    						
    						if (objectValue instanceof Integer) {
    							mDownloadSpeed = (Integer) objectValue;
    						}
    					} else 	if (statistic == NexStatisticsMonitor.GeneralStatisticsMetric.CUR_TRACK_BW_BPS) {
    						objectValue = statisticsEntry.getValue();
    						if (objectValue instanceof Integer) {
    							mCurrentBitrate = (Integer) objectValue;
    						}
    					}
    				}
					final int fps = mNexPlayer.getContentInfoInt(5);
    				for (final Player.Listener2 listener : mListeners) {
    				    mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStatisticListener(mDownloadSpeed, mCurrentBitrate, fps,
                                        mNexPlayer.getContentInfoInt(1001) / 10,
                                        mNexPlayer.getContentInfoInt(1016),
                                        mNexPlayer.getBufferInfo(1, 7),
                                        mNexPlayer.getProperty( NexPlayer.NexProperty.MAX_BUFFER_DURATION ),
                                        mNexPlayer.getContentInfoInt(2000),
                                        mNexPlayer.getContentInfoInt(2001),
                                        mNexPlayer.getContentInfoInt(2002));
                            }
                        });
    			    }
        		}
        	}
    	};
    	mStatisticsMonitor.setListener(mStatisticsListener);
    }



    /**
     * Resets the flag and the rate even when the engine call fails; the result is only logged.
     */
    private void stopFastPlay() {

        int result = mNexPlayer.fastPlayStop(mForeground);
        mFastPlay = false;
        mFastPlaySpeed = 1.0f;

        Logger2.i("Nex_Player", "stopFastPlay()  Result=" + result);
    }

    public float getFastPlaySpeed() {
        return mFastPlaySpeed;
    }

    /**
     * Needs FastPlayUtils to allow fast play for the content and bandwidth limits, and the engine
     * in state 3 or 5. State 3 starts fast play at the current position, and state 5 changes the
     * rate. Returns -1 when nothing was attempted; the flag and the rate change only on a result
     * of 0.
     */
    public int startFastPlay(float useSpeed) {

        int ret = -1;

        if( FastPlayUtils.isFastPlayPossible( mContentInfo, mPrefData.mMinBandWidth, mPrefData.mMaxBandWidth ) &&
            ( mNexPlayer.getState() == 3 ||  mNexPlayer.getState() == 5 ) ) {

                if (mNexPlayer.getState() == 3)
                    ret = mNexPlayer.fastPlayStart(mNexPlayer.getCurrentPosition(), useSpeed);
                else if (mNexPlayer.getState() == 5)
                    ret = mNexPlayer.fastPlaySetPlaybackRate(useSpeed);

                Logger2.i("Nex_Player", "startFastPlay to speed "+ useSpeed + " Result=" + ret );

                if( ret == 0 ) {
                    mFastPlaySpeed = useSpeed;
			    	mFastPlay = true;
                    clearCaptionString();
			}
        	}
        return ret;
    }


    /**
     * Release the NexPlayer Engine
     */
	private void releasePlayer() {
		// Closes the engine when its state is above 1, detaches the event receiver, then releases
		// the player and then the factory. Any exception is logged, so onDestroy carries on.
		try {
			if (mNexPlayer != null) {
				if (mNexPlayer.getState() > 1)
            		closePlayer();
				
            	if (mEventReceiver != null) {
            		mNexPlayer.removeEventReceiver(mEventReceiver);
            		mEventReceiver = null;
            	}
            	mNexPlayer.release();
            	mNexALFactory.release();
			}
		}catch(Exception e){
            Logger2.e("Nex_Player", "Exception - releasePlayer() : " + e.getMessage());
		}
	}

	/**
	 * Stops first, then releases the engine, the video view and the receivers, and finally deletes
	 * the engine's APK asset.
	 */
	public void onDestroy() {
        stopPlayer();
        releasePlayer();
        mVideoView.release();
        unregisterReceivers();
        EngineLoader.deleteAPKAsset( mContext );

		String pathContainer = mCurrentPath;
	}

	/**
	 * For example, position 100000 with seconds -30 gives 70000, which is raised to 80000 when the
	 * range starts there. Without a range nothing happens. While buffering or seeking, the point
	 * is queued instead.
	 */
	public void SeekBy(int seconds) {
		if(mNexPlayer !=null && mNexPlayer.isInitialized() && mNexPlayer.getState() > 2 &&  mForeground) {
			int seekPosition = mNexPlayer.getCurrentPosition() + (seconds * 1000);
			long[] seekableRange = mNexPlayer.getSeekableRangeInfo();
			if(seekableRange != null)
				Logger2.i("Nex_Player", "Seekby deltaSeconds="+seconds+" progress="+mNexPlayer.getCurrentPosition()+" seekPosition="+seekPosition+" Start="+(int)seekableRange[2]+" End="+(int)seekableRange[3]);
			boolean shouldSeek = false;
			if (seconds < 0) {
				int rangeStart = 0;
				if(seekableRange != null){
					rangeStart = (int)seekableRange[2];
					shouldSeek = true;
				}
				seekPosition = Math.max(rangeStart, seekPosition);

			} else {
				int rangeEnd = 0;
				if(seekableRange != null){
					rangeEnd = (int)seekableRange[3];
					shouldSeek = true;
				}
				seekPosition = Math.min(rangeEnd, seekPosition);
			}
			Logger2.i("Nex_Player", "SeekBy shouldSeek="+shouldSeek+" mIsBuffering="+mIsBuffering+" mIsSeeking="+mIsSeeking+" seekPosition="+seekPosition);
			if(shouldSeek) {
				if( mIsBuffering || mIsSeeking ) {

					mSeekPoint = seekPosition;
				} else {
					mIsSeeking = mNexPlayer.seek(seekPosition) == 0;
					Logger2.i("Nex_Player", "SeekBy  mIsSeeking="+mIsSeeking);
				}
			}
		}
	}

	/**
	 * Clamps the point to the seekable range when one is known, so 5000 in a range starting at
	 * 10000 becomes 10000. While buffering or another seek is active, the point is queued and
	 * replaces any earlier one. Otherwise mIsSeeking records whether the engine accepted the seek.
	 */
	public void seekTo(int seekPoint)
	{
		Logger2.i("Nex_Player", "seekto:"+seekPoint );
		long[] seekableRange = mNexPlayer.getSeekableRangeInfo();
		if(seekableRange != null) {
			Logger2.i("Nex_Player", "SR0: "+seekableRange[2] + " SR1:"+seekableRange[3]);	
			if (seekPoint < seekableRange[2]) {
				seekPoint = (int)seekableRange[2];
			} else if(seekPoint > seekableRange[3]) {
				seekPoint = (int)seekableRange[3];
			}
		}
		if( mIsBuffering || mIsSeeking ) {
			mSeekPoint = seekPoint;
		} else {
			mIsSeeking = (mNexPlayer.seek(seekPoint) == 0);
			Logger2.i("Nex_Player", "mIsSeeking:"+mIsSeeking );
		}
	}

	/**
	 * Targets one second before the range end and does nothing when no range is known.
	 */
	public void SeekToLive()
	{
		long[] seekableRange = mNexPlayer.getSeekableRangeInfo();
		if (seekableRange != null) {
			seekTo((int)seekableRange[3]-1000);
		}
	}

	/**
	 * Skips the start trim: a range start of 0 with a 15 s trim seeks to 15000. With no range
	 * known it seeks to 0.
	 */
	public void SeekToBeginning()
	{
		long[] seekableRange = mNexPlayer.getSeekableRangeInfo();
		if (seekableRange != null) {
			if (mPlaybackItem != null && mPlaybackItem.startTrim != null) {
				seekTo((int)(seekableRange[2] + (mPlaybackItem.startTrim.duration * 1000)));
			} else {
				seekTo((int)seekableRange[2]);
			}
		} else {
			seekTo(0);
		}
	}

    /**
     * State 3 pauses and state 4 resumes. In state 5 it ends fast play only when startFastPlay
     * started it.
     */
    public void togglePausePlay() {
		if(mNexPlayer != null && mNexPlayer.isInitialized()) {
			int state = mNexPlayer.getState();
			if(state == 3) {
				mNexPlayer.pause();
			} else if(state == 5) {
				if(mFastPlay) {
					stopFastPlay();
				}
			} else if(state == 4) {
				 mNexPlayer.resume();
			}
		}
    }

    /**
     * Pauses only from state 3. In state 5 it ends fast play instead, which returns the rate to 1.
     */
    public void pause() {
		if(mNexPlayer != null && mNexPlayer.isInitialized()) {
			int state = mNexPlayer.getState();
			if(state == 3) {
				mNexPlayer.pause();
			} else if(state == 5) {
				if(mFastPlay) {
					stopFastPlay();
				}
			}
		}
	}

    /**
     * Resumes only from state 4; in state 5 it ends fast play started here.
     */
    public void resume() {
		if(mNexPlayer != null && mNexPlayer.isInitialized()) {
			int state = mNexPlayer.getState();
			if(state == 4) {
				 mNexPlayer.resume();
			} else if(state == 5) {
				if(mFastPlay) {
					stopFastPlay();
				}
			}
		}
	}

    /**
     * Blocks like stopPlayer until the engine reaches state 2.
     */
    public void stop() {
		stopPlayer();
	}

    /**
     * Only stores the item. willPlay also resets the per-item flags and notifies listeners.
     */
    public void setPlaybackItem(PlaybackItem2 playbackItem) {
        this.mPlaybackItem = playbackItem;
    }
    /**
     * Call before startPlay: it clears the stop request and the HLS date-time left from the
     * previous item.
     */
    public void willPlay(PlaybackItem2 playbackItem){
        this.mPlaybackItem = playbackItem;
        this.mIsStopRequested = false;
        mFirstProgramDateAndTime = null;
        willPlay();
	}
}
