/*
 * Receives the new list of PPT URLs when it changes.
 */
package com.rentevio.ik;

public interface PptUrlListener {

    void onPptUrlsChanged(String[] urls);
}
