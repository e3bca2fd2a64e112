package com.rentevio.common.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/** A popup menu that points to one side (its arrow) and is dismissed by a touch outside it. */
public class FloatingPopup extends PopupWindow {
    /** The side the popup's arrow points to. */
    public enum Position {
        RIGHT
    }

    private static final int ARROW_SIZE_DP = 8;

    private Position arrowPosition;

    public FloatingPopup(View contentView, int width, int height) {
        super(contentView, width, height, true);
        setOutsideTouchable(true);
        // Outside touches reach the popup only when it has a background.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setBackgroundRes(int resId) {
        setBackgroundDrawable(getContentView().getResources().getDrawable(resId));
    }

    /** Leaves room for the arrow on its side of the content (RIGHT is the only side). */
    public void setArrowPosition(Position position) {
        if (position == arrowPosition) {
            return;
        }
        arrowPosition = position;
        View content = getContentView();
        int arrow = Math.round(ARROW_SIZE_DP * content.getResources().getDisplayMetrics().density);
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight() + arrow,
                content.getPaddingBottom());
    }

    public void showAt(View anchor, int gravity, int x, int y) {
        showAtLocation(anchor, gravity, x, y);
    }

    /** The width the content wants, measured without limits. */
    public int getContentWidth() {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return content.getMeasuredWidth();
    }
}
