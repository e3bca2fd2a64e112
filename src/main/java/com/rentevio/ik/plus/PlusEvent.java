package com.rentevio.ik.plus;

/**
 * The PC program takes several phones at once: how many it allows.
 */
public class PlusEvent {
    private final int maxClients;

    public PlusEvent(int maxClients) {
        this.maxClients = maxClients;
    }

    public int getMaxClients() {
        return maxClients;
    }
}
