/*
 * Drives the player fragment through the page's videoplayer, CAPTION and audiotrack messages, and
 * checks what the engine and the page get back. Most tests start a play and use await for engine
 * state 3 and an onPlay message before acting, since the engine reports progress asynchronously.
 * Commands checked right after page.message, such as volume, rate, resize and caption style, take
 * effect before it returns. Two tests reach the activity's MediaSession by reflection to hand it a
 * controller's seek. They then run the main looper so that the resulting seekBy command reaches
 * the page.
 */
package com.syvelor.vue.nexplayer.app;

import static com.syvelor.vue.testing.App.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Rect;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.View;

import com.nexstreaming.nexplayerengine.NexCaptionPainter;
import com.nexstreaming.nexplayerengine.NexCaptionSetting;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.nexstreaming.nexplayerengine.NexVideoRenderer;
import com.syvelor.vue.atv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlayerTestBase {

    /**
     * Starts a VOD play and returns once the engine is in state 3 and the page has seen onPlay,
     * the point from which the tests send commands.
     */
    private void playing(String url, String fields) {
        play(url, false, fields);
        await("playing", () -> engine.getState() == 3 && page.last("videoplayer", "onPlay") != null);
    }

    @Test
    public void playUrlPlaysWithHeartbeatsUntilTheStreamEnds() throws Exception {
        play(base + "/short.m3u8", false, null);
        await("heartbeat", () -> page.last("videoplayer", "onHeartbeat") != null);
        assertEquals(base + "/short.m3u8", engine.openedPath);
        // The reqPayload value set by play reaches the stream host as a request header.
        assertTrue(engine.httpHeaders.contains("reqPayload: rp-1"));
        assertNotNull(page.last("videoplayer", "onPlay"));
        // short.m3u8 lasts 3 s, the heartbeat's duration, and its position has moved at least one
        // second.
        assertEquals(3, payload("videoplayer", "onHeartbeat").getInt("duration"));
        assertTrue(payload("videoplayer", "onHeartbeat").getInt("position") >= 1);
        await("stream end", () -> page.last("videoplayer", "onStreamEnded") != null);
        // the end is reported on each heartbeat until the page stops the play
        page.message("videoplayer", "stop", null);
        await("stopped", () -> page.last("videoplayer", "onStop") != null);
    }

    @Test
    public void upNextPlaysWhenTheStreamEnds() {
        play(base + "/short.m3u8", false, null);
        // The next stream is only queued: right after the message, the engine still has short.m3u8
        // open.
        page.message("videoplayer", "upNext", "\"url\":\"" + base + "/vod.m3u8\",\"videoType\":\"VOD\"");
        assertEquals(base + "/short.m3u8", engine.openedPath);
        // The switch counts as done only once the first stream has ended, vod.m3u8 is open and
        // playing, and a second onPlay has arrived.
        await("next stream", () -> page.last("videoplayer", "onStreamEnded") != null
                && (base + "/vod.m3u8").equals(engine.openedPath) && engine.getState() == 3
                && count("videoplayer", "onPlay") == 2);
    }

    @Test
    public void pauseResumeAndStopChangeTheEngineState() {
        playing(base + "/vod.m3u8", null);
        page.message("videoplayer", "pause", null);
        await("paused", () -> engine.getState() == 4 && page.last("videoplayer", "onPause") != null);
        // The onPlay count is taken before resume, so the wait needs a new onPlay rather than the
        // first play's.
        int plays = count("videoplayer", "onPlay");
        page.message("videoplayer", "resume", null);
        await("resumed", () -> engine.getState() == 3 && count("videoplayer", "onPlay") > plays);
        page.message("videoplayer", "stop", null);
        // stop sets engine state 2 at once, while onStop reaches the page later.
        assertEquals(2, engine.getState());
        await("stopped", () -> page.last("videoplayer", "onStop") != null);
    }

    /**
     * True when exactly n seeks were issued and each has a completion with code 11, so the next
     * seek starts from a settled position.
     */
    private boolean seeksDone(int n) {
        return engine.seeks.size() == n && engine.completed.stream().filter(c -> c == 11).count() == n;
    }

    @Test
    public void seeksStayInsideTheSeekableRange() {
        playing(base + "/vod.m3u8", null);
        page.message("videoplayer", "seekBy", "\"delta\":30");
        await("seek by", () -> seeksDone(1));
        // seekBy adds 30 s to a position just past 0, so the target falls between 30000 and 32000
        // ms.
        assertTrue(engine.seeks.get(0) >= 30000 && engine.seeks.get(0) < 32000);
        page.message("videoplayer", "seekToEnd", null);
        await("seek to end", () -> seeksDone(2));
        // seekToEnd lands one second before the 600 s end, at 599000 ms.
        assertEquals(599000, (int) engine.seeks.get(1));
        page.message("videoplayer", "seekBy", "\"delta\":60");
        await("seek past the end", () -> seeksDone(3));
        // Adding 60 s to 599 s would give 659 s; the target stops at the end instead, 600000 ms.
        assertEquals(600000, (int) engine.seeks.get(2));
        page.message("videoplayer", "seekToBeginning", null);
        await("seek to beginning", () -> seeksDone(4));
        assertEquals(0, (int) engine.seeks.get(3));
    }

    /** The session publishes the untrimmed position: the airing starts 1 min into the stream. */
    @Test
    public void aMediaSessionSeekReachesThePageAsASecondsDelta() throws Exception {
        // The program window starts 1 min into the 10 min media and lasts 9 min.
        playing(base + "/vod.m3u8", "\"programStartDate\":\"2026-01-05T10:01:00.000Z\""
                + ",\"programEndDate\":\"2026-01-05T10:10:00.000Z\"");
        MediaSession session = ReflectionHelpers.getField(app.activity, "mSession");
        // the state the app last published on its session
        await("a published position", () -> ReflectionHelpers.getField(session, "mPlaybackState") != null);
        // The published position is on the untrimmed stream, so the seek target is that position
        // plus 30 s.
        long published = ((PlaybackState) ReflectionHelpers.getField(session, "mPlaybackState")).getPosition();
        // a controller's seekTo, as the system hands it to the session the app registered
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onSeekTo",
                from(String.class, "assistant"), from(int.class, 1), from(int.class, 1000), from(long.class, published + 30000));
        ShadowLooper.idleMainLooper();
        // The page gets a delta in seconds, not a position; playback moves on between publishing
        // and the seek, so 30 s can come out as 28 to 30.
        long delta = payload("command", "seekBy").getLong("delta");
        assertTrue(String.valueOf(delta), delta >= 28 && delta <= 30);
    }

    /** Before anything plays, a controller's seekTo still reaches the page. */
    @Test
    public void aMediaSessionSeekBeforeAnyPlayReachesThePage() throws Exception {
        MediaSession session = ReflectionHelpers.getField(app.activity, "mSession");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onSeekTo",
                from(String.class, "assistant"), from(int.class, 1), from(int.class, 1000), from(long.class, 30000L));
        ShadowLooper.idleMainLooper();
        // With nothing playing the position is 0, so a 30000 ms target becomes a delta of exactly
        // 30.
        assertEquals(30, payload("command", "seekBy").getLong("delta"));
    }

    /** With no offset asked, the airing plays from its start, 1 min into the stream. */
    @Test
    public void aPlayWithoutAnOffsetStartsAtTheAiringsStart() {
        engine.setStalled(true); // holds the engine's clock at the position it starts from
        playing(base + "/vod.m3u8", "\"programStartDate\":\"2026-01-05T10:01:00.000Z\""
                + ",\"programEndDate\":\"2026-01-05T10:10:00.000Z\"");
        // Without an offset the play begins at the program's start, 60000 ms into the stream.
        assertEquals(60000, engine.getCurrentPosition());
    }

    @Test
    public void aSeekAskedWhileBufferingRunsWhenBufferingEnds() {
        playing(base + "/vod.m3u8", null);
        // Stalling makes the engine buffer; a seek sent during buffering must not reach the engine
        // until buffering ends.
        engine.setStalled(true);
        await("buffering", () -> page.last("videoplayer", "onBuffer") != null);
        page.message("videoplayer", "seekBy", "\"delta\":120");
        assertTrue(engine.seeks.isEmpty());
        engine.setStalled(false);
        await("queued seek", () -> !engine.seeks.isEmpty());
        // The queued seek adds 120 s to the position held at the stall.
        assertTrue(engine.seeks.get(0) >= 120000 && engine.seeks.get(0) < 122000);
    }

    @Test
    public void setPlayRateStartsFastPlayOnTheIFrameTrack() {
        playing(base + "/vod.m3u8", null);
        // Rate 4 puts the engine in state 5 with a playback rate of 4, both set before
        // page.message returns.
        page.message("videoplayer", "setPlayRate", "\"rate\":4");
        assertEquals(5, engine.getState());
        assertEquals(4f, engine.playbackRate, 0f);
    }

    @Test
    public void setVolumeScalesThePercentage() {
        playing(base + "/vod.m3u8", null);
        // Volume arrives as a percentage, so 50 becomes 0.5 on the engine.
        page.message("videoplayer", "setVolume", "\"volume\":50");
        assertEquals(0.5f, engine.volume, 0f);
    }

    @Test
    public void resizeVideoAndFullscreenMoveTheVideoOutput() {
        playing(base + "/vod.m3u8", null);
        NexVideoRenderer renderer = player.getView().findViewById(R.id.videoview);
        // Left and top are kept and width and height are added to them: 10+640 and 20+360 give the
        // rectangle 10, 20, 650, 380.
        page.message("videoplayer", "resizeVideo", "\"left\":10,\"top\":20,\"width\":640,\"height\":360,\"aboveui\":true");
        assertEquals(new Rect(10, 20, 650, 380), renderer.outputPos);
        page.message("videoplayer", "fullscreen", "\"aboveui\":true");
        View view = player.getView();
        // A nonzero width shows the view has been laid out, so the full-view rectangle compared
        // below has a real size.
        assertTrue(view.getWidth() > 0);
        assertEquals(new Rect(0, 0, view.getWidth(), view.getHeight()), renderer.outputPos);
    }

    /** The airing ends 2 min before the media: the end trim cuts the tail until extended. */
    @Test
    public void extendedKeepsTheTailTheEndTrimCuts() {
        // The program covers 8 min of the 10 min media, so heartbeats report 480 s until extended
        // lifts the end trim back to 600 s.
        playing(base + "/vod.m3u8", "\"programStartDate\":\"2026-01-05T10:00:00.000Z\""
                + ",\"programEndDate\":\"2026-01-05T10:08:00.000Z\"");
        await("trimmed heartbeat", () -> page.last("videoplayer", "onHeartbeat") != null);
        assertEquals(480, payload("videoplayer", "onHeartbeat").optInt("duration"));
        page.message("videoplayer", "extended", null);
        await("extended heartbeat", () -> payload("videoplayer", "onHeartbeat").optInt("duration") == 600);
    }

    @Test
    public void playerConfigurationAndMaxBitrateReachTheEngine() {
        // aggressiveBitrate true shows up as HLS_RUNMODE 0, and initialBitrate and maximumBitrate
        // map to START_NEARESTBW and MAX_BW.
        page.message("videoplayer", "setPlayerConfiguration", "\"aggressiveBitrate\":true,\"initialBitrate\":2000000"
                + ",\"maximumBitrate\":5000000,\"versionLabel\":\"beta\"");
        assertEquals(5000000, engine.properties.get(NexPlayer.NexProperty.MAX_BW));
        assertEquals(2000000, engine.properties.get(NexPlayer.NexProperty.START_NEARESTBW));
        assertEquals(0, engine.properties.get(NexPlayer.NexProperty.HLS_RUNMODE));
        // setMaxBitrate later changes only the cap.
        page.message("videoplayer", "setMaxBitrate", "\"maximumBitrate\":3000000");
        assertEquals(3000000, engine.properties.get(NexPlayer.NexProperty.MAX_BW));
    }

    @Test
    public void captionStyleReachesTheCaptionPainter() {
        playing(base + "/vod.m3u8", null);
        NexCaptionPainter painter = player.getView().findViewById(R.id.NexCaptionPainter);
        // Translucent yellow gives 0x77FFFF00 (alpha 0x77) and solid blue gives 0xFF0000FF, Large
        // sets a font size of 23, and cc true makes the painter visible.
        page.message("CAPTION", "captionInfo", "\"cc\":true,\"display\":\"Custom\",\"font\":\"Monospace Serif\",\"size\":\"Large\""
                + ",\"fontEdge\":\"Raised\",\"fontColor\":\"Yellow\",\"fontOpacity\":\"Translucent\",\"backgroundColor\":\"Blue\""
                + ",\"backgroundOpacity\":\"Solid\"");
        NexCaptionSetting style = painter.userSettings;
        assertEquals(View.VISIBLE, painter.getVisibility());
        assertEquals(0x77FFFF00, style.mFontColor);
        assertEquals(0xFF0000FF, style.mBackgroundColor);
        assertEquals(23f, style.mFontSize, 0f);
        assertEquals(NexCaptionSetting.EdgeStyle.RAISED, style.mEdgeStyle);
        // Turning captions off through videoplayer hides the painter with GONE.
        page.message("videoplayer", "setClosedCaptions", "\"enabled\":false");
        assertEquals(View.GONE, painter.getVisibility());
    }

    @Test
    public void setAudioTrackSelectsTheEnginesAudioStream() {
        playing(base + "/vod.m3u8", null);
        // The play starts on audio stream 100; track index 1 selects stream 101.
        assertEquals(100, engine.getContentInfo().mCurrAudioStreamID);
        page.message("audiotrack", "setAudioTrack", "\"audioTrackIndex\":1");
        await("audio stream", () -> engine.getContentInfo().mCurrAudioStreamID == 101);
    }

    @Test
    public void anEngineErrorReachesThePage() throws Exception {
        play(base + "/missing.m3u8", false, null);
        await("error", () -> page.last("videoplayer", "onError") != null);
        // A missing stream fails with code 10005 and leaves the engine in state 1.
        assertEquals(10005, payload("videoplayer", "onError").getInt("errorCode"));
        assertEquals(1, engine.getState());
    }
}
