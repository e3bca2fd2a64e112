/*
 * Receives a player's connection being made and being lost.
 */
package com.rentevio.ik;

public interface PlayerListener {

    void onConnected(Player player);

    void onDisconnected(Player player);
}
