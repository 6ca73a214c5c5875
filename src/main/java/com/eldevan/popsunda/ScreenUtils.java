package com.eldevan.popsunda;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for laying out the track grid.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isPortrait(Context context) {
        // Square and undefined orientations count as not portrait.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /** The screen's width when held in landscape: the longer of its two sides. */
    static int getLandscapeWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 2340 screen gives 2340 in either orientation.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
