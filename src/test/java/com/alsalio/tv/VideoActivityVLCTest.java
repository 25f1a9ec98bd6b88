/*
 * Runs VideoActivityVLC against a 30 s silent WAV whose name holds a space. Playback goes through
 * the org.videolan.libvlc MediaPlayer, which here passes the work to ExoPlayer. The tests check
 * the controls in VideoActivityBinding: the progress texts, the play icon, ten-second seeks,
 * auto-hiding, D-pad wake-up, live mode and teardown. The activity's binding and player are
 * reached through the static getBinding and getPlayer. Waiting and key presses come from Launch
 * and VideoActivityTest.
 */
package com.alsalio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import databinding.VideoActivityBinding;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityVLCTest {
    /**
     * Both flags are masked together, so a single assertEquals checks that each one is set.
     */
    private static final int KEEP_ON_FULL = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the screen on half a minute of media, its URL given encoded, and waits until it plays. */
    private ActivityController<VideoActivityVLC> start(String... flags) throws Exception {
        VideoActivityTest.wav(new File(folder.getRoot(), "a b.wav"), 30);
        // The file name has a space, but the URL carries it percent-encoded as %20.
        Intent intent = new Intent().putExtra("videoUrl", "file://" + folder.getRoot() + "/a%20b.wav");
        for (String flag : flags) {
            // Flags are extras with empty values; only their presence matters.
            intent.putExtra(flag, "");
        }
        ActivityController<VideoActivityVLC> screen = Robolectric.buildActivity(VideoActivityVLC.class, intent).setup();
        // Every test begins once the player reports playing, within about 10 s.
        VideoActivityTest.pumpUntil(() -> VideoActivityVLC.getPlayer(screen.get()).isPlaying());
        return screen;
    }

    private static int icon(VideoActivityBinding binding) {
        // getCreatedFromResId gives the drawable resource the icon was made from, e.g.
        // ic_media_pause while playing.
        return shadowOf(binding.playButton.getDrawable()).getCreatedFromResId();
    }

    private static View[] controls(VideoActivityBinding b) {
        // These are the six controls that hide and show together; surfaceView is not among them.
        return new View[] {b.playButton, b.rewindButton, b.forwardButton, b.seekBar, b.positionText, b.durationText};
    }

    @Test
    public void playsTheDecodedUrlAndShowsProgressEverySecond() throws Exception {
        VideoActivityVLC activity = start().get();
        VideoActivityBinding b = VideoActivityVLC.getBinding(activity);
        assertEquals(KEEP_ON_FULL, activity.getWindow().getAttributes().flags & KEEP_ON_FULL);
        // Just over 2 s of play, so the shown progress has passed 1 s at least once.
        Launch.pump(2100);
        // The bar's maximum is the length in ms, 30000 for 30 s.
        assertEquals(30000, b.seekBar.getMax());
        assertTrue(b.seekBar.getProgress() >= 1000);
        // The text must equal formatTimeOf of the bar's progress, so both were set from the same
        // figure.
        assertEquals(VideoActivityVLC.formatTimeOf(activity, b.seekBar.getProgress()), b.positionText.getText().toString());
        // 30000 ms shows as 00:30, with minutes and seconds in two digits each.
        assertEquals("00:30", b.durationText.getText().toString());
        assertEquals(android.R.drawable.ic_media_pause, icon(b));
    }

    @Test
    public void playButtonPausesAndPlays() throws Exception {
        VideoActivityVLC activity = start().get();
        VideoActivityBinding b = VideoActivityVLC.getBinding(activity);
        MediaPlayer player = VideoActivityVLC.getPlayer(activity);
        // performClick calls the click listener directly, so state can be asserted without
        // pumping.
        b.playButton.performClick();
        assertTrue(!player.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(b));
        b.playButton.performClick();
        assertTrue(player.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(b));
    }

    @Test
    public void rewindAndForwardMoveTenSecondsWithinTheMedia() throws Exception {
        VideoActivityVLC activity = start().get();
        VideoActivityBinding b = VideoActivityVLC.getBinding(activity);
        MediaPlayer player = VideoActivityVLC.getPlayer(activity);
        // Rewinding from near 0 stops at 0 rather than going negative.
        b.rewindButton.performClick();
        assertEquals(0, player.getTime());
        // Right after a seek, getTime returns the seek target, so forward from 0 gives exactly
        // 10000.
        b.forwardButton.performClick();
        assertEquals(10000, player.getTime());
        b.forwardButton.performClick();
        // Three more forwards would reach 40000, past the 30 s of media, so the position stops at
        // the end.
        b.forwardButton.performClick();
        b.forwardButton.performClick();
        // ExoPlayer, which plays here, puts a seek to the end 1 ms before it.
        assertEquals(30000, player.getTime(), 1);
        // Rewinding from just under 30000 lands just under 20000, hence the 1 ms tolerance.
        b.rewindButton.performClick();
        assertEquals(20000, player.getTime(), 1);
    }

    @Test
    public void controlsHideAfterFourSecondsAndComeBackOnDpad() throws Exception {
        VideoActivityVLC activity = start().get();
        VideoActivityBinding b = VideoActivityVLC.getBinding(activity);
        // idleMainLooper advances only the looper clock, so the hide timer is driven exactly,
        // without real sleeping.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The click at 3 s restarts the timer: controls still show at 6 s and are gone at 7 s,
        // which is 4 s after the click.
        b.forwardButton.performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, b.playButton.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (View control : controls(b)) {
            assertEquals(View.GONE, control.getVisibility());
        }
        // MENU is not one of the keys that bring the controls back.
        Launch.press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, b.playButton.getVisibility());
        // A D-pad key shows every control again and puts focus on the play button.
        Launch.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        for (View control : controls(b)) {
            assertEquals(View.VISIBLE, control.getVisibility());
        }
        assertTrue(b.playButton.isFocused());
    }

    @Test
    public void liveHidesEveryControlForGood() throws Exception {
        VideoActivityVLC activity = start("islive").get();
        VideoActivityBinding b = VideoActivityVLC.getBinding(activity);
        // In live mode, no control shows for a D-pad press either before or after the 5 s wait.
        Launch.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Launch.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        for (View control : controls(b)) {
            assertEquals(View.GONE, control.getVisibility());
        }
    }

    @Test
    public void destroyReleasesPlayerAndLibVlc() throws Exception {
        ActivityController<VideoActivityVLC> screen = start();
        screen.pause().stop().destroy();
        assertNull(VideoActivityVLC.getPlayer(screen.get()));
        // The private libVlc field is read by reflection and must be null after destroy.
        assertNull(ReflectionHelpers.getField(screen.get(), "libVlc"));
        assertEquals(0, screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void timeTextsKeepMinutesPastAnHour() {
        // 3725000 ms is 62 min 5 s, and minutes are not carried into hours. The activity is built
        // without setup, so no playback starts.
        assertEquals("62:05", VideoActivityVLC.formatTimeOf(Robolectric.buildActivity(VideoActivityVLC.class).get(), 3725000));
    }
}
