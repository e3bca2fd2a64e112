/*
 * Shows a playback panel that slides in from below while media plays and out when it stops. The
 * panel holds a seek bar, a time text, and play/pause and close buttons. A PlaybackListener
 * installed when the player changes keeps the buttons, seek bar and time text in step with
 * playback. It also tells the parent fragment, or else the activity, when the panel appears or
 * goes away. The slide distance is the panel height, taken on the first pre-draw pass that has
 * one. User actions go back to App.getPlayer(): the buttons request pause, resume or stop, and
 * releasing the seek bar seeks to its position.
 */
package com.rentevio.ik;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.webluo.ikv3.R;

import java.util.Locale;

public class MediaControllerFragment extends BaseFragment implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Implemented by the parent fragment or, failing that, the host activity to hear when the
     * panel slides in or out; each method runs once per change, not on every show or hide call.
     */
    public interface ControlsListener {

        void onShowControls();

        void onHideControls();
    }

    private ViewGroup rootView;
    private View controlPanel;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageView playButton, closeButton;
    /**
     * Panel y positions for the slide: both are 0 until onPreDraw sees a height, then 0 and the
     * panel height.
     */
    private float shownY, hiddenY;
    /**
     * Starts true to match the panel made invisible in onCreateView.
     */
    private boolean panelHidden = true;
    /**
     * 用户是否正在拖动进度条
     */
    private boolean seeking;

    private PlaybackListener playbackListener = new PlaybackListener() {

        @Override
        public void onPlaybackStarted() {
            // Every callback acts only while isReady() is true; otherwise the event is dropped.
            if (isReady()) {
                showControls();
                playButton.setImageResource(R.drawable.btn_pause);
            }
        }

        @Override
        public void onPlaybackProgress(long position, long duration, boolean canSeek, boolean canPause) {
            if (isReady()) {
                if (duration > 0) {
                    // The seek bar works in the duration's units, so its max is the duration after
                    // the int cast and its progress is the position.
                    if (seekBar.getMax() != duration) {
                        seekBar.setMax((int) duration);
                    }
                    // While the user drags, progress updates are skipped so the thumb is not
                    // pulled back.
                    if (!seeking) {
                        seekBar.setProgress((int) position);
                    }
                    seekBar.setEnabled(canSeek);
                } else {
                    // With no positive duration, the bar resets to 0 and is disabled.
                    seekBar.setProgress(0);
                    seekBar.setEnabled(false);
                }
                playButton.setEnabled(canPause);
                // Example: position 65,000 and duration 3,725,000 give 01:05/01:02:05.
                timeText.setText(formatTime(position) + '/' + formatTime(duration));
            }
        }

        @Override
        public void onPlaybackPaused() {
            if (isReady()) {
                playButton.setImageResource(R.drawable.btn_play);
            }
        }

        @Override
        public void onPlaybackResumed() {
            if (isReady()) {
                playButton.setImageResource(R.drawable.btn_pause);
            }
        }

        @Override
        public void onPlaybackStopped() {
            if (isReady()) {
                hideControls();
                playButton.setImageResource(R.drawable.btn_play);
            }
        }
    };

    private void showControls() {
        // Visibility is set on every call, but the slide and the listener call happen only on a
        // hidden-to-shown change. The panel starts invisible and hidden.
        controlPanel.setVisibility(View.VISIBLE);
        if (panelHidden) {
            panelHidden = false;
            final ObjectAnimator anim1 = ObjectAnimator.ofFloat(controlPanel, "y", hiddenY, shownY);
            final ObjectAnimator anim2 = ObjectAnimator.ofFloat(controlPanel, "alpha", 0F, 1F);
            final AnimatorSet animSet = new AnimatorSet();
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.setDuration(250);
            animSet.playTogether(anim1, anim2);
            animSet.start();
            final Fragment parent = getParentFragment();
            // The parent fragment takes precedence; the activity is told only when there is no
            // parent or the parent is not a listener.
            if (parent != null && parent instanceof ControlsListener) {
                ((ControlsListener) parent).onShowControls();
            } else if (getActivity() instanceof ControlsListener) {
                ((ControlsListener) getActivity()).onShowControls();
            }
        }
    }

    /**
     * Visibility stays VISIBLE, and hiding is a slide to hiddenY together with a fade to alpha 0.
     * Only a change from shown to hidden animates and notifies.
     */
    private void hideControls() {
        if (!panelHidden) {
            panelHidden = true;
            final ObjectAnimator anim1 = ObjectAnimator.ofFloat(controlPanel, "y", shownY, hiddenY);
            final ObjectAnimator anim2 = ObjectAnimator.ofFloat(controlPanel, "alpha", 1F, 0F);
            final AnimatorSet animSet = new AnimatorSet();
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.setDuration(250);
            animSet.playTogether(anim1, anim2);
            animSet.start();
            final Fragment parent = getParentFragment();
            if (parent != null && parent instanceof ControlsListener) {
                ((ControlsListener) parent).onHideControls();
            } else if (getActivity() instanceof ControlsListener) {
                ((ControlsListener) getActivity()).onHideControls();
            }
        }
    }

    /**
     * Truncates to whole seconds and leaves out the hour field when it is 0: 59,999 gives 00:59,
     * and 3,725,000 gives 01:02:05.
     */
    public static String formatTime(long ms) {
        int h, m, s;
        int count = (int) (ms / 1000);
        s = count % 60;
        m = (count / 60) % 60;
        h = count / (60 * 60);
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_media_controller, container, false);
        // Registered here and removed in onPreDraw once the panel has a height.
        rootView.getViewTreeObserver().addOnPreDrawListener(this);
        // The panel must be the layout's first child; it starts invisible until showControls makes
        // it visible.
        controlPanel = rootView.getChildAt(0);
        controlPanel.setVisibility(View.INVISIBLE);
        seekBar = (SeekBar) controlPanel.findViewById(R.id.seekBar);
        timeText = (TextView) controlPanel.findViewById(R.id.time);
        playButton = (ImageView) controlPanel.findViewById(R.id.play);
        closeButton = (ImageView) controlPanel.findViewById(R.id.close);
        playButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        return rootView;
    }

    @Override
    protected void onPlayerChanged(Player player) {
        super.onPlayerChanged(player);
        // Expects a non-null player. Its listener is set first, then the controls are brought to
        // its current state.
        player.setPlaybackListener(playbackListener);
        if (player.isMediaPlaying()) {
            // Paused media shows the play image, and running media shows the pause image.
            playButton.setImageResource(player.isMediaPaused() ? R.drawable.btn_play : R.drawable.btn_pause);
            seekBar.setEnabled(player.canMediaSeek());
            playButton.setEnabled(player.canMediaPause());
            showControls();
        } else {
            playButton.setImageResource(R.drawable.btn_play);
            seekBar.setEnabled(false);
            playButton.setEnabled(false);
            hideControls();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.close) {
            final Player player = App.getPlayer();
            // Stop is requested only while media is playing.
            if (player != null && player.isMediaPlaying()) {
                player.requestStopMedia();
            }
        } else if (id == R.id.play) {
            final Player player = App.getPlayer();
            if (player != null) {
                // Toggles on the paused state: paused media resumes, and anything else is asked to
                // pause.
                if (player.isMediaPaused()) {
                    player.requestResumeMedia();
                } else {
                    player.requestPauseMedia();
                }
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        final int maxTop = controlPanel.getHeight();
        // Height is 0 before layout, so the listener stays until a non-zero height appears;
        // hiddenY then places the panel one full height lower.
        if (maxTop > 0) {
            rootView.getViewTreeObserver().removeOnPreDrawListener(this);
            shownY = 0;
            hiddenY = maxTop;
        }
        // Returning true lets every frame draw.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Set while dragging so onPlaybackProgress leaves the thumb alone.
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        final Player player = App.getPlayer();
        if (player != null) {
            // Seeks to the released position, in the duration units used as the bar's max.
            player.seekMedia(seekBar.getProgress());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final Player player = App.getPlayer();
        if (player != null) {
            // Clears the listener on the current App player, so playback callbacks stop reaching
            // the destroyed views.
            player.setPlaybackListener(null);
        }
    }
}
