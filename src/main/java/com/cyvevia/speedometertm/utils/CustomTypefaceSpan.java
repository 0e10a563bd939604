/*
 * Span that applies a given Typeface to text. When the old paint style has bold or italic that the
 * new face lacks, it fakes that style. Both drawing and measuring go through the same helper so
 * text is measured and drawn identically.
 */
package com.cyvevia.speedometertm.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    /**
     * May be null, in which case the paint is left untouched.
     */
    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint, newType);
    }

    private static void apply(Paint paint, Typeface tf) {
        if (tf == null) {
            return;
        }
        Typeface old = paint.getTypeface();
        // Styles the old paint had but the new face lacks; for example, old bold-italic (3) with a
        // bold face (1) gives 3 & ~1 = 2, so only italic is faked.
        int fake = (old == null ? 0 : old.getStyle()) & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs to imitate italic.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}
