/*
 * Runs VideoActivity under Robolectric against silent WAV files written into a temporary folder.
 * Each test checks behavior from outside: window flags, the player on the StyledPlayerView and its
 * state, the PlaybackTracker figures, toasts, and what is left after teardown. Playback advances
 * in real time through RealTimeAudioTrack, so waits go through pumpUntil, which pumps looper time
 * and wall time together for up to about ten seconds. URLs of files that were never created make
 * the player fail, which drives the reconnect path.
 */
package com.alsalio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A silent WAV, 8 kHz mono 16-bit, of the given length. */
    static File wav(File file, int seconds) throws IOException {
        // 16-bit mono at 8000 Hz is 16000 bytes a second, so a 5 s file has 80000 data bytes.
        int size = 16000 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV is little-endian but DataOutputStream writes big-endian, hence reverseBytes on
            // every int. The RIFF size is the 36 header bytes that follow it plus the data.
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            // In order: fmt chunk size 16; format 1 and one channel, packed as two shorts; rate
            // 8000; byte rate 16000; block align 2 and 16 bits, packed likewise. Then come two
            // ints that open the data chunk, the second being its size.
            for (int value : new int[] {16, 1 | 1 << 16, 8000, 16000, 2 | 16 << 16, 0x61746164, size}) {
                out.writeInt(Integer.reverseBytes(value));
            }
            // All-zero samples are silence in 16-bit PCM.
            out.write(new byte[size]);
        }
        return file;
    }

    static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 s. It returns at once if the condition already
        // holds, and the final assert fails the test if it still does not.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Launch.pump(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private String media(int seconds) throws IOException {
        return Uri.fromFile(wav(folder.newFile(), seconds)).toString();
    }

    /**
     * Extras come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private ActivityController<VideoActivity> start(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    /**
     * The player is read back from the view with id exoplayerView, so a test always sees whichever
     * player the activity has set there now.
     */
    private static StyledPlayerView view(ActivityController<VideoActivity> screen) {
        return screen.get().findViewById(R.id.exoplayerView);
    }

    @Test
    public void playsFullScreenAndPublishesPosition() throws Exception {
        ActivityController<VideoActivity> screen = start("videoUrl", media(5));
        int flags = screen.get().getWindow().getAttributes().flags;
        // Masking keeps other window flags out of the comparison.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // Waiting for exactly 5000 shows both that the 5 s file was read and that its length was
        // published.
        pumpUntil(() -> PlaybackTracker.Companion.getDuration() == 5000);
        Player player = view(screen).getPlayer();
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        // The controller must not show by itself once playback starts.
        assertTrue(!view(screen).isControllerFullyVisible());
        int position = PlaybackTracker.Companion.getPosition();
        assertTrue(position > 0);
        // A later, larger figure shows the position keeps being republished during play rather
        // than being set once.
        pumpUntil(() -> PlaybackTracker.Companion.getPosition() > position);
    }

    @Test
    public void resumesOnceAtWholeStartOnlyWithRiprendi() throws Exception {
        // The start is given with a fraction. Reaching at least 2500, then staying below it after
        // seekTo(0), shows the resume is applied once, at the whole millisecond.
        ActivityController<VideoActivity> screen = start("videoUrl", media(6), "start", "2500.9", "riprendi", "");
        Player player = view(screen).getPlayer();
        pumpUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getCurrentPosition() >= 2500);
        player.seekTo(0);
        pumpUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getCurrentPosition() < 2500);

        // Without riprendi, or with a start that is not a number, play begins below 2500 ms.
        for (ActivityController<VideoActivity> other : List.of(
                start("videoUrl", media(6), "start", "2500"), start("videoUrl", media(6), "start", "abc", "riprendi", ""))) {
            Player plain = view(other).getPlayer();
            pumpUntil(() -> plain.getPlaybackState() == Player.STATE_READY);
            assertTrue(plain.getCurrentPosition() < 2500);
        }
    }

    @Test
    public void liveHidesSeekTimeAndTrackControls() throws Exception {
        // A 1 s file is enough, since only the layout is checked, right after setup.
        VideoActivity activity = start("videoUrl", media(1), "islive", "").get();
        for (int id : new int[] {R.id.exo_audio_track, R.id.exo_prev, R.id.exo_next, R.id.exo_position,
                R.id.exo_duration, R.id.exo_ffwd, R.id.exo_rew, R.id.exo_progress}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void reconnectsToTheSameUrlAfterFiveSeconds() throws Exception {
        // This file is never created, so loading fails.
        String url = Uri.fromFile(new File(folder.getRoot(), "missing.wav")).toString();
        ActivityController<VideoActivity> screen = start("videoUrl", url);
        Player failed = view(screen).getPlayer();
        pumpUntil(() -> "Trying to reconnect...".equals(ShadowToast.getTextOfLatestToast()));
        // 4 s after the toast the failed player must still be in place; pumpUntil then allows more
        // time for the new one.
        Launch.pump(4000);
        assertSame(failed, view(screen).getPlayer());
        pumpUntil(() -> view(screen).getPlayer() != failed);
        assertEquals(url, view(screen).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void rebuildsThePlayerWhenAudioCapabilitiesChange() throws Exception {
        // The broadcast uses ACTION_HDMI_AUDIO_PLUG, the action ExoPlayer's audio capabilities
        // receiver listens for, and announces AC3 support.
        Intent plug = new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
                .putExtra(AudioManager.EXTRA_ENCODINGS, new int[] {AudioFormat.ENCODING_AC3});
        String url = media(2);
        ActivityController<VideoActivity> screen = start("videoUrl", url);
        // A screen with no URL must not gain a player from the broadcast, which reaches every
        // registered receiver.
        ActivityController<VideoActivity> empty = start();
        Player first = view(screen).getPlayer();
        screen.get().sendBroadcast(plug);
        Launch.pump(200);
        assertNotSame(first, view(screen).getPlayer());
        // The rebuilt player must be loaded with the same URL string.
        assertEquals(url, view(screen).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertNull(view(empty).getPlayer());
    }

    @Test
    public void destroyDropsTheRetryAndReleasesThePlayer() throws Exception {
        ActivityController<VideoActivity> screen = start("videoUrl", Uri.fromFile(new File(folder.getRoot(), "missing.wav")).toString());
        Player failed = view(screen).getPlayer();
        // Any toast means the failure was handled, so a retry is pending when teardown starts.
        pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        screen.pause().stop().destroy();
        assertEquals(0, screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The private player field is read by reflection and must be null after destroy.
        assertNull(ReflectionHelpers.getField(screen.get(), "player"));
        // 5.5 s is past the five-second retry, so a retry that outlived destroy would have put a
        // new player on the view.
        Launch.pump(5500);
        assertSame(failed, view(screen).getPlayer());
        assertTrue(shadowOf(screen.get().getApplication()).getReceiversForIntent(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)).isEmpty());
    }
}
