package com.rentevio.ik.plus;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens when the PC program allows several phones (enable) and when that ends
 * (disable). Used on the main thread.
 */
public class PlusEventBus {

    public interface PlusListener {

        void onPlusEvent(PlusEvent e);

        void onPlusClosed();
    }

    private static final PlusEventBus instance = new PlusEventBus();
    private final List<PlusListener> listeners = new ArrayList<PlusListener>();
    private PlusEvent event;

    public static PlusEventBus getInstance() {
        return instance;
    }

    public void register(PlusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // A listener that was away gets the state it missed.
            if (event != null) {
                listener.onPlusEvent(event);
            } else {
                listener.onPlusClosed();
            }
        }
    }

    public void unregister(PlusListener listener) {
        listeners.remove(listener);
    }

    /**
     * The current event, or null while disabled.
     */
    public PlusEvent getEvent() {
        return event;
    }

    public void enable(int maxClients) {
        event = new PlusEvent(maxClients);
        for (PlusListener listener : new ArrayList<PlusListener>(listeners)) {
            listener.onPlusEvent(event);
        }
    }

    public void disable() {
        event = null;
        for (PlusListener listener : new ArrayList<PlusListener>(listeners)) {
            listener.onPlusClosed();
        }
    }
}
