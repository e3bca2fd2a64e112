/*
 * Declares what the screens ask of the PC program: connecting, reading its screen size, URLs and
 * volume, toggling brush, spot, glass and drawing board, and controlling PPT, media, recording and
 * projection frames.
 */
package com.rentevio.ik;

import android.media.projection.MediaProjection;
import android.net.Uri;

import com.rentevio.ik.screen.ScreenCallback;

/**
 * The PC program as the app drives it. RemoteControlService's session implements it.
 */
public interface Player {

    /**
     * FindServerActivity calls this with a trimmed, non-empty host and finishes at once, without
     * waiting for the connection.
     */
    void connect(String host);

    void connectWithMode(String host, int mode);

    void disconnect();

    void disconnectAsync();

    boolean isConnected();

    boolean isAndroidServer();

    String getServerName();

    String getServerHost();

    int getScreenWidth();

    int getScreenHeight();

    String getFtpUrl();

    String getHttpUrl();

    void setPlayerListener(PlayerListener listener);

    /**
     * PreviewFragment sets itself here on resume and passes null on pause, so null has to mean
     * that no screen listener is set.
     */
    void setScreenListener(ScreenListener listener);

    void setBrushListener(BrushListener listener);

    void setSpotListener(SpotListener listener);

    void setGlassListener(GlassListener listener);

    void setDrawingBoardListener(DrawingBoardListener listener);

    void setPlaybackListener(PlaybackListener listener);

    void setRecordListener(RecordListener listener);

    void setPptListener(PptListener listener);

    void setPptUrlListener(PptUrlListener listener);

    boolean isBrushOpened();

    void toggleBrush();

    void resetBrush();

    int getBrushColor();

    void setBrushColor(int color);

    boolean isSpotOpened();

    void toggleSpot();

    void resetSpot();

    boolean isGlassOpened();

    void toggleGlass();

    boolean isDrawingBoardOpened();

    void toggleDrawingBoard();

    void openPcCamera();

    int getVolume();

    void setVolume(int volume);

    boolean hasPpt();

    String[] getPptUrls();

    void showPpt();

    void gotoSlide(int slideIndex);

    void openUri(Uri uri);

    void openMedia(Uri uri);

    void openVideo(Uri uri);

    void openFile(Uri uri);

    boolean isMediaPlaying();

    boolean isMediaPaused();

    boolean canMediaPause();

    boolean canMediaSeek();

    void requestResumeMedia();

    void requestPauseMedia();

    void requestStopMedia();

    void seekMedia(long position);

    boolean isRecording();

    boolean isRecordPaused();

    long getRecordedTime();

    void requestRecord(boolean audioPlayback);

    void requestPauseRecord();

    void requestStopRecord();

    void requestSaveRecord();

    boolean writeFrame(ScreenCallback.Frame frame);

    boolean cancelFrame(ScreenCallback.Frame frame);

    boolean isScreenProjecting();

    void setProjectionEnabled(boolean visible);

    void startProjection(MediaProjection projection);
}
