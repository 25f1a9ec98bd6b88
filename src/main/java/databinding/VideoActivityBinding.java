/*
 * Inflates video_activity detached from any parent and looks up its seven child views once, in the
 * constructor. Callers then read the views as final fields instead of calling findViewById
 * themselves.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsalio.tv.R;

import org.videolan.libvlc.util.VLCVideoLayout;

/** View binding of res/layout/video_activity.xml, written by hand: no Gradle here makes it. */
public final class VideoActivityBinding {
    private final View rootView;
    public final VLCVideoLayout surfaceView;
    public final ImageButton playButton;
    public final ImageButton rewindButton;
    public final ImageButton forwardButton;
    public final SeekBar seekBar;
    public final TextView positionText;
    public final TextView durationText;

    /**
     * The constructor is private, so inflate is the only way in, and every field is looked up on a
     * freshly inflated tree.
     */
    private VideoActivityBinding(View rootView) {
        this.rootView = rootView;
        // A field stays null if the layout lacks that id, because findViewById returns null and
        // nothing here checks it.
        surfaceView = rootView.findViewById(R.id.surfaceView);
        playButton = rootView.findViewById(R.id.playButton);
        rewindButton = rootView.findViewById(R.id.rewindButton);
        forwardButton = rootView.findViewById(R.id.forwardButton);
        seekBar = rootView.findViewById(R.id.seekBar);
        positionText = rootView.findViewById(R.id.positionText);
        durationText = rootView.findViewById(R.id.durationText);
    }

    public View getRoot() {
        return rootView;
    }

    public static VideoActivityBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the layout's own root comes back unattached,
        // and the caller has to put it in a window.
        return new VideoActivityBinding(inflater.inflate(R.layout.video_activity, null, false));
    }
}
