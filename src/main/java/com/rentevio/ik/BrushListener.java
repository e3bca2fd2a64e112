/*
 * Receives the opening and closing of the brush for a player.
 */
package com.rentevio.ik;

public interface BrushListener {

    void onBrushOpened(Player player);

    void onBrushClosed(Player player);
}
