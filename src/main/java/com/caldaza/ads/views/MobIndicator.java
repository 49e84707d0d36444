/*
 * Builds one dot view per item and colours the dots by position. initialize must come after
 * setNumberOfItem, because it rebuilds the children from that count and selects dot 0.
 * updatePosition then only recolours the existing children.
 */
package com.caldaza.ads.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.caldaza.ads.utils.Utils;

/**
 * A row of page dots; the dot of the current page is white, the others grey.
 */
public class MobIndicator extends LinearLayout {
    private static final int DOT_SIZE_DP = 8;
    private int numberOfItem;

    public MobIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setNumberOfItem(int numberOfItem) {
        this.numberOfItem = numberOfItem;
    }

    public void initialize() {
        removeAllViews();
        // 8 dp converted to pixels is used for each dot's width, height and spacing.
        int size = Utils.dpToPx(getContext(), DOT_SIZE_DP);
        for (int i = 0; i < numberOfItem; i++) {
            LayoutParams params = new LayoutParams(size, size);
            // Half a dot of margin on each side puts neighbouring dots one dot width apart.
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        updatePosition(0);
    }

    public void updatePosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets a new drawable because each needs its own colour; a position outside 0
            // to count−1 leaves every dot grey.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.GRAY);
            getChildAt(i).setBackground(dot);
        }
    }
}
