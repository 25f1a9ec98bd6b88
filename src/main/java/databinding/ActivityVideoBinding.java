/*
 * Inflates activity_video with no parent, so the root's own layout_ attributes are not applied,
 * and returns that root. Unlike the other binding, it looks up no child views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.alsalio.tv.R;

/** View binding of res/layout/activity_video.xml, written by hand: no Gradle here makes it. */
public final class ActivityVideoBinding {
    private final View rootView;

    private ActivityVideoBinding(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityVideoBinding inflate(LayoutInflater inflater) {
        return new ActivityVideoBinding(inflater.inflate(R.layout.activity_video, null, false));
    }
}
