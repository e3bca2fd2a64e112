/*
 * Receives a player's screen connecting, disconnecting and changing size.
 */
package com.rentevio.ik;

public interface ScreenListener {

    void onScreenConnected(Player player);

    void onScreenDisconnected(Player player);

    void onScreenSizeChanged(Player player, int width, int height);
}
