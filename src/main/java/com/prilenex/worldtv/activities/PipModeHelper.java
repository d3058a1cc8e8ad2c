/*
 * Static helpers that enter picture-in-picture and query its state for ExoPlayerActivity.
 */
package com.prilenex.worldtv.activities;

public final class PipModeHelper {

    private PipModeHelper() {
    }

    public static void enterPip(ExoPlayerActivity activity) {
        activity.enterPictureInPictureMode();
    }

    public static boolean isInPipMode(ExoPlayerActivity activity) {
        return activity.isInPictureInPictureMode();
    }
}
