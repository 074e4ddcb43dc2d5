/*
 * Stand-in for the Agora SDK class io.agora.rtc2.video.VideoCanvas (no media, for the JVM build and
 * tests): the view, render mode and uid handed to setupLocalVideo/setupRemoteVideo; nothing is drawn.
 */
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
