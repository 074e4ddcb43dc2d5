/*
 * Stand-in for the Agora SDK class io.agora.rtc2.RtcEngineConfig (no media, for the JVM build and
 * tests): the context, app id and event handler that RtcEngine.create takes.
 */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
}
