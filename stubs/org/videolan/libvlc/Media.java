// Replacement for libVLC's Media (see LibVLC.java): the Uri to play and the options given to it.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        // Options are only kept and nothing reads them, unlike libVLC, which applies them to
        // playback.
        options.add(option);
    }

    /** A MediaPlayer has taken the Uri by then; there is no native handle to free. */
    public void release() {
    }
}
