/*
 * Keeps the last position and duration in two static ints that every caller shares, and reaches
 * them only through the single Companion instance's getters and setters. Both start at 0, and each
 * set overwrites the value with no check.
 */
package com.alsalio.tv;

/**
 * The last play position and duration, in ms, that VideoActivity published, for the Flutter side to
 * read. Shaped as the Kotlin class its callers read: the figures live in its Companion.
 */
public final class PlaybackTracker {
    public static final Companion Companion = new Companion();
    private static int position;
    private static int duration;

    public static final class Companion {
        public int getPosition() { return position; }
        public void setPosition(int value) { position = value; }
        public int getDuration() { return duration; }
        public void setDuration(int value) { duration = value; }
    }
}
