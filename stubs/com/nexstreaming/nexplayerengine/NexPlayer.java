// Stand-in for the NexPlayer engine (com.nexstreaming.nexplayerengine.NexPlayer): no decoding or rendering.
package com.nexstreaming.nexplayerengine;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens an HLS playlist (http(s), file: or a path), reads its variants, I-frame variants, audio
 * renditions, segment durations, end list and first program date time, and plays it on a clock:
 * each command completes on the engine's own thread through onAsyncCmdComplete, as the real
 * engine reports it. States: 1 closed, 2 opened/stopped, 3 playing, 4 paused, 5 fast play. The
 * playlist's segments are read as play reaches each one, and an ID3v2 tag at a segment's head goes
 * to the receivers' onTimedMetaRenderRender with the segment's start as its time code.
 * What the app hands it is kept in public fields for tests; setStalled simulates a network stall.
 */
public class NexPlayer {
    public enum NexProperty {
        TIMED_ID3_META_KEY, ENABLE_TRACKDOWN, MIN_BW, MAX_BW, TIMESTAMP_DIFFERENCE_VDISP_WAIT,
        TIMESTAMP_DIFFERENCE_VDISP_SKIP, AV_SYNC_OFFSET, PREFER_LANGUAGE_AUDIO, PREFER_LANGUAGE_TEXT,
        PREFER_BANDWIDTH, PREFER_AV, SUBTITLE_TEMP_PATH, ENABLE_CEA708, ENABLE_ID3_TTML,
        FIRST_DISPLAY_VIDEOFRAME, SOURCE_OPEN_TIMEOUT, DATA_INACTIVITY_TIMEOUT, CONTINUE_DOWNLOAD_AT_PAUSE,
        ENABLE_AUDIOONLY_TRACK, IGNORE_CEA608_TEXTMODE_COMMAND, ENABLE_WEBVTT, CAPTION_WAITOPEN, HLS_RUNMODE,
        SUPPORT_EYE_PLEASER, TRACKDOWN_VIDEO_RATIO, LIVE_VIEW_OPTION, PARTIAL_PREFETCH,
        INITIAL_BUFFERING_DURATION, RE_BUFFERING_DURATION, USERAGENT_STRING, START_NEARESTBW,
        MAX_BUFFER_DURATION
    }

    public enum NexErrorCategory { NO_ERROR, BASE, API, AUTH, CONTENT_ERROR, NETWORK, PROTOCOL, NOT_SUPPORT, GENERAL, INTERNAL, DOWNLOADER, SYSTEM }

    public enum NexErrorCode {
        NONE(0, NexErrorCategory.NO_ERROR, "No error"),
        UNKNOWN(1, NexErrorCategory.GENERAL, "Unknown error"),
        INVALID_STATE(3, NexErrorCategory.API, "Not allowed in this state"),
        NOT_SUPPORTED(4, NexErrorCategory.NOT_SUPPORT, "Not supported"),
        INVALID_CONTENT(0x100, NexErrorCategory.CONTENT_ERROR, "The content is not a playlist"),
        SOURCE_OPEN_FAILED(0x200, NexErrorCategory.NETWORK, "The content could not be fetched"),
        DATA_INACTIVITY_TIMEOUT(0x201, NexErrorCategory.NETWORK, "No data arrived in time"),
        HTTPDOWNLOADER_ERROR_ALREADY_DOWNLOADED(0x200003, NexErrorCategory.DOWNLOADER, "Already downloaded");

        private final int code;
        private final NexErrorCategory category;
        private final String desc;

        NexErrorCode(int code, NexErrorCategory category, String desc) {
            this.code = code;
            this.category = category;
            this.desc = desc;
        }

        public static NexErrorCode fromIntegerValue(int code) {
            for (NexErrorCode c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return UNKNOWN;
        }

        public int getIntegerCode() { return code; }
        public String getDesc() { return desc; }
        public NexErrorCategory getCategory() { return category; }
    }

