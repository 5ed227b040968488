// Stand-in for the NexPlayer engine's event receiver (com.nexstreaming.nexplayerengine): empty callbacks.
package com.nexstreaming.nexplayerengine;

/** Every engine callback with an empty body; apps override what they handle. */
public class NexEventReceiver implements NexPlayer.IListener, NexPlayer.IVideoRendererListener {
    /**
     * Of these, the stub NexPlayer calls only onAsyncCmdComplete, onHlsFirstProgramDateTime, the
     * two render-create callbacks, the three buffering callbacks, onEndOfContent and
     * onTimedMetaRenderRender; onTime, onError and the rest never fire, though the real engine
     * reports time and errors through them.
     */
    public byte[] onOfflineKeyRetrieveListener(NexPlayer mp) { return null; }
    public void onOfflineKeyStoreListener(NexPlayer mp, byte[] keyId) {}
    public void onTextRenderRender(NexPlayer mp, int track, NexClosedCaption caption) {}
    public void onEndOfContent(NexPlayer mp) {}
    public void onDateRangeData(NexPlayer mp, NexDateRangeData[] data) {}
    public void onSessionData(NexPlayer mp, NexSessionData[] data) {}
    public int onHTTPABRTrackChange(NexPlayer mp, int currentBw, int currentTrack, int nextTrack) { return nextTrack; }
    public void onDataInactivityTimeOut(NexPlayer mp) {}
    public void onHlsFirstProgramDateTime(NexPlayer mp, String programDateTime) {}
    public void onBufferingBegin(NexPlayer mp) {}
    public void onBufferingEnd(NexPlayer mp) {}
    public void onBuffering(NexPlayer mp, int percent) {}
    public void onVideoRenderCapture(NexPlayer mp, int width, int height, int format, Object buffer) {}
    @Override
    public void onStatusReport(NexPlayer mp, int msg, int param1) {}
    public void onAsyncCmdComplete(NexPlayer mp, int command, int result, int param1, int param2) {}
    public void onAudioRenderCreate(NexPlayer mp, int samplingRate, int channels) {}
    public void onVideoRenderCreate(NexPlayer mp, int width, int height, Object surface) {}
    public void onError(NexPlayer mp, NexPlayer.NexErrorCode errorCode) {}
    public void onTime(NexPlayer mp, int ms) {}
    public void onHTTPRequest(NexPlayer mp, String request) {}
    public void onHTTPResponse(NexPlayer mp, String response) {}
    public void onDynamicThumbnailData(NexPlayer mp, int index, int time, int size, Object buffer) {}
    public void onDynamicThumbnailRecvEnd(NexPlayer mp) {}
    public void onTimedMetaRenderRender(NexPlayer mp, NexID3TagInformation metadata) {}
    public void onPictureTimingInfo(NexPlayer mp, NexPictureTimingInfo[] timing) {}
    public void onDownloaderAsyncCmdComplete(NexPlayer mp, int command, int result, int param) {}
    public void onDownloaderError(NexPlayer mp, int msg, int param) {}
    public void onDownloaderEventBegin(NexPlayer mp, int param, int totalSize) {}
    public void onDownloaderEventComplete(NexPlayer mp, int param) {}
    public void onDownloaderEventProgress(NexPlayer mp, int param1, int param2, long downloaded, long total) {}
    public void onDownloaderEventState(NexPlayer mp, int param1, int state) {}
}
