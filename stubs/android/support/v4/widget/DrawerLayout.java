/** Stand-in for the support library's DrawerLayout: a FrameLayout whose left/right gravity children are drawers. */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    private final int touchSlop;
    /** A drag that opens the left drawer starts this close to the left edge. */
    private final int edgeSize;
    private int lockMode = LOCK_MODE_UNLOCKED;
    private boolean edgeDragging;
    private float downX;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeSize = Math.round(20 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Drawers stay hidden until opened.
        if (getDrawerGravity(child) != 0) {
            child.setVisibility(View.GONE);
        }
    }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            b();
        }
    }

    /**
     * isDrawerOpen: whether the drawer at that gravity is open.
     */
    public boolean e(int gravity) {
        final View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    /**
     * closeDrawers.
     */
    public void b() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (getDrawerGravity(child) != 0) {
                child.setVisibility(View.GONE);
            }
        }
    }

    private void openDrawer(View drawer) {
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
    }

    /**
     * Gravity.LEFT or Gravity.RIGHT for a drawer, 0 for content.
     */
    private int getDrawerGravity(View child) {
        final int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        final int horizontal = toAbsolute(gravity);
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
    }

    private int toAbsolute(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private View findDrawer(int gravity) {
        final int horizontal = toAbsolute(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (getDrawerGravity(child) == horizontal) {
                return child;
            }
        }
        return null;
    }

    /**
     * Follows a drag from the left edge; true once the drag has opened the left drawer.
     */
    private boolean dragFromEdge(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                edgeDragging = lockMode == LOCK_MODE_UNLOCKED && downX <= edgeSize
                        && findDrawer(Gravity.LEFT) != null && !e(Gravity.LEFT);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (edgeDragging && event.getX() - downX > touchSlop) {
                    edgeDragging = false;
                    openDrawer(findDrawer(Gravity.LEFT));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                edgeDragging = false;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragFromEdge(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached when no child took the touch: keeps the events coming while an edge drag is possible.
        return dragFromEdge(event) || edgeDragging || super.onTouchEvent(event);
    }
}
