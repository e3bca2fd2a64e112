/*
 * Fills the whole fragment with one centered TextView showing the record_unsupported_file string;
 * it reads no arguments and keeps no state.
 */
package com.rentevio.ik.record;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.webluo.ikv3.R;

/**
 * Shown for a file kind that no viewer handles.
 */
public class UnsupportedFileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created in code rather than inflated, and the container is ignored.
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(R.string.record_unsupported_file);
        return view;
    }
}
