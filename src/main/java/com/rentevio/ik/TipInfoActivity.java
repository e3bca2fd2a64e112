package com.rentevio.ik;

import android.os.Bundle;
import android.view.View;

import com.webluo.ikv3.R;

/**
 * Tells the user that the PC program is too old and needs an update.
 */
public class TipInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_info);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
