/** Stand-in for the support library's FragmentManager under its obfuscated name, as the app calls it. */
package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class r extends FragmentManager {

    public r(android.app.FragmentManager manager) {
        super(manager);
    }

    /**
     * findFragmentByTag: null unless the fragment is an m.
     */
    public m a(String tag) {
        final Fragment fragment = findFragmentByTag(tag);
        return fragment instanceof m ? (m) fragment : null;
    }

    public FragmentTransaction a() {
        return beginTransaction();
    }
}
