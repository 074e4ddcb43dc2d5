/*
 * Stand-in for the Agora SDK class io.agora.rtc2.ChannelMediaOptions (no media, for the JVM build
 * and tests): the options the project sets; null means the SDK default. Only clientRoleType is
 * read, so audience members stay invisible to the others in the channel, as in live broadcasting.
 */
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer clientRoleType;
    public Integer channelProfile;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
    public Boolean publishScreenCaptureVideo;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
}
