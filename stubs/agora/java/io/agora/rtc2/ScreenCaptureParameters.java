/*
 * Stand-in for the Agora SDK class io.agora.rtc2.ScreenCaptureParameters (no media, for the JVM
 * build and tests): only the flag that asks for the screen's video.
 */
package io.agora.rtc2;

public class ScreenCaptureParameters {
    public boolean captureVideo;
}
