/*
 * Receives the opening and closing of the drawing board for a player.
 */
package com.rentevio.ik;

public interface DrawingBoardListener {

    void onDrawingBoardOpened(Player player);

    void onDrawingBoardClosed(Player player);
}