    public interface IListener {
        void onStatusReport(NexPlayer mp, int msg, int param1);
    }

    public interface IVideoRendererListener {
    }

    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"([^\"]*)\"");

    // What the app handed the engine, for tests.
    public final Map<NexProperty, Object> properties = new ConcurrentHashMap<>();
    public final Map<Integer, Object> codeProperties = new ConcurrentHashMap<>();
    public final List<String> httpHeaders = new CopyOnWriteArrayList<>();
    public final List<Integer> seeks = new CopyOnWriteArrayList<>();
    /** Commands whose completion the receivers have handled, in order. */
    public final List<Integer> completed = new CopyOnWriteArrayList<>();
    public volatile String openedPath;
    public volatile float volume = 1f;
    public volatile float playbackRate = 1f;

    private final List<NexEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "NexPlayer-engine");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService downloader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NexPlayer-segments");
        t.setDaemon(true);
        return t;
    });
    private IListener listener;
    private boolean initialized;
    private volatile int state = 1;
    private volatile NexContentInformation info;
    private volatile int duration;          // ms, -1 for live
    private volatile int window;            // ms of segments in the playlist
    private volatile long openedAt;
    private volatile int position;          // ms at 'since'
    private volatile long since;
    private volatile boolean stalled;
    private volatile boolean endReported;
    private volatile String detailedError = "";
    private final List<String> segments = new CopyOnWriteArrayList<>();
    private final List<Integer> segmentStarts = new CopyOnWriteArrayList<>();
    private int segmentRead = -1;

    public int init(Context context, int logLevel) {
        initialized = true;
        engine.scheduleWithFixedDelay(this::tick, 100, 100, TimeUnit.MILLISECONDS);
        return 0;
    }

    public boolean isInitialized() { return initialized; }

    public void release() {
        initialized = false;
        engine.shutdownNow();
        downloader.shutdownNow();
    }

    /**
     * These accept their arguments and do nothing, or return 0; the engine acts on the license
     * file, platform factory, DRM server and headers, time shift and thumbnail settings, and none
     * of that happens here.
     */
    public void setLicenseFile(String path) {}
    public void setNexALFactory(NexALFactory factory) {}
    public void setListener(IListener listener) { this.listener = listener; }
    public void addEventReceiver(NexEventReceiver receiver) { receivers.add(receiver); }
    public void removeEventReceiver(NexEventReceiver receiver) { receivers.remove(receiver); }
    public void setDebugLogs(int codec, int renderer, int protocol) {}
    public int setClientTimeShift(boolean on, String dir, int sizeMb, int durationMin) { return 0; }
    public void setOfflineMode(boolean a, boolean b) {}
    public void setNexMediaDrmKeyServerUri(String uri) {}
    public void setNexMediaDrmOptionalHeaderFields(HashMap<String, String> headers) {}
    public void setLicenseRequestListener(Object listener) {}
    public int reconnectNetwork() { return 0; }
    public void notifyHeadsetState(int state) {}
    public int setOptionDynamicThumbnail(int option, int param1, int param2) { return 0; }
    public int enableDynamicThumbnail() { return 0; }
    public int disableDynamicThumbnail() { return 0; }

    /**
     * The offline downloader is absent: each call returns NOT_SUPPORTED (4) and no downloader
     * callback ever fires, while the engine's downloader saves content to a file.
     */
    public int DownloaderOpen(String url, String file, String proxy, int type, int mode) { return NexErrorCode.NOT_SUPPORTED.code; }
    public int DownloaderStart() { return NexErrorCode.NOT_SUPPORTED.code; }
    public int DownloaderStop() { return NexErrorCode.NOT_SUPPORTED.code; }
    public int DownloaderClose() { return NexErrorCode.NOT_SUPPORTED.code; }
    public int SetExternalPDFileDownloadSize(long done, long total) { return NexErrorCode.NOT_SUPPORTED.code; }

    /**
     * Properties are only recorded and none changes how this stub plays, whereas the engine
     * applies them, for example bandwidth limits, buffering durations and preferred languages.
     */
    public int setProperty(NexProperty property, int value) { properties.put(property, value); return 0; }
    public int setProperty(NexProperty property, String value) { if (value != null) properties.put(property, value); return 0; }
    public int getProperty(NexProperty property) {
        Object v = properties.get(property);
        return v instanceof Integer ? (Integer) v : 0;
    }
    public int setProperties(int code, int value) { codeProperties.put(code, value); return 0; }
    public int setProperties(int code, String value) { codeProperties.put(code, value); return 0; }
    /**
     * The headers live only in httpHeaders: readBytes never sends them, while the engine adds them
     * to its HTTP requests.
     */
    public int addHTTPHeaderFields(String header) { httpHeaders.add(header); return 0; }
    public int updateHTTPHeaderFields(String header) {
        String name = header.substring(0, header.indexOf(':') + 1);
        httpHeaders.removeIf(h -> h.startsWith(name));
        httpHeaders.add(header);
        return 0;
    }
    public int setVolume(float volume) { this.volume = volume; return 0; }
    public String getDetailedError() { return detailedError; }
    public int getState() { return state; }
    public NexContentInformation getContentInfo() { return info; }
    /**
     * Always 0 because nothing is buffered, unlike the engine, which reports its buffered amounts.
     */
    public int getBufferInfo(int stream, int type) { return 0; }

    /** 1 is the media duration in ms (negative for live); the statistics indexes are not measured here. */
    public int getContentInfoInt(int index) {
        return index == 1 ? duration : 0;
    }

    public int open(String path, String smiPath, String externalPdPath, int type, int transport) {
        if (state != 1) {
            return NexErrorCode.INVALID_STATE.code;
        }
        openedPath = path;
        final int cmd = type == 1 ? 2 : 1;
        engine.execute(() -> {
            String playlist;
            try {
                playlist = read(path);
            } catch (Exception e) {
                detailedError = String.valueOf(e);
                complete(cmd, NexErrorCode.SOURCE_OPEN_FAILED.code);
                return;
            }
            if (!playlist.startsWith("#EXTM3U")) {
                complete(cmd, NexErrorCode.INVALID_CONTENT.code);
                return;
            }
            String firstDate = parse(playlist, path);
            openedAt = System.currentTimeMillis();
            endReported = false;
            state = 2;
            if (firstDate != null) {
                for (NexEventReceiver r : receivers) r.onHlsFirstProgramDateTime(this, firstDate);
            }
            complete(cmd, 0);
        });
        return 0;
    }

    public int start(int startMs) {
        if (state != 2) {
            return NexErrorCode.INVALID_STATE.code;
        }
        position = duration < 0 && startMs == 0 ? liveEdge() : clamp(startMs);
        since = System.currentTimeMillis();
        playbackRate = 1f;
        state = 3;
        final int cmd = openedPath != null && openedPath.startsWith("http") ? 6 : 5;
        later(() -> {
            // The renderers are only announced, with fixed 48000 Hz stereo audio, a 0 x 0 video
            // size and no surface; nothing is decoded or drawn, unlike the engine, which creates
            // them from the content.
            for (NexEventReceiver r : receivers) r.onAudioRenderCreate(this, 48000, 2);
            for (NexEventReceiver r : receivers) r.onVideoRenderCreate(this, 0, 0, null);
            complete(cmd, 0);
        });
        return 0;
    }

    public int pause() {
        if (state != 3) {
            return NexErrorCode.INVALID_STATE.code;
        }
        position = getCurrentPosition();
        state = 4;
        later(() -> complete(9, 0));
        return 0;
    }

    public int resume() {
        if (state != 4) {
            return NexErrorCode.INVALID_STATE.code;
        }
        since = System.currentTimeMillis();
        state = 3;
        later(() -> complete(10, 0));
        return 0;
    }

    public int seek(int ms) {
        if (state < 3) {
            return NexErrorCode.INVALID_STATE.code;
        }
        seeks.add(ms);
        position = clamp(ms);
        since = System.currentTimeMillis();
        endReported = false;
        later(() -> complete(11, 0));
        return 0;
    }

    /** The state is 2 when this returns, as the controller waits for it; the completion follows. */
    public int stop() {
        if (state < 3) {
            return NexErrorCode.INVALID_STATE.code;
        }
        position = 0;
        playbackRate = 1f;
        state = 2;
        later(() -> complete(8, 0));
        return 0;
    }

    public int close() {
        state = 1;
        info = null;
        return 0;
    }

    public int fastPlayStart(int startMs, float rate) {
        if (state != 3 || !hasIFrameTrack()) {
            return NexErrorCode.INVALID_STATE.code;
        }
        position = clamp(startMs);
        since = System.currentTimeMillis();
        playbackRate = rate;
        state = 5;
        later(() -> complete(39, 0));
        return 0;
    }

    public int fastPlaySetPlaybackRate(float rate) {
        if (state != 5) {
            return NexErrorCode.INVALID_STATE.code;
        }
        position = getCurrentPosition();
        since = System.currentTimeMillis();
        playbackRate = rate;
        return 0;
    }

    public int fastPlayStop(boolean resume) {
        if (state != 5) {
            return NexErrorCode.INVALID_STATE.code;
        }
        position = getCurrentPosition();
        since = System.currentTimeMillis();
        playbackRate = 1f;
        state = resume ? 3 : 4;
        later(() -> complete(40, 0));
        return 0;
    }

    /** Selects the audio, text and video streams by id; -1 keeps the current one. */
    public int setMediaStream(int audioStreamId, int textStreamId, int videoStreamId, int videoCustomAttrId) {
        NexContentInformation current = info;
        if (current == null || state < 2) {
            return NexErrorCode.INVALID_STATE.code;
        }
        boolean known = audioStreamId == -1;
        for (int i = 0; i < current.mStreamNum; i++) {
            // Only the audio id is checked and applied; the text, video and custom attribute ids
            // are ignored, while the engine switches those streams too. The call returns 0 even
            // for an unknown audio id, whose NOT_SUPPORTED result arrives only in command 49's
            // completion, which is not added to completed.
            known |= current.mArrStreamInformation[i].mType == 0 && current.mArrStreamInformation[i].mID == audioStreamId;
        }
        final int result = known ? 0 : NexErrorCode.NOT_SUPPORTED.code;
        if (known && audioStreamId != -1) {
            current.mCurrAudioStreamID = audioStreamId;
        }
        later(() -> {
            for (NexEventReceiver r : receivers) r.onAsyncCmdComplete(this, 49, result, 0, 0);
        });
        return 0;
    }

    public long[] getSeekableRangeInfo() {
        if (state < 2 || info == null) {
            return null;
        }
        if (duration < 0) {
            long end = liveEdge();
            return new long[] {0, 0, Math.max(0, end - window), end};
        }
        return new long[] {0, 0, 0, duration};
    }

    /**
     * The position is wall-clock time since the last start, resume or seek, scaled by the rate and
     * clamped, not the time of rendered frames as in the engine. Example: position 5000 ms, 2000
     * ms elapsed at rate 2 gives 5000 + 4000 = 9000, clamped to 6000 for a 6000 ms content.
     */
    public int getCurrentPosition() {
        int pos = position;
        if ((state == 3 || state == 5) && !stalled) {
            pos += (int) ((System.currentTimeMillis() - since) * playbackRate);
        }
        return clamp(pos);
    }

    /** Simulates the network: a stall stops the clock and reports buffering until it ends. */
    public void setStalled(boolean stall) {
        engine.execute(() -> {
            if (stall == stalled) {
                return;
            }
            if (stall) {
                position = getCurrentPosition();
                stalled = true;
                for (NexEventReceiver r : receivers) r.onBufferingBegin(this);
                for (NexEventReceiver r : receivers) r.onBuffering(this, 0);
            } else {
                since = System.currentTimeMillis();
                stalled = false;
                for (NexEventReceiver r : receivers) r.onBuffering(this, 100);
                for (NexEventReceiver r : receivers) r.onBufferingEnd(this);
            }
        });
    }

    private void tick() {
        if (state == 3 || state == 5) {
            int pos = getCurrentPosition();
            boolean atEnd = duration >= 0 && pos >= duration && playbackRate > 0;
            boolean atStart = playbackRate < 0 && pos <= (duration < 0 ? liveEdge() - window : 0);
            if ((atEnd || atStart) && !endReported) {
                endReported = true;
                for (NexEventReceiver r : receivers) r.onEndOfContent(this);
            }
        }
        int at = segmentStarts.size() - 1, pos = getCurrentPosition();
        while (at >= 0 && segmentStarts.get(at) > pos) at--;
        if (state == 3 && at >= 0 && at != segmentRead && at < segments.size()) {
            segmentRead = at;
            String segment = segments.get(at);
            int start = segmentStarts.get(at);
            // Segments are read only to look for an ID3 tag, one at a time on the downloader
            // thread; the engine downloads them to decode and play them.
            downloader.execute(() -> {
                try {
                    NexID3TagInformation tag = id3(readBytes(segment));
                    if (tag != null) {
                        tag.timeCode = start;
                        for (NexEventReceiver r : receivers) r.onTimedMetaRenderRender(this, tag);
                    }
                } catch (Exception ignored) {
                    // a segment that can't be read carries no tag
                }
            });
        }
    }

    /** The ID3v2 (2.3 or 2.4) tag at the head of a segment, or null: frames by id, text frames decoded to UTF-8. */
    private static NexID3TagInformation id3(byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
            return null;
        }
        NexID3TagInformation tag = new NexID3TagInformation();
        tag.extraData = new ArrayList<>();
        int end = Math.min(b.length, 10 + syncsafe(b, 6));
        for (int p = 10 + ((b[5] & 0x40) != 0 && b[3] == 4 ? syncsafe(b, 10) : 0); p + 10 <= end; ) {
            String id = new String(b, p, 4, StandardCharsets.ISO_8859_1);
            int size = b[3] == 4 ? syncsafe(b, p + 4) : java.nio.ByteBuffer.wrap(b, p + 4, 4).getInt();
            if (id.charAt(0) == 0 || size <= 0 || p + 10 + size > end) {
                break;
            }
            NexID3TagText frame = new NexID3TagText();
            frame.id = id.getBytes(StandardCharsets.ISO_8859_1);
            frame.text = java.util.Arrays.copyOfRange(b, p + 10, p + 10 + size);
            if (id.charAt(0) == 'T') {
                String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
                frame.text = new String(frame.text, 1, size - 1, java.nio.charset.Charset.forName(charsets[frame.text[0] & 3]))
                        .getBytes(StandardCharsets.UTF_8);
            }
            switch (id) {
                case "TIT2": tag.title = frame; break;
                case "TPE1": tag.artist = frame; break;
                case "TALB": tag.album = frame; break;
                case "USLT": tag.lyric = frame; break;
                case "PRIV": tag.privateFrame = frame; break;
                case "TXXX": tag.text = frame; break;
                default: tag.extraData.add(frame);
            }
            p += 10 + size;
        }
        return tag;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** Commands complete a little after the call returns, as the engine's own thread answers them. */
    private void later(Runnable completion) {
        engine.schedule(completion, 20, TimeUnit.MILLISECONDS);
    }

    private void complete(int cmd, int result) {
        for (NexEventReceiver r : receivers) r.onAsyncCmdComplete(this, cmd, result, 0, 0);
        completed.add(cmd);
    }

    /**
     * The live edge grows with wall-clock time since open, since the playlist is never reloaded,
     * unlike a live HLS player, which refreshes it. Example: a 30000 ms window opened 10 s ago
     * puts the edge at 40000, so the seekable range is 10000 to 40000.
     */
    private int liveEdge() {
        return window + (int) (System.currentTimeMillis() - openedAt);
    }

    private int clamp(int ms) {
        if (duration < 0) {
            int end = liveEdge();
            return Math.max(Math.max(0, end - window), Math.min(ms, end));
        }
        return Math.max(0, Math.min(ms, duration));
    }

    private boolean hasIFrameTrack() {
        NexContentInformation current = info;
        for (int i = 0; current != null && i < current.mStreamNum; i++) {
            for (NexContentInformation.Track t : current.mArrStreamInformation[i].mArrTrackInformation) {
                if (t.mIFrameTrack) return true;
            }
        }
        return false;
    }

    private static String read(String path) throws Exception {
        return new String(readBytes(path), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(String path) throws Exception {
        if (path.startsWith("http")) {
            HttpURLConnection c = (HttpURLConnection) new URL(path).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        }
        File file = path.startsWith("file:") ? new File(new URL(path).toURI()) : new File(path);
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** Fills info, duration, window and the segments from the playlist; returns the first program date time. */
    private String parse(String playlist, String path) {
        List<NexContentInformation.Track> video = new ArrayList<>();
        List<NexContentInformation.Stream> audio = new ArrayList<>();
        double seconds = 0;
        boolean ended = false;
        String firstDate = null;
        boolean segment = false;
        segments.clear();
        segmentStarts.clear();
        segmentRead = -1;
        // Only this one file is read: variant and audio playlists it names are not fetched, so
        // segments, duration and window come only from its own EXTINF and ENDLIST lines, while the
        // engine loads the chosen variant's media playlist.
        for (String line : playlist.split("\\r?\\n")) {
            if (segment && !line.isEmpty() && !line.startsWith("#")) {
                segments.add(java.net.URI.create(path).resolve(line).toString());
                segment = false;
            }
            Matcher bw = BANDWIDTH.matcher(line);
            if (line.startsWith("#EXT-X-STREAM-INF") && bw.find()) {
                video.add(new NexContentInformation.Track(video.size(), Integer.parseInt(bw.group(1)), false));
            } else if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF") && bw.find()) {
                video.add(new NexContentInformation.Track(video.size(), Integer.parseInt(bw.group(1)), true));
            } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                Matcher lang = LANGUAGE.matcher(line);
                audio.add(new NexContentInformation.Stream(100 + audio.size(), 0, lang.find() ? lang.group(1) : null,
                        new NexContentInformation.Track[0]));
            } else if (line.startsWith("#EXTINF:")) {
                segmentStarts.add((int) (seconds * 1000));
                segment = true;
                seconds += Double.parseDouble(line.substring(8, line.indexOf(',') < 0 ? line.length() : line.indexOf(',')));
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") && firstDate == null) {
                firstDate = line.substring(25).trim();
            }
        }
        NexContentInformation ci = new NexContentInformation();
        List<NexContentInformation.Stream> streams = new ArrayList<>(audio);
        streams.add(new NexContentInformation.Stream(1, 1, null, video.toArray(new NexContentInformation.Track[0])));
        ci.mArrStreamInformation = streams.toArray(new NexContentInformation.Stream[0]);
        ci.mStreamNum = streams.size();
        ci.mCurrVideoStreamID = 1;
        ci.mCurrAudioStreamID = audio.isEmpty() ? -1 : audio.get(0).mID;
        ci.mCurrTextStreamID = -1;
        ci.mMediaType = 3;
        window = (int) (seconds * 1000);
        duration = ended ? window : -1;
        ci.mMediaDuration = duration;
        info = ci;
        return firstDate;
    }
}
