package com.rentevio.ik.record;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video or audio file given as "data_uri", with the standard media controls.
 */
public class MediaPlayerFragment extends Fragment {
    private VideoView videoView;
    private boolean resumeOnShow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        videoView = new VideoView(inflater.getContext());
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        MediaController controller = new MediaController(inflater.getContext());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        Uri uri = getArguments() != null ? (Uri) getArguments().getParcelable("data_uri") : null;
        if (uri != null) {
            videoView.setVideoURI(uri);
            videoView.start();
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        videoView.stopPlayback();
        super.onDestroyView();
    }

    /**
     * The screen is shown again: playback goes on if onHide paused it.
     */
    public void onShow() {
        if (videoView != null && resumeOnShow) {
            resumeOnShow = false;
            videoView.start();
        }
    }

    /**
     * The screen is hidden: playback pauses.
     */
    public void onHide() {
        if (videoView != null && videoView.isPlaying()) {
            resumeOnShow = true;
            videoView.pause();
        }
    }
}
