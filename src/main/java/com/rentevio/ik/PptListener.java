/*
 * Receives PPT opening and closing and the current slide index changing.
 */
package com.rentevio.ik;

public interface PptListener {

    void onPptOpened(Player player);

    void onPptClosed(Player player);

    void onSlideChanged(int slideIndex);
}
