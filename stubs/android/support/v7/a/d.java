/** Stand-in for the support library's AppCompatActivity under its obfuscated name: the framework Activity. */
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.b.r;
import android.support.v7.widget.Toolbar;

public class d extends Activity {

    /**
     * The fragment manager.
     */
    public r f() {
        return new r(getFragmentManager());
    }

    /**
     * The action bar; its calls do nothing when the window has none.
     */
    public a g() {
        return new a(this);
    }

    /**
     * Uses the toolbar as the action bar (the activity's theme must have no window action bar).
     */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
