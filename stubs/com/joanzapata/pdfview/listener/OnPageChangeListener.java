/** Stand-in for the pdfview library's page-change listener. */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

    /**
     * page is 1-based.
     */
    void onPageChanged(int page, int pageCount);
}
