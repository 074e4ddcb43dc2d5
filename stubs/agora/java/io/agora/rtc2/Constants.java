/*
 * Stand-in for the Agora SDK class io.agora.rtc2.Constants (no media, for the JVM build and tests):
 * only the role and channel-profile values the project uses, with the real SDK's numbers.
 */
package io.agora.rtc2;

public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
}
