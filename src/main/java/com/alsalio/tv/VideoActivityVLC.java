/*
 * Plays one video URL full screen on a TV-style device through libVLC, with play, rewind and
 * forward buttons, a seek bar and time labels over the picture. onCreate builds the view binding,
 * the player and the key listeners, starts playback, starts a once-a-second progress loop and
 * shows the controls; onDestroy stops the loops and releases the player. The controls hide after
 * four seconds without input, and a D-pad key or a button press brings them back and restarts that
 * countdown. When the launching intent carries an "islive" extra, the seek controls and time
 * labels stay hidden and the progress loop skips its text and icon updates. A Flutter engine is
 * also started and put in the engine cache.
 */
package com.alsalio.tv;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import databinding.VideoActivityBinding;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Acts as the click listener for the rewind and forward buttons; all UI work runs on the main
 * thread through main-looper handlers.
 */
public final class VideoActivityVLC extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    /**
     * Both are created in onCreate and set back to null by releasePlayer, so code that reads them
     * after onDestroy sees null.
     */
    private LibVLC libVlc;
    private MediaPlayer player;
    private VideoActivityBinding binding;
    private FlutterEngine flutterEngine;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private List<Object> pendingItems = Collections.emptyList();
    private final Handler messageHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one pending hideControlsRunnable, because each scheduler removes it before
     * posting it again.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideControlsRunnable;
    /**
     * Starts true because onCreate shows the controls; handleKey reads it to decide whether a
     * D-pad key should bring them back.
     */
    private boolean controlsVisible = true;
    /**
     * Posted once in onCreate, it reposts itself every 1000 ms until onDestroy removes it.
     */
    private final Runnable progressUpdater;

    public VideoActivityVLC() {
        VideoActivityVLC vlc = this;
        // Captures this activity so the runnable can call the static hideControls.
        hideControlsRunnable = () -> hideControls(vlc);
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Reading the player through the static accessor lets the loop keep going after
                // releasePlayer nulls it; it then only reschedules itself.
                MediaPlayer player = VideoActivityVLC.getPlayer(VideoActivityVLC.this);
                if (player != null) {
                    VideoActivityVLC vlc = VideoActivityVLC.this;
                    // Times are in milliseconds, and the bar's max is reset on each tick so it
                    // follows the length as the player reports it.
                    int position = (int) player.getTime();
                    int length = (int) player.getLength();
                    VideoActivityBinding b = VideoActivityVLC.getBinding(vlc);
                    b.seekBar.setMax(length);
                    VideoActivityBinding b3 = VideoActivityVLC.getBinding(vlc);
                    b3.seekBar.setProgress(position);

                    // Live streams skip the labels and the icon; the bar is still updated but
                    // stays hidden.
                    if (!vlc.getIntent().hasExtra("islive")) {
                        VideoActivityBinding b4 = VideoActivityVLC.getBinding(vlc);
                        b4.positionText.setText(VideoActivityVLC.formatTimeOf(vlc, position));
                        VideoActivityBinding b5 = VideoActivityVLC.getBinding(vlc);
                        b5.durationText.setText(VideoActivityVLC.formatTimeOf(vlc, length));
                        ImageView d; int icon;
                        // Setting the icon here also reflects playback changes made without an
                        // icon update, such as through togglePlayback, within a second.
                        if (player.isPlaying()) {
                            VideoActivityBinding b6 = VideoActivityVLC.getBinding(vlc);
                            d = b6.playButton; icon = android.R.drawable.ic_media_pause;
                        } else {
                            VideoActivityBinding b6 = VideoActivityVLC.getBinding(vlc);
                            d = b6.playButton; icon = android.R.drawable.ic_media_play;
                        }
                        d.setImageResource(icon);
                    }
                }
                // Reposted even when the player is null; only removeCallbacks in onDestroy ends
                // the loop.
                VideoActivityVLC.getUiHandler(VideoActivityVLC.this).postDelayed(this, 1000L);
            }
        };
    }

    /**
     * Static accessors that give the lambdas and the anonymous runnable access to private members.
     */
    public static final String formatTimeOf(VideoActivityVLC vlc, int millis) { return vlc.formatMillis(millis); }
    public static final VideoActivityBinding getBinding(VideoActivityVLC vlc) { return vlc.binding; }
    public static final Handler getUiHandler(VideoActivityVLC vlc) { return vlc.uiHandler; }
    public static final MediaPlayer getPlayer(VideoActivityVLC vlc) { return vlc.player; }

    /**
     * Minutes are not wrapped into hours: 125000 ms gives 2 min and 125 % 60 = 5 s, so "02:05",
     * while 3725000 ms gives "62:05". Arrays.copyOf only passes the two values on as the format
     * arguments.
     */
    private final String formatMillis(int millis) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        long minutes = unit.toMinutes((long) millis);
        long seconds = unit.toSeconds((long) millis) % 60L;
        String format = String.format("%02d:%02d", Arrays.copyOf(new Object[]{minutes, seconds}, 2));
        return format;
    }

    /**
     * Clamps to the reported length: at 50000 ms into a 55000 ms video, adding 10000 gives 60000,
     * so the time is set to 55000. Does nothing once the player is released.
     */
    private final void seekForward(int millis) {
        MediaPlayer p = player;
        if (p != null) {
            long dst = p.getTime() + (long) millis;
            p.setTime(dst > p.getLength() ? p.getLength() : dst);
        }
    }

    /**
     * Static so the runnable built in the constructor can call it; clearing controlsVisible is
     * what lets handleKey show the controls again.
     */
    private static final void hideControls(VideoActivityVLC activity) {
        // Hidden with GONE, so the controls take no space in the layout.
        activity.binding.playButton.setVisibility(View.GONE);
        activity.binding.rewindButton.setVisibility(View.GONE);
        activity.binding.forwardButton.setVisibility(View.GONE);
        activity.binding.seekBar.setVisibility(View.GONE);
        activity.binding.positionText.setVisibility(View.GONE);
        activity.binding.durationText.setVisibility(View.GONE);
        activity.controlsVisible = false;
    }

    // A D-pad key pressed while the controls are hidden brings them back.
    private static final boolean handleKey(VideoActivityVLC activity, View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean visible = activity.controlsVisible;
            // The D-pad centre, up, down, left and right show the controls. Other
            // keys, and any key while the controls are visible, change nothing.
            if (!visible && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER && !visible) || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                activity.showControls();
            }
        }
        // Returning false leaves the event unconsumed, so the view still moves focus or clicks as
        // usual.
        return false;
    }

    /**
     * Unlike togglePlayback, this swaps the play button icon at once instead of waiting for the
     * progress loop.
     */
    private static final void togglePlayPause(VideoActivityVLC activity, View view) {
        MediaPlayer p = activity.player;
        if (p != null) {
            ImageView d; int icon;
            if (p.isPlaying()) {
                p.pause();
                d = activity.binding.playButton; icon = android.R.drawable.ic_media_play;
            } else {
                p.play();
                d = activity.binding.playButton; icon = android.R.drawable.ic_media_pause;
            }
            d.setImageResource(icon);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoActivityBinding b = VideoActivityBinding.inflate(getLayoutInflater());
        binding = b;
        setContentView(b.getRoot());
        // Keeps the screen on while this activity is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode hides the navigation bar and lets it reappear only briefly after a
        // swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        VideoActivityBinding b2 = binding;
        // Focus starts on the play button so the first D-pad centre press acts on it.
        b2.playButton.requestFocus();
        libVlc = new LibVLC(this);
        player = new MediaPlayer(libVlc);
        VideoActivityBinding b3 = binding;
        b3.playButton.setOnClickListener(this);
        VideoActivityBinding b4 = binding;
        b4.rewindButton.setOnClickListener(this);
        VideoActivityBinding b5 = binding;
        b5.forwardButton.setOnClickListener(this);
        // One listener instance is shared by every view below, so the same keys show the controls
        // whichever view has focus.
        View.OnKeyListener listener = (view, keyCode, event) -> handleKey(this, view, keyCode, event);
        flutterEngine = new FlutterEngine(this);
        // Runs the default Dart entrypoint, then caches the engine under the id "1", where other
        // code can look it up.
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put("1", flutterEngine);
        VideoActivityBinding b6 = binding;
        b6.surfaceView.setOnKeyListener(listener);
        VideoActivityBinding b7 = binding;
        b7.getRoot().setOnKeyListener(listener);
        // Only the presence of the extra matters, not its value. In live mode every control is
        // hidden and the key listener goes only on the surface and root views.
        if (getIntent().hasExtra("islive")) {
            VideoActivityBinding b8 = binding;
            b8.seekBar.setVisibility(View.GONE);
            VideoActivityBinding b9 = binding;
            b9.rewindButton.setVisibility(View.GONE);
            VideoActivityBinding b10 = binding;
            b10.forwardButton.setVisibility(View.GONE);
            VideoActivityBinding b11 = binding;
            b11.playButton.setVisibility(View.GONE);
            VideoActivityBinding b12 = binding;
            b12.positionText.setVisibility(View.GONE);
            VideoActivityBinding b13 = binding;
            b13.durationText.setVisibility(View.GONE);
        } else {
            VideoActivityBinding b14 = binding;
            b14.playButton.setOnKeyListener(listener);
            VideoActivityBinding b15 = binding;
            b15.rewindButton.setOnKeyListener(listener);
            VideoActivityBinding b16 = binding;
            b16.forwardButton.setOnKeyListener(listener);
            VideoActivityBinding b17 = binding;
            b17.seekBar.setOnKeyListener(listener);
        }

        String url = getIntent().getStringExtra("videoUrl");
        String decodedUrl;
        try {
            // URLDecoder also turns each '+' into a space. UTF-8 is always supported, so the catch
            // only wraps the checked exception.
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Media media = new Media(libVlc, Uri.parse(decodedUrl));
        // Asks libVLC to buffer 1500 ms of network data.
        media.addOption(":network-caching=1500");
        MediaPlayer p = player;
        if (p != null) p.setMedia(media);
        MediaPlayer p2 = player;
        if (p2 != null) {
            VideoActivityBinding b18 = binding;
            // Draws the video into surfaceView.
            p2.attachViews(b18.surfaceView, null, false, false);
        }
        MediaPlayer p3 = player;
        if (p3 != null) p3.play();
        // The local Media handle is released once it has been handed to the player.
        media.release();

        // Starts the progress loop right away rather than after the first second.
        uiHandler.post(progressUpdater);
        showControls();
        VideoActivityBinding b19 = binding;
        // Replaces the listener set to this activity above, so play button clicks go to
        // togglePlayPause, which also updates the icon.
        b19.playButton.setOnClickListener(view -> togglePlayPause(VideoActivityVLC.this, view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stops the progress loop and any pending hide so neither runs after the activity is gone;
        // messageHandler drops all of its callbacks and messages.
        uiHandler.removeCallbacks(progressUpdater);
        hideHandler.removeCallbacks(hideControlsRunnable);
        messageHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    /**
     * Views are detached before the player is released, and the player is released before the
     * LibVLC instance it was created from.
     */
    private final void releasePlayer() {
        MediaPlayer p = player;
        if (p != null) p.detachViews();
        MediaPlayer p2 = player;
        if (p2 != null) p2.release();
        player = null;
        LibVLC vlc = libVlc;
        if (vlc != null) vlc.release();
        libVlc = null;
    }

    /**
     * Removing and then posting again restarts the four-second countdown from this call, so each
     * key press or click keeps the controls up; focus then returns to the play button.
     */
    private final void showControls() {
        hideHandler.removeCallbacks(hideControlsRunnable);
        hideHandler.postDelayed(hideControlsRunnable, 4000L);
        showControlViews();
        controlsVisible = true;
        VideoActivityBinding b = binding;
        b.playButton.requestFocus();
    }

    /**
     * Restarts the countdown just as showControls does, but leaves focus where it is, so repeated
     * rewind or forward presses keep acting on the focused button.
     */
    private final void scheduleHide() {
        hideHandler.removeCallbacks(hideControlsRunnable);
        hideHandler.postDelayed(hideControlsRunnable, 4000L);
        showControlViews();
        controlsVisible = true;
    }

    /**
     * Clamps at zero: at 4000 ms, going back 10000 gives -6000, so the time is set to 0.
     */
    private final void seekBackward(int millis) {
        MediaPlayer p = player;
        if (p != null) {
            long dst = p.getTime() - (long) millis;
            p.setTime(dst < 0L ? 0L : dst);
        }
    }

    private final void showControlViews() {
        // In live mode nothing is made visible, though callers still set controlsVisible and
        // restart the hide timer.
        if (!getIntent().hasExtra("islive")) {
            VideoActivityBinding b = binding;
            b.playButton.setVisibility(View.VISIBLE);
            VideoActivityBinding b2 = binding;
            b2.rewindButton.setVisibility(View.VISIBLE);
            VideoActivityBinding b3 = binding;
            b3.forwardButton.setVisibility(View.VISIBLE);
            VideoActivityBinding b4 = binding;
            b4.seekBar.setVisibility(View.VISIBLE);
            VideoActivityBinding b5 = binding;
            b5.positionText.setVisibility(View.VISIBLE);
            VideoActivityBinding b6 = binding;
            b6.durationText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null player counts as not playing, and then nothing happens. The icon is left to the
     * progress loop.
     */
    private final void togglePlayback() {
        MediaPlayer p = player;
        boolean playing = (p != null) && p.isPlaying();
        MediaPlayer p2 = player;
        if (playing) {
            if (p2 != null) p2.pause();
        } else {
            if (p2 != null) p2.play();
        }
    }

    @Override
    public void onClick(View view) {
        // A null view gives a null id, which matches no branch.
        Integer id = view != null ? view.getId() : null;
        if (id != null && id.intValue() == com.alsalio.tv.R.id.playButton) {
            togglePlayback();
            showControls();
        } else if (id != null && id.intValue() == com.alsalio.tv.R.id.rewindButton) {
            // Rewind and forward jump by 10000 ms.
            seekBackward(10000);
            scheduleHide();
        } else if (id != null && id.intValue() == com.alsalio.tv.R.id.forwardButton) {
            seekForward(10000);
            scheduleHide();
        }
    }
}
