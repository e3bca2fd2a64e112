/** Stand-in for the pdfview library's PDFView: pages counted with PDFBox and navigated; no page is rendered. */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPageChangeListener listener;
    /** Kept for a renderer's page navigation; nothing draws or swipes pages here. */
    private boolean enableSwipe;
    private int pageCount;
    /** 0-based. */
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * 0-based.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * page is 1-based and clamped to the document; the listener hears the page shown.
     */
    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        final int shown = Math.max(1, Math.min(page, pageCount));
        currentPage = shown - 1;
        invalidate();
        if (listener != null) {
            listener.onPageChanged(shown, pageCount);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount > 0) {
            canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }

    private static int countPages(File file) {
        try (PDDocument document = Loader.loadPDF(file)) {
            return document.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    public class Configurator {
        private final File file;
        private boolean enableSwipe;
        private int defaultPage;
        private OnPageChangeListener listener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /**
         * 1-based, 0 is the first page.
         */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Counts the pages (none if the file can't be read) and shows the default page.
         */
        public void load() {
            PDFView.this.enableSwipe = enableSwipe;
            PDFView.this.listener = listener;
            pageCount = countPages(file);
            currentPage = 0;
            invalidate();
            jumpTo(defaultPage);
        }
    }
}
