// Replacement for libVLC's video layout (see ../LibVLC.java): a FrameLayout that MediaPlayer puts its surface in.
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    /**
     * The layout starts with no children, unlike libVLC's, which inflates its own surface views.
     */
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
