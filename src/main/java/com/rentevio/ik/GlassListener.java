/*
 * Receives the opening and closing of the glass for a player.
 */
package com.rentevio.ik;

public interface GlassListener {

    void onGlassOpened(Player player);

    void onGlassClosed(Player player);
}
