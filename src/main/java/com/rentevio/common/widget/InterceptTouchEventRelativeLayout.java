package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/** A RelativeLayout whose listener decides which gestures it takes from its children. */
public class InterceptTouchEventRelativeLayout extends RelativeLayout {
    public interface TouchInterceptListener {
        /** True takes the gesture: it then goes to this layout's OnTouchListener. */
        boolean onInterceptTouchEvent(MotionEvent event);
    }

    private TouchInterceptListener listener;

    public InterceptTouchEventRelativeLayout(Context context) {
        super(context);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchEvent(TouchInterceptListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (listener != null && listener.onInterceptTouchEvent(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
