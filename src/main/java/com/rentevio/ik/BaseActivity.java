package com.rentevio.ik;

import android.support.v7.app.AppCompatActivity;

import com.remote.net.RemoteService;
import com.remote.net.message.Message;

public class BaseActivity extends AppCompatActivity {
    private boolean active;

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sends to the PC program; dropped while the service is not running.
     */
    public void sendMsg(Message msg) {
        RemoteService.Session session = App.getSession();
        if (session != null) {
            session.send(null, msg);
        }
    }
}
