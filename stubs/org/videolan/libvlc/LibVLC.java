// Replacement for libVLC, whose work is done in native Android libraries that can't load on this
// JVM: a LibVLC only keeps the Context that its MediaPlayers build their ExoPlayer from.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    final Context context;

    public LibVLC(Context context) {
        this.context = context;
    }

    /** Holds no native instance, so there is nothing to free. */
    public void release() {
    }
}
