/*
 * Carries the settings AdActivity reads when it shows an ad. It is Serializable so that
 * AdActivity.show can put it in the Intent as an extra. By default back works, skipping is off and
 * sound is on.
 */
package ir.tapsell.sdk;

import java.io.Serializable;

/**
 * How an ad is shown. Orientation 1 locks portrait, 2 locks landscape, any other value follows
 * the device.
 */
public class AdShowOptions implements Serializable {
    public static final int ROTATION_LOCKED_PORTRAIT = 1;
    public static final int ROTATION_LOCKED_LANDSCAPE = 2;

    /**
     * The only option that defaults to on.
     */
    private boolean backButtonEnabled = true;
    private boolean skippable;
    /**
     * Zero by default, which follows the device.
     */
    private int orientation;
    private boolean muted;

    public boolean isBackButtonEnabled() {
        return backButtonEnabled;
    }

    public void setBackButtonEnabled(boolean backButtonEnabled) {
        this.backButtonEnabled = backButtonEnabled;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
