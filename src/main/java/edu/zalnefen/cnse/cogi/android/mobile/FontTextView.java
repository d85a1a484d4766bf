/*
 * Draws text in a font bundled with the app's assets: each constructor passes the asset path to
 * one helper, which builds a Typeface from it and applies it to the view.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public static final String FONT = "fonts/architects_daughter.ttf";

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateFont(context, FONT);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateFont(context, FONT);
    }

    public FontTextView(Context context) {
        super(context);
        updateFont(context, FONT);
    }

    private void updateFont(final Context context, String font) {
        // Skipped in the layout editor preview, where the text keeps its default typeface.
        if (!isInEditMode()) {
            Typeface t = Typeface.createFromAsset(context.getAssets(), font);
            setTypeface(t);
        }
    }
}
