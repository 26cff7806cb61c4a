/*
 * Static helpers for image views; the class cannot be instantiated.
 */
package com.valmetec.kirtan;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Image view helpers.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Set an image view's drawable from a resource.
     *
     * @param   imageView       ImageView to fill
     * @param   resources       Resources holding the drawable
     * @param   resId           drawable resource id
     */
    public static void setImage(final ImageView imageView, final Resources resources, final int resId) {
        // The drawable is looked up in the given resources and set directly; an unknown id makes
        // getDrawable throw.
        imageView.setImageDrawable(resources.getDrawable(resId));
    }
}
