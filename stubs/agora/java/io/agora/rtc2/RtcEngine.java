/*
 * Stand-in for the Agora SDK class io.agora.rtc2.RtcEngine (no media, for the JVM build and tests).
 * Media calls only return 0. Joins and leaves go through a static in-process registry of
 * channel -> members, so several engines in one process see each other: a join reports
 * onJoinChannelSuccess to its own handler (a uid of 0 becomes a random positive uid), then
 * onUserJoined both ways between it and each host already there; a leave reports onLeaveChannel to
 * its own handler and onUserOffline to the others. Audience members (clientRoleType AUDIENCE) are
 * not announced, as in live broadcasting. A blank token or app id makes a join return -2 and report
 * nothing; a second join on a joined engine returns -17. Every callback runs, in order, on one
 * shared background thread ("agora-stub-events"). The real static destroy() acts on the single
 * engine of the process; here it acts on the engine created or left (leaveChannel) most recently,
 * leaving all its connections without reporting to it.
 */
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class RtcEngine {
    static final Object LOCK = new Object();
    private static final Map<String, List<Member>> CHANNELS = new HashMap<>();
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agora-stub-events");
        t.setDaemon(true);
        return t;
    });
    private static RtcEngine current;

    static final class Member {
        final String channel;
        final int uid;
        final IRtcEngineEventHandler handler;
        final boolean host;

        Member(String channel, int uid, IRtcEngineEventHandler handler, boolean host) {
            this.channel = channel;
            this.uid = uid;
            this.handler = handler;
            this.host = host;
        }
    }

    private final RtcEngineConfig config;
    private Member main;
    final Map<String, Member> extra = new HashMap<>();

    RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    public static RtcEngine create(RtcEngineConfig config) throws Exception {
        synchronized (LOCK) {
            current = new RtcEngineEx(config);
            return current;
        }
    }

    public static void destroy() {
        synchronized (LOCK) {
            if (current == null) return;
            if (current.main != null) disconnect(current.main, false);
            for (Member m : current.extra.values()) disconnect(m, false);
            current.main = null;
            current.extra.clear();
            current = null;
        }
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        synchronized (LOCK) {
            if (main != null) return -17;
            main = connect(token, channelId, uid, options, config.mEventHandler);
            return main == null ? -2 : 0;
        }
    }

    public int leaveChannel() {
        synchronized (LOCK) {
            current = this;
            if (main != null) disconnect(main, true);
            main = null;
            return 0;
        }
    }

    public int muteLocalAudioStream(boolean muted) { return 0; }

    public int enableVideo() { return 0; }

    public int enableLocalVideo(boolean enabled) { return 0; }

    public int setEnableSpeakerphone(boolean enabled) { return 0; }

    public int setupLocalVideo(VideoCanvas local) { return 0; }

    public int setupRemoteVideo(VideoCanvas remote) { return 0; }

    public int startScreenCapture(ScreenCaptureParameters parameters) { return 0; }

    public int stopScreenCapture() { return 0; }

    /** Adds a member to the channel and queues the join callbacks; null when token or app id is blank. Call under LOCK. */
    Member connect(String token, String channelId, int uid, ChannelMediaOptions options, IRtcEngineEventHandler handler) {
        if (token == null || token.isBlank() || config.mAppId == null || config.mAppId.isBlank()) return null;
        boolean host = options == null || options.clientRoleType == null || options.clientRoleType != Constants.CLIENT_ROLE_AUDIENCE;
        Member m = new Member(channelId, uid != 0 ? uid : ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE), handler, host);
        List<Member> list = CHANNELS.computeIfAbsent(channelId, k -> new ArrayList<>());
        List<Member> others = new ArrayList<>(list);
        list.add(m);
        EVENTS.execute(() -> {
            m.handler.onJoinChannelSuccess(m.channel, m.uid, 0);
            for (Member o : others) {
                if (o.host) m.handler.onUserJoined(o.uid, 0);
                if (m.host) o.handler.onUserJoined(m.uid, 0);
            }
        });
        return m;
    }

    /** Removes a member from its channel and queues the leave callbacks. Call under LOCK. */
    static void disconnect(Member m, boolean notifySelf) {
        List<Member> list = CHANNELS.get(m.channel);
        list.remove(m);
        if (list.isEmpty()) CHANNELS.remove(m.channel);
        List<Member> others = new ArrayList<>(list);
        EVENTS.execute(() -> {
            if (notifySelf) m.handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            if (m.host) for (Member o : others) o.handler.onUserOffline(m.uid, 0);
        });
    }
}
