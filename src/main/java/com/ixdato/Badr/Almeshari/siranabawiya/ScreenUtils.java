package com.ixdato.Badr.Almeshari.siranabawiya;

import android.content.Context;
import android.content.res.Configuration;

/** What ColumnGridLayoutManager needs to know of the screen. */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True for a screen whose layout size is LARGE or more. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
