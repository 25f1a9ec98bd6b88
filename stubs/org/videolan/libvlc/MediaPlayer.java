// Replacement for libVLC's MediaPlayer (see LibVLC.java): hands the playing on to an ExoPlayer.
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    private final ExoPlayer exoPlayer;
    private SurfaceView surface;

    public MediaPlayer(LibVLC libVLC) {
        exoPlayer = new ExoPlayer.Builder(libVLC.context).build();
    }

    public void setMedia(Media media) {
        // Only the Uri is passed on; the Media's options are dropped.
        exoPlayer.setMediaItem(MediaItem.fromUri(media.uri));
    }

    public void play() {
        exoPlayer.prepare();
        exoPlayer.play();
    }

    public void pause() {
        exoPlayer.pause();
    }

    public boolean isPlaying() {
        return exoPlayer.isPlaying();
    }

    /** Position in ms. */
    public long getTime() {
        return exoPlayer.getCurrentPosition();
    }

    /** Length in ms, 0 while it is not known. */
    public long getLength() {
        long duration = exoPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public void setTime(long time) {
        exoPlayer.seekTo(time);
    }

    /** The video is drawn on a SurfaceView put in the layout; subtitles and texture views are not kept apart. */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        // The display manager and both flags are ignored, unlike libVLC, which uses textureView to
        // choose a TextureView.
        surface = new SurfaceView(layout.getContext());
        layout.addView(surface);
        exoPlayer.setVideoSurfaceView(surface);
    }

    public void detachViews() {
        if (surface != null) {
            exoPlayer.clearVideoSurfaceView(surface);
            ((ViewGroup) surface.getParent()).removeView(surface);
            surface = null;
        }
    }

    public void release() {
        exoPlayer.release();
    }
}
