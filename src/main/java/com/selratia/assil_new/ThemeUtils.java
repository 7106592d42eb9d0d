package com.selratia.assil_new;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read off the screen's theme. */
public class ThemeUtils {

    /** The resource a theme attribute names, or 0 when the theme has none. */
    public static int resolveAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled with the given theme, e.g. the toolbar's. */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The accent dimmed to the secondary text's strength, for controls that are off. */
    public static int getSecondaryTextColor(Context themed, int accent) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(accent) * alpha), Color.red(accent), Color.green(accent), Color.blue(accent));
    }

    /** The colour a theme attribute gives, e.g. R.attr.colorPrimary. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }
}
