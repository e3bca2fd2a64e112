/*
 * Shows a local PDF in a PDFView with a page slider and a page label, and remembers the last page
 * per document. The document Uri comes from saved state under "uri" or, on first creation, from
 * the "data_uri" argument, and only file-scheme Uris are loaded. Page changes reported by the view
 * drive the slider and label, while slider moves make the view jump. The current page is written
 * to private preferences on pause and on state save, and read back as the default page on the next
 * load.
 */
package com.rentevio.ik.record;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.webluo.ikv3.R;

import java.io.File;

public class PdfViewerFragment extends Fragment implements OnPageChangeListener {
    private PDFView pdfView;
    private Uri sourceUri;
    private SharedPreferences prefs;
    private SeekBar pageSlider;
    private TextView pageNumberView;
    private View controlsLayout;

    private int getPageCount() {
        return pdfView.getPageCount();
    }

    /**
     * Adds one to the view's current page; this is the value saved under the page key in onPause
     * and onSaveInstanceState.
     */
    private int getCurrentPageNumber() {
        return pdfView.getCurrentPage() + 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preferences file is named after this class, so every document shares one file and is
        // told apart only by its key.
        prefs = getActivity().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_pdf_viewer, container, false);
        pdfView = (PDFView) view.findViewById(R.id.pdfView);
        controlsLayout = view.findViewById(R.id.controlsLayout);
        pageSlider = (SeekBar) view.findViewById(R.id.pageSlider);
        pageNumberView = (TextView) view.findViewById(R.id.pageNumber);

        Bundle args = getArguments();
        // Saved state wins over the arguments, so a recreated fragment keeps the Uri it had even
        // if its arguments change.
        if (savedInstanceState != null) sourceUri = savedInstanceState.getParcelable("uri");
        else if (args != null) sourceUri = args.getParcelable("data_uri");
        // Any other scheme, such as content, leaves the view empty and the slider without a
        // listener.
        if (sourceUri != null && ContentResolver.SCHEME_FILE.equals(sourceUri.getScheme())) {
            // The key is the Uri hash followed by ":page", so a hash of 981 gives "981:page"; a
            // Uri never seen before starts at page 0.
            int pageNumber = prefs.getInt(sourceUri.hashCode() + ":page", 0);
            pdfView.fromFile(new File(sourceUri.getPath())).enableSwipe(true).defaultPage(pageNumber).onPageChange(this).load();
            pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags jump here; progress set from onPageChanged has fromUser
                    // false, so it is not fed back into the view.
                    if (fromUser) pdfView.jumpTo(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    pdfView.jumpTo(seekBar.getProgress());
                }
            });
        }

        return view;
    }

    @Override
    public void onPageChanged(final int page, final int pageCount) {
        // The maximum is refreshed from the view's page count on every page change.
        pageSlider.setMax(getPageCount());
        pageSlider.setProgress(page);
        pageNumberView.setText(String.format("%s / %s", page, pageCount));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skips saving when no Uri was found or the view was never created.
        if (sourceUri != null && pdfView != null) {
            outState.putParcelable("uri", sourceUri);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(sourceUri.hashCode() + ":page", getCurrentPageNumber());
            // commit writes synchronously and returns only after the page has been stored.
            editor.commit();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the slider listener, which refers to pdfView, before the view is torn down.
        pageSlider.setOnSeekBarChangeListener(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sourceUri != null && pdfView != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(sourceUri.hashCode() + ":page", getCurrentPageNumber());
            editor.commit();
        }
    }
}
