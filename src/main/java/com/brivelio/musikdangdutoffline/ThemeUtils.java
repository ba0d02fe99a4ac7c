/*
 * Reads colours and style resources from a context's theme and wraps a context in another style.
 * The colour helpers give toolbar text and icon colours for a themed context.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getColorAttr(Context context, int attr) {
        // The TypedArray is recycled right after the single read, before the value is returned.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // An attribute that is not set gives 0, which is fully transparent.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // The style resource the attribute points to, or 0.
    public static int getStyleAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getStyledTheme(Context context, int styleRes) {
        // The new context layers styleRes over the given context's theme; pass the result to the
        // colour helpers below.
        return new ContextThemeWrapper(context, styleRes);
    }

    // The toolbar's text and icon colour.
    public static int getPrimaryColor(Context themed) {
        return getColorAttr(themed, android.R.attr.textColorPrimary);
    }

    // Halfway between the given colour and the theme's secondary text colour.
    public static int getBlendedColor(Context themed, int color) {
        // A ratio of 0.5 mixes each ARGB channel equally, e.g. alpha 0xFF and 0x00 give about
        // 0x80.
        return ColorUtils.blendARGB(color, getColorAttr(themed, android.R.attr.textColorSecondary), 0.5f);
    }
}
