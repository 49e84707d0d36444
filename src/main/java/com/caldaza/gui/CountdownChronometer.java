package com.caldaza.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * The countdown of CountDownTimerEgde (counts down to setBase's wall-clock time), measured and
 * drawn as plain horizontal text instead of rotated.
 */
public class CountdownChronometer extends CountDownTimerEgde {

    public interface CountdownListener extends CountDownTimerEgde.CountdownListener {
    }

    public CountdownChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // CountDownTimerEgde measures with the specs swapped and swaps the result; passing them
        // swapped and swapping back gives the plain TextView measure.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getLayout() == null) {
            return;
        }
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();
        canvas.save();
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
