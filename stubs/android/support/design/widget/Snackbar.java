/** Stand-in for the design library's Snackbar: a text bar (with an action button) at the bottom of the content view. */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final int duration;

    private Snackbar(View view, int resId, int duration) {
        this.parent = findParent(view);
        this.duration = duration;
        final Context context = view.getContext();
        final int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF323232);
        bar.setPadding(padding, padding, padding, padding);
        final TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(resId);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * make.
     */
    public static Snackbar a(View view, int resId, int duration) {
        return new Snackbar(view, resId, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return a(view, resId, duration);
    }

    /**
     * setAction: the button runs the listener and hides the bar.
     */
    public Snackbar a(int resId, final View.OnClickListener listener) {
        final Button button = new Button(bar.getContext());
        button.setText(resId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * show.
     */
    public void a() {
        if (parent == null) {
            return;
        }
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, duration == LENGTH_LONG ? 2750 : 1500);
    }

    private void dismiss() {
        final ViewParent current = bar.getParent();
        if (current instanceof ViewGroup) {
            ((ViewGroup) current).removeView(bar);
        }
    }

    /**
     * The nearest content FrameLayout of the window, else the root view.
     */
    private static ViewGroup findParent(View view) {
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout && current.getId() == android.R.id.content) {
                return (ViewGroup) current;
            }
            final ViewParent next = current.getParent();
            current = next instanceof View ? (View) next : null;
        }
        final View root = view.getRootView();
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }
}
