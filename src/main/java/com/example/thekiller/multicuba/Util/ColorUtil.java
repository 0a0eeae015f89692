/*
 * Picks a color for a string by hashing it into a fixed table of color resources. That color is
 * then applied to a GradientDrawable or to a new oval ShapeDrawable. Equal strings map to equal
 * colors because String.hashCode depends only on the characters.
 */
package com.example.thekiller.multicuba.Util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;

import com.example.thekiller.multicuba.R;

public class ColorUtil {

    public static int[] MATERIAL_COLORS = {
        R.color.red_A700,
        R.color.deep_purple_A700,
        R.color.light_blue_A700,
        R.color.green_A700,
        R.color.yellow_A700,
        R.color.deep_orange_A700,
        R.color.blue_grey_900,

        R.color.pink_A700,
        R.color.indigo_A700,
        R.color.cyan_A700,
        R.color.light_green_A700,
        R.color.amber_A700,

        R.color.brown_900,

        R.color.purple_A700,
        R.color.blue_A700,
        R.color.teal_A700,
        R.color.lime_A700,
        R.color.orange_A700,

        R.color.grey_900
    };

    public static int getColorFromString(String text) {
        // The remainder keeps the hash's sign, and Math.abs maps it into 0..18 for the 19 entries.
        // For example, a hash of -25 gives -6, hence index 6, blue_grey_900. Null text throws
        // NullPointerException.
        return MATERIAL_COLORS[Math.abs(text.hashCode() % MATERIAL_COLORS.length)];
    }

    public static void setColorToBackground(Context context, String text, GradientDrawable drawable) {
        drawable.setColor(ContextCompat.getColor(context, getColorFromString(text)));
    }

    public static ShapeDrawable drawCircle(Context context, String text) {
        return drawCircle(context, getColorFromString(text));
    }

    /**
     * color is a resource id, not an ARGB value; ContextCompat resolves it before it is painted.
     */
    public static ShapeDrawable drawCircle(Context context, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(ContextCompat.getColor(context, color));
        return drawable;
    }
}
