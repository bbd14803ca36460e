/*
 * An AppCompatTextView that only passes the inflation constructor on, so layouts can declare it.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view of the directory's empty message.
 */
public class CompatTextView extends AppCompatTextView {

    public CompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
