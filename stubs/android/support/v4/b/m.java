/** Stand-in for the support library's Fragment under its obfuscated name, as the app calls it. */
package android.support.v4.b;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class m extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /**
     * onCreateView: creates the fragment's view (none by default).
     */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onDestroyView() {
        x();
        super.onDestroyView();
    }

    /**
     * Teardown of the view, called first in onDestroyView.
     */
    public void x() {
    }

    /**
     * The parent fragment, or null.
     */
    public m q() {
        final android.app.Fragment parent = getParentFragment();
        return parent instanceof m ? (m) parent : null;
    }

    public Activity m() {
        return getActivity();
    }

    /**
     * The child fragment manager.
     */
    public r p() {
        return new r(getChildFragmentManager());
    }

    public void g(Bundle args) {
        setArguments(args);
    }
}
