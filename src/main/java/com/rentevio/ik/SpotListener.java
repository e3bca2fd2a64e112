/*
 * Receives the opening and closing of the spot for a player.
 */
package com.rentevio.ik;

public interface SpotListener {

    void onSpotOpened(Player player);

    void onSpotClosed(Player player);
}
