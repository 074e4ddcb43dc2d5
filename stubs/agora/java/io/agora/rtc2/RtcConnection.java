/*
 * Stand-in for the Agora SDK class io.agora.rtc2.RtcConnection (no media, for the JVM build and
 * tests): the channel and local uid of an extra connection made with RtcEngineEx.joinChannelEx.
 */
package io.agora.rtc2;

public class RtcConnection {
    public String channelId;
    public int localUid;

    public RtcConnection(String channelId, int uid) {
        this.channelId = channelId;
        this.localUid = uid;
    }
}
