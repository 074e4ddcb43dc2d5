/*
 * Stand-in for the Agora SDK class io.agora.rtc2.RtcEngineEx (no media, for the JVM build and
 * tests): the engine RtcEngine.create returns, with extra connections (e.g. a screen share under
 * its own uid) that join and leave the in-process registry like the main one, each reporting to
 * its own handler.
 */
package io.agora.rtc2;

public class RtcEngineEx extends RtcEngine {

    RtcEngineEx(RtcEngineConfig config) {
        super(config);
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
        synchronized (LOCK) {
            String key = connection.channelId + "/" + connection.localUid;
            if (extra.containsKey(key)) return -17;
            Member m = connect(token, connection.channelId, connection.localUid, options, eventHandler);
            if (m == null) return -2;
            extra.put(key, m);
            return 0;
        }
    }

    public int leaveChannelEx(RtcConnection connection) {
        synchronized (LOCK) {
            Member m = extra.remove(connection.channelId + "/" + connection.localUid);
            if (m != null) disconnect(m, true);
            return 0;
        }
    }
}
