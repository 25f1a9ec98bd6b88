/*
 * Plays a video URL passed in the Intent through a full-screen ExoPlayer and also starts a Flutter
 * engine, caching it under the key "1". initializePlayer builds the player and its listener. On
 * the first READY state, the listener can seek to a saved start position and then starts a
 * repeating progress task that publishes position and duration to PlaybackTracker. A playback
 * error or an audio capability change releases the player and builds a new one for the same URL,
 * after a 5-second delay in the error case. onDestroy removes every queued callback and the
 * receiver before releasing the player.
 */
package com.alsalio.tv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import databinding.ActivityVideoBinding;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class VideoActivity extends AppCompatActivity implements View.OnClickListener, AudioCapabilitiesReceiver.Listener {
    /**
     * Created on the thread that constructs the activity (the main thread), so progressUpdater
     * runs on the UI thread and can read the player directly.
     */
    private final Handler handler = new Handler();
    private  ActivityVideoBinding binding;
    private FlutterEngine flutterEngine;
    private List<Object> pendingItems = CollectionsKt.emptyList();

    private  boolean finished;

    /**
     * Milliseconds, narrowed to int by progressUpdater on each tick; both values are what
     * PlaybackTracker receives.
     */
    private  int currentPosition;
    private  int duration;
    /**
     * The listener only calls startProgressUpdates while this is zero.
     */
    private  int pendingCount;
    /**
     * Delay in milliseconds both before the first progress tick and between later ticks.
     */
    private  int updateIntervalMs = 1000;


    /**
     * Null before initializePlayer and after releasePlayer; most uses check for null first.
     */
    private ExoPlayer player;

    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper()); // Per i tentativi di riconnessione sul thread UI

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityVideoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Full screen plus sticky immersive mode hides the status and navigation bars; a swipe
        // shows them only briefly.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        // The engine runs the default Dart entrypoint, and the cache key "1" lets other code look
        // it up.
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put("1", flutterEngine);


        // Ottieni l'URL del video passato tramite Intent
        String videoUrl = getIntent().getStringExtra("videoUrl");

        // Inizializza il player con l'URL
        if (videoUrl != null) {
            initializePlayer(videoUrl);
        }

        // Stays set until onDestroy clears it, so the screen does not dim during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // register() starts delivering onAudioCapabilitiesChanged to this activity, which rebuilds
        // the player.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        audioCapabilitiesReceiver.register();

        // This factory is configured and FFmpeg availability is logged, but initializePlayer
        // builds its own factory for the player.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        Log.d("Check",String.valueOf(FfmpegLibrary.isAvailable()));
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Callbacks and the receiver are removed before the player is released, so a queued
        // progress tick, retry or capability change does not run against a released player.
        audioCapabilitiesReceiver.unregister();
        handler.removeCallbacks(progressUpdater);
        mainHandler.removeCallbacksAndMessages(null); // Rimuovi tutti i callback
        releasePlayer();

    }


    @Override
    public void onClick(View view) {

    }


    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // With no player (no URL was given, or it is already released), a capability change is
        // ignored.
        if (player == null) {
            return;
        }
        // Release the player in order to build a new one.
        releasePlayer();
        // String.valueOf turns a missing extra into the text "null", which is then used as the
        // media URI.
        String videoUrl = getIntent().getStringExtra("videoUrl");
        initializePlayer(String.valueOf(videoUrl));
    }

    @SuppressLint("CutPasteId")
    public final void initializePlayer(String videoUrl) {
        // Arguments are min buffer, max buffer, buffer for playback and buffer after rebuffer.
        // Loading stops at about 12 s ahead, and playback starts or resumes once 300 ms is
        // buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                 .setBufferDurationsMs(12000, 12000, 300, 300)
                .build();
        // EXTENSION_RENDERER_MODE_ON adds extension renderers such as FFmpeg, placed after the
        // platform decoders.
        player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
                .setLoadControl(loadControl)
                .build();

        MediaItem mediaItem = MediaItem.fromUri(videoUrl);
        StyledPlayerView playerView = findViewById(R.id.exoplayerView);
        playerView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        ImageButton next = findViewById(R.id.exo_next);
        ImageButton prev = findViewById(R.id.exo_prev);
        playerView.setShowVrButton(false);
        playerView.setPlayer(player);
        // Only one media item is ever set, so next and previous are hidden for every video.
        prev.setVisibility(View.GONE);
        next.setVisibility(View.GONE);

        if (player != null) {
            player.setMediaItem(mediaItem);
        }
        if (player != null) {
            player.prepare();
        }
        // Only the presence of "islive" matters, not its value; it hides every seek and timeline
        // control plus the audio track button.
        if (getIntent().hasExtra("islive")) {
            ImageButton settings = findViewById(R.id.exo_audio_track);
            settings.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
            TextView tempo = findViewById(R.id.exo_position);
            tempo.setVisibility(View.GONE);
            TextView tempo2 = findViewById(R.id.exo_duration);
            tempo2.setVisibility(View.GONE);
            ImageButton forward = findViewById(R.id.exo_ffwd);
            ImageButton back = findViewById(R.id.exo_rew);
            forward.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
            View progressBar = findViewById(R.id.exo_progress);
            progressBar.setVisibility(View.GONE);

        }
        if (player != null) {
            player.play();
        }
        // Kotlin ref holders let the anonymous listener change these values. Each initializePlayer
        // call makes new ones, so a rebuilt player resumes at "start" again.
        final Ref.IntRef playedOnce = new Ref.IntRef();
        final Ref.BooleanRef resumed = new Ref.BooleanRef();
        if (player != null) {
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    // Gestione errore durante la riproduzione
                    Log.e("VideoActivity", "Errore durante la riproduzione del video: " + error.getMessage());

                    // Riconnetti automaticamente dopo un po' di tempo
                    reconnect(videoUrl);
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // playedOnce makes this branch run once per entry into READY. Any other state
                    // resets it to 0, so after buffering the next READY hides the controls and
                    // posts progressUpdater again.
                    if (playbackState == Player.STATE_READY && playedOnce.element == 0) {
                        playerView.hideController();

                        // Resuming needs both the "start" and "riprendi" extras; "resumed" limits
                        // the seek to one per player instance.
                        if(!resumed.element && getIntent().hasExtra("start") &&   getIntent().hasExtra("riprendi")) {
                            Long position = null;
                            String start = getIntent().getStringExtra("start");
                            // "start" is read as milliseconds and truncated; for example "90500.7"
                            // seeks to 90500 ms. Text that does not parse gives null, no seek
                            // happens, and the next READY tries again.
                            Double tempo =  start != null ?  StringsKt.toDoubleOrNull(start) : null;
                            if(tempo !=null) {position = (long) tempo.doubleValue();}
                            if (position != null) {
                                resumed.element = true;
                                Player p = player;

                                if (p != null) {
                                    p.seekTo(position);
                                }
                            }
                        }

                        playedOnce.element = (1);
                        if (getPendingCount() == 0) {

                            startProgressUpdates(); // Inizia il Runnable per il progresso

                        }

                    } else {
                        playedOnce.element = (0);

                        stopProgressUpdates();

                    }

                }
            });
        }

    }


    /**
     * Returns 0 when there is no player, so a tick after release reports position 0.
     */
    private long getPlayerPosition() {
        return (player != null) ?  player.getCurrentPosition() : 0;
    }

    /**
     * Each run reschedules itself, so one post from startProgressUpdates starts a loop that ends
     * only when onDestroy removes the callbacks.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Aggiorna posizione e durata del video
            setCurrentPosition((int) getPlayerPosition());
            setDuration((int) player.getDuration());
            PlaybackTracker.Companion s= PlaybackTracker.Companion;
            s.setPosition(getCurrentPosition());
            s.setDuration(getDuration());
            // True once the reported position passes the reported duration. Even then, it only
            // logs, and only when the "altriepisodi" extra is present.
            if(getDuration() -   getCurrentPosition() < 0 && !isFinished()) {
                if(getIntent().hasExtra("altriepisodi")) {
                    Log.e("errore","avviato");

                }
            }
            handler.postDelayed(this, getUpdateIntervalMs());
        }
    };

    public final int getCurrentPosition() {
        return currentPosition;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final int getPendingCount() {
        return pendingCount;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getDuration() {
        return duration;
    }

    public final int getUpdateIntervalMs() {
        return updateIntervalMs;
    }

    public final void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    private void startProgressUpdates() {
        handler.postDelayed(progressUpdater, updateIntervalMs);
    }

    private void stopProgressUpdates() {
        // Per ora non ferma il Runnable del progresso
    }

    /**
     * Nulling the field makes later null checks skip the released instance, and calling this twice
     * does nothing the second time.
     */
    private void releasePlayer() {
        if (this.player != null) {
            ExoPlayer current = player;
            if (current != null) {
                current.release();
            }
            player = null;
        }

    }

    /**
     * runOnUiThread lets this be called from any thread; the toast is always shown on the UI
     * thread.
     */
    private void showToast(String message) {
        runOnUiThread(() -> displayToast(this, message));
    }

    private static final void displayToast(VideoActivity activity, String message) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    // Funzione per riprovare a connettersi
    private void reconnect(String videoUrl) {
        // Each playback error shows a toast and schedules its own retry 5 s later on mainHandler.
        // onDestroy clears these retries so none runs after the activity is gone.
        showToast("Trying to reconnect...");

        mainHandler.postDelayed(() -> {
            retryConnection(this, videoUrl);
        }, 5000); // 5000 ms = 5 secondi
    }

    /**
     * Static, so the activity is passed in explicitly; the new player gets a fresh listener and a
     * fresh resume state.
     */
    private static final void retryConnection(VideoActivity activity, String videoUrl) {
        // Ricrea il player con lo stesso URL
        activity.releasePlayer();
        activity.initializePlayer(videoUrl);
    }
}
