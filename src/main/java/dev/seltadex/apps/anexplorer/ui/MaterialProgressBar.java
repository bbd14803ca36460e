/*
 * Wraps ProgressBar so it always spins indeterminately, and lets callers recolour that spinner
 * with one colour at runtime.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate progress spinner whose colour follows the app's accent colour.
 */
public class MaterialProgressBar extends ProgressBar {

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setColor(int color) {
        // ColorStateList.valueOf maps every view state to this one colour, so pressed or disabled
        // states look the same.
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
