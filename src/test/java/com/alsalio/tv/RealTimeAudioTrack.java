/*
 * Keeps a stopwatch of playing time. playedMs holds time banked from earlier play periods, and
 * playingSince holds the uptime at which the current period began, or -1 when not playing.
 * getPlaybackHeadPosition caps the frames the base shadow reports at the frames that time covers,
 * so the player sees audio consumed at real speed.
 */
package com.alsalio.tv;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack reports all it is given as played at once, so media ends as soon as it is
 * read; this one, set in robolectric.properties, plays it in the host's time, as a device does.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedMs;
    private long playingSince = -1;

    private long playedMs() {
        return playedMs + (playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince);
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        // The running time is banked before playingSince is cleared, so the next play continues
        // from it.
        playedMs = playedMs();
        playingSince = -1;
        // Runs the framework's own pause on the real object.
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
        // A flush resets the count to zero. If the track is playing, timing restarts now;
        // otherwise it stays stopped.
        playingSince = playingSince < 0 ? -1 : SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        // SystemClock follows Robolectric's looper clock, which pump advances with real time. For
        // example, 1500 ms played at 8000 Hz allows 12000 frames even if 80000 were written. The
        // product is computed as a long and cast only after min.
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs() * track.getSampleRate() / 1000);
    }
}
