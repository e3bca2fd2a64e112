package com.rentevio.ik.state;

import com.remote.net.Observer;
import com.remote.net.RemoteService;
import com.remote.net.message.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * The last message of each type sent to or received from the PC while a session is open.
 */
public class StateCache implements Observer {
    private final Map<Class<?>, Message> states = new HashMap<Class<?>, Message>();
    private boolean active;

    public synchronized void activate() {
        active = true;
    }

    public synchronized void deactivate() {
        active = false;
        states.clear();
    }

    public synchronized void update(Message msg) {
        if (active && msg != null) {
            states.put(msg.getClass(), msg);
        }
    }

    @Override
    public void onMessage(RemoteService.Session session, String clientId, Message msg) {
        update(msg);
    }
}
