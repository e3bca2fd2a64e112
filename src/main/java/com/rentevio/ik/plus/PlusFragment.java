package com.rentevio.ik.plus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevio.ik.BaseFragment;
import com.webluo.ikv3.R;

/**
 * The side menu shown while the PC program allows several phones.
 */
public class PlusFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_plus, container, false);
        PlusEvent event = PlusEventBus.getInstance().getEvent();
        if (event != null) {
            view.setText(getString(R.string.plus_max_clients, event.getMaxClients()));
        }
        return view;
    }
}
