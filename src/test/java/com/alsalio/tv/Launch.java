/*
 * Drives one activity by hand under Robolectric. It builds an Intent from the extras property,
 * brings the named activity up, then carries out each comma-separated step, printing the view
 * tree, the latest toast and the PlaybackTracker figures after the start and after every step.
 * Steps are wait:ms, key:NAME, or anything else, which is taken as a click on a view id. Each step
 * is followed by a 100 ms pump. The test classes reuse press and pump, relying on pump to sleep in
 * real time.
 */
package com.alsalio.tv;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The start, not a test (plain `mvn test` leaves it out): runs one screen as the host would, e.g.
 * mvn -q test -Dtest=Launch -Dactivity=VideoActivityVLC -Dextras="videoUrl=file:///tmp/a.wav,islive"
 * -Dsteps="wait:3000,key:DPAD_CENTER,click:forwardButton,wait:1000"
 * and prints the screen after the start and after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent();
        // Each extra is split on its first '=', so a value may itself hold '=' but no comma. A
        // bare name such as islive becomes an empty string extra, and every value is a String,
        // e.g. start=2500.9.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (!extra.isEmpty()) {
                String[] pair = extra.split("=", 2);
                intent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        // The activity property is a simple class name in com.alsalio.tv. asSubclass throws
        // ClassCastException if it names a class that is not an Activity.
        Class<? extends Activity> type = Class.forName("com.alsalio.tv." + System.getProperty("activity", "VideoActivity")).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully up
        // before the first print.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        print(activity, "start");
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] pair = step.split(":", 2);
            // A step with no ':' fails on pair[1] with ArrayIndexOutOfBoundsException.
            if (pair[0].equals("wait")) {
                pump(Long.parseLong(pair[1]));
            } else if (pair[0].equals("key")) {
                // The name is the KeyEvent constant without its KEYCODE_ prefix, e.g. DPAD_CENTER.
                press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + pair[1]));
            } else {
                // Any prefix other than wait or key means a click. The id is looked up by resource
                // name in the app package, so the step names a layout id such as forwardButton.
                activity.findViewById(activity.getResources().getIdentifier(pair[1], "id", activity.getPackageName())).performClick();
            }
            // This lets work posted by the step, such as handlers and UI updates, run before the
            // tree is printed.
            pump(100);
            print(activity, step);
        }
        // Runs the rest of the lifecycle, so the activity's own teardown runs before the test
        // ends.
        controller.pause().stop().destroy();
    }

    /**
     * A full press is a down event followed by an up event with the same code. Both go through the
     * activity's dispatchKeyEvent, so its key handling and the focused view see them as they would
     * on a device.
     */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Runs the main looper for about ms of real time, as ExoPlayer's own thread runs in real time. */
    static void pump(long ms) throws InterruptedException {
        // Each round advances the looper clock by 20 ms and then sleeps 20 ms, so looper time and
        // wall time stay roughly in step. For example, pump(100) runs about five rounds. The
        // deadline is checked first, so pump(0) does nothing.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static void print(Activity activity, String step) {
        System.out.println("== " + step);
        print(activity.findViewById(android.R.id.content), "");
        // Before any toast has been shown, this prints "null".
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("PlaybackTracker: position " + PlaybackTracker.Companion.getPosition() + " ms, duration " + PlaybackTracker.Companion.getDuration() + " ms");
    }

    private static void print(View view, String indent) {
        // Views without an id print an empty name, e.g. the SurfaceView that MediaPlayer adds.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Any visibility other than VISIBLE or GONE prints as invisible.
        String shown = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + " " + shown + text + (view.isFocused() ? " focused" : ""));
        // Children print two spaces deeper than their parent, depth first, so the output mirrors
        // the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
