/** Stand-in for the support library's ActionBar under its obfuscated name: wraps the activity's framework ActionBar. */
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

public class a {
    private final Activity activity;
    private final ActionBar actionBar;

    a(Activity activity) {
        this.activity = activity;
        this.actionBar = activity.getActionBar();
    }

    /**
     * setDisplayHomeAsUpEnabled.
     */
    public void a(boolean showHomeAsUp) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    /**
     * Invalidates the options menu.
     */
    public void e() {
        activity.invalidateOptionsMenu();
    }
}
