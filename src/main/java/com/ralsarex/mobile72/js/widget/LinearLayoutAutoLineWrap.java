/*
 * Lays children out left to right and wraps to a new row when the running width reaches the
 * container width, replacing the positions that LinearLayout set. Each layout pass also recounts
 * the rows into mRows. SelectContacts reads that count with getRows and combines it with
 * getBottomMargin to size the container.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 自动换行布局
 * 
 * @ClassName LinearLayoutAutoLineWrap
 * @Description 自动换行布局
 */
public class LinearLayoutAutoLineWrap extends LinearLayout {

    /**
     * Row count from the last onLayout; it is 1 before any layout has run.
     */
    private int mRows = 1;
    private int bottomMargin = 10;
    private int rightMargin = 10;
    private SelectContacts selectContacts;

    public LinearLayoutAutoLineWrap(Context context) {
        super(context);
    }

    public LinearLayoutAutoLineWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectContacts(SelectContacts selectContacts) {
        this.selectContacts = selectContacts;
    }

    public int getRows() {
        return mRows;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int count = getChildCount();
        int x = 0;
        int y = 0;
        int row = 0;
        mRows = 1;
        for (int j= 0; j < count; j++) {
            View childView = this.getChildAt(j);
            childView.measure(0, 0);
            int width = childView.getMeasuredWidth();
            int height = childView.getMeasuredHeight();
            row += width;
            // row includes the right margins of earlier children but not this child's margin.
            // Example: a 100-wide container with 30-wide children places them at 0..30 and 40..70;
            // then row reaches 100, so the third child wraps to x 0, y 30 + 10.
            if (row >= r - l) {
                mRows++;
                row = 0;
            }
            if (row == 0) {
                x = 0;
                row += width;
                y += height + bottomMargin;
            } else {
                if (j == 0) {
                    x = 0;
                    y = 0;
                } else {
                    x = row;
                }
            }
            if (x != 0) {
                row += rightMargin;
                x = row - width;
            }
            childView.layout(x == 0 ? 0 : x, y == 0 ? 0 : y, (x == 0 ? 0 : x) + width, (y == 0 ? 0 : y) + height);

        }
    }

}
