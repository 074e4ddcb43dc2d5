/*
 * Stand-in for the Agora SDK class io.agora.rtc2.IRtcEngineEventHandler (no media, for the JVM
 * build and tests): the channel callbacks the project overrides, each empty by default.
 */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {

    public static class RtcStats {}

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}
}
