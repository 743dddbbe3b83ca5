package com.oblalix.dft.util;

import android.content.Context;
import android.util.TypedValue;

public class ColorUtil {
    /**
     * The colour that the context's theme gives the attribute.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
