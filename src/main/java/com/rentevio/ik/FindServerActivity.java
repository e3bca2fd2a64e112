/*
 * Takes a host, saves it under server_host and asks the current player to connect, closing itself
 * once the request is made.
 */
package com.rentevio.ik;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.webluo.ikv3.R;

/**
 * Asks for the PC's address, remembers it and connects. With the extra "auto_connect" it connects to the
 * remembered address at once.
 */
public class FindServerActivity extends BaseActivity implements View.OnClickListener {
    private EditText hostView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_server);
        hostView = (EditText) findViewById(R.id.host);
        // With no saved host the field starts empty, which connect then ignores.
        hostView.setText(App.getPreferences().getString("server_host", ""));
        findViewById(R.id.connect).setOnClickListener(this);
        if (getIntent().getBooleanExtra("auto_connect", false)) {
            connect(hostView.getText().toString().trim());
        }
    }

    @Override
    public void onClick(View v) {
        connect(hostView.getText().toString().trim());
    }

    private void connect(String host) {
        final Player player = App.getPlayer();
        // Nothing happens with a blank host or while the service has no player; the activity then
        // stays open so the user can retry.
        if (!TextUtils.isEmpty(host) && player != null) {
            App.getPreferences().edit().putString("server_host", host).apply();
            player.connect(host);
            finish();
        }
    }
}
