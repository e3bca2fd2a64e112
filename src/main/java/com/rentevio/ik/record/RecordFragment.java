/*
 * Hosts a screen-recording workspace: a content layer that shows one chosen file at a time in a
 * child fragment, a drawing overlay, a draggable camera preview, and a floating popup that
 * controls a bound recorder service through its AIDL interface. RecorderConnection keeps the
 * recording and paused flags in step with the service, both when the binding connects and when its
 * Started and Stoped broadcasts arrive. refreshRecordUi turns those flags into button states and
 * starts timeHandler, which polls the elapsed time every 330 ms while recording. Files picked in
 * the file browser, and camera photos after cropping, are mapped to a content kind and shown
 * through showContent. The binding and receiver set up in onCreateView are released in
 * onDestroyView.
 */
package com.rentevio.ik.record;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.grafika.CameraUtil;
import com.remote.util.Logger;
import com.common.util.NetworkUtil;
import com.rentevio.aidl.RecorderService;
import com.rentevio.common.util.FileUtil;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.FloatingPopup;
import com.rentevio.ik.App;
import com.rentevio.ik.BaseFragment;
import com.rentevio.ik.FindServerActivity;
import com.rentevio.ik.Player;
import com.rentevio.ik.fm.FileViewer;
import com.rentevio.ik.widget.MotionPathView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.soundcloud.android.crop.Crop;
import com.webluo.ikv3.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 录屏
 * 
 */
public class RecordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Formats the capture time into camera photo names of the form Photo_<timestamp>.jpg.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private boolean recording;// 是否正在录屏
    private boolean paused;// 录屏是否暂停
    private RecorderService recorderService;// 录屏服务
    private ImageView recordButton;// 录屏按钮
    private TextView timeView;// 时间
    private TextView pauseButton;// 暂停
    private FloatingPopup popup;// 弹出菜单
    private View recorderButton;// 工具栏的录屏图标
    private MotionPathView motionPathView;// 涂鸦板
    private RecorderConnection connection;// 服务的连接处理
    private CameraPreview cameraPreview;// 摄像头
    private ViewGroup contentLayer;// 内容显示层
    private ViewGroup topLayer;// 顶层
    private ContentItem currentContent;// 当前内容

    /**
     * Static, so the path survives this fragment instance while the camera app is in front; the
     * 502 result reads it back.
     */
    private static File photoFile = null;

    /**
     * Extensions in these lists are lower case and have no dot, matching what getFileExtension
     * returns.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[] {
            "jpg", "png", "bmp", "gif"
    };

    private static final String[] AUDIO_EXTENSIONS = new String[] {
            "aac", "m4a", "mp3", "wav", "flac", "amr", "ogg"
    };

    private static final String[] VIDEO_EXTENSIONS = new String[] {
            "mp4", "avi", "mkv", "mov", "flv", "mpg", "vob",
    };

    /**
     * Runs once per startPolling call and tells the service the UI is in front, but only while a
     * recording is running.
     */
    private Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            if (recorderService != null && recording) {
                try {
                    recorderService.notifyForeground();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs on the main looper so it can update timeView; message 1 is the only one sent, and it
     * reposts itself while recording.
     */
    private Handler timeHandler = new Handler(Looper.getMainLooper()) {
        // Splits milliseconds into fields, e.g. 3725000 ms gives 3725 s, so hr 1, min 2, sec 5,
        // shown as "01:02:05"; 125000 ms has no hours and gives "02:05".
        private String formatTime(long ms) {
            int secs = (int) (ms / 1000L);

            int sec, min, hr;
            sec = secs % 60;
            min = secs / 60 % 60;
            hr = secs / 3600;
            if (hr > 0) {
                return String.format(Locale.US, "%02d:%02d:%02d", hr, min, sec);
            } else {
                return String.format(Locale.US, "%02d:%02d", min, sec);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Shadows the field; if the remote call throws, it stays false.
            boolean paused = false;
            if (recorderService != null) {
                try {
                    if (timeView != null) timeView.setText(formatTime(recorderService.getRecordingTime()));
                    paused = recorderService.isPaused();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The record UI is refreshed only when the service's pause state differs from the
                // field.
                if (RecordFragment.this.paused != paused) {
                    RecordFragment.this.paused = paused;
                    refreshRecordUi();
                }
            }
            // The chain of ticks ends once recording turns false, for example after a Stoped
            // broadcast.
            if (recording) sendEmptyMessageDelayed(msg.what, 330L);
        }
    };

    /**
     * Nulling the popup views makes refreshRecordUi skip its button updates and makes timeHandler
     * stop writing the time.
     */
    private void hideRecordPopup() {
        if (popup != null && popup.isShowing()) popup.dismiss();
        popup = null;
        pauseButton = null;
        recordButton = null;
        timeView = null;

        View view = getView();
        // The toolbar recorder icon stays activated while a recording is running even with the
        // popup closed.
        if (view != null) view.findViewById(R.id.recorder).setActivated(recording);
    }

    private void startPolling() {
        // Posts statusPoller once after 500 ms; stopPolling removes it if it has not run yet.
        getHandler().postDelayed(statusPoller, 500L);
    }

    private void stopPolling() {
        getHandler().removeCallbacks(statusPoller);
        // Tells the service the UI has left the foreground, but only while recording.
        if (recorderService != null && recording) {
            try {
                recorderService.notifyBackground();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private Fragment getCurrentContentFragment() {
        // Uses the same tag that showContent assigns, so this returns the file currently shown, or
        // null.
        return getChildFragmentManager().findFragmentByTag("content_viewer");
    }

    /**
     * 显示录屏控制菜单
     * 
     * @param rootView
     */
    private void showRecordPopup(final View rootView) {
        // Each call inflates a fresh menu and rebinds the fields that refreshRecordUi and
        // timeHandler write to.
        Context context = rootView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.view_media_recorder, null);
        // 录音开关
        contentView.findViewById(R.id.audioSource).setVisibility(View.GONE);
        timeView = (TextView) contentView.findViewById(R.id.time);
        // 开始录屏/停止录屏
        recordButton = (ImageView) contentView.findViewById(R.id.record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorderService == null) return;
                try {
                    if (recording) recorderService.stopRecording();
                    else {
                        // The popup is hidden before recording starts, and the recorded area is
                        // the on-screen rectangle of the content layer, leaving the toolbar out.
                        hideRecordPopup();
                        Rect rect = new Rect();
                        contentLayer.getGlobalVisibleRect(rect);
                        recorderService.setRecordRect(rect);
                        recorderService.startRecording();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // 暂停录屏/恢复录屏/回放
        pauseButton = (TextView) contentView.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorderService == null) return;
                if (recording) {
                    try {
                        // While paused, startRecording is what resumes; the popup is hidden first,
                        // as when starting.
                        if (paused) {
                            hideRecordPopup();
                            recorderService.startRecording();
                        } else recorderService.pauseRecording();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    // When not recording, this button plays back the service's last output as an
                    // mp4 in an outside player.
                    Uri uri = null;
                    try {
                        uri = recorderService.getOutputUri();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setDataAndType(uri, "video/mp4");
                        try {
                            startActivity(intent);
                            // The popup stays open when no player is installed, because the
                            // exception is thrown before this line.
                            hideRecordPopup();
                        } catch (ActivityNotFoundException ignored) {}
                    }
                }
            }
        });

        // 自拍
        View selfieButton = contentView.findViewById(R.id.selfie);
        // The selfie toggle's activated state mirrors the preview's visibility, both on open and
        // on each click.
        selfieButton.setActivated(cameraPreview.getVisibility() == View.VISIBLE);
        selfieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isActivated()) {
                    v.setActivated(false);
                    cameraPreview.setVisibility(View.GONE);
                } else {
                    v.setActivated(true);
                    cameraPreview.setVisibility(View.VISIBLE);
                }
            }
        });

        // 显示菜单
        popup = new FloatingPopup(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundRes(R.drawable.bg_recorder);
        popup.setArrowPosition(FloatingPopup.Position.RIGHT);
        // Anchors the popup at the top end of the clicked icon, x being the icon width minus the
        // popup width.
        popup.showAt(rootView, Gravity.TOP | Gravity.END, rootView.getWidth() - popup.getContentWidth(), rootView.getTop());
        // Button states are filled in after 500 ms rather than right away.
        scheduleUiRefresh();
    }

    private void showContent(ContentItem item) {
        // ContentItem equality compares files only, so picking the file already shown does
        // nothing, even with another kind.
        if (!item.equals(currentContent)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            Fragment fragment = fragmentManager.findFragmentByTag("content_viewer");
            // Replaces any previous viewer so only one child fragment ever sits in the content
            // layer.
            if (fragment != null) transaction.remove(fragment);
            transaction.add(contentLayer.getId(), item.createFragment(), "content_viewer");
            transaction.commit();
            currentContent = item;
        }
    }

    /**
     * 延时刷新UI
     */
    private void scheduleUiRefresh() {
        // The delayed refresh is dropped when the fragment is no longer visible.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFragmentVisible()) refreshRecordUi();
            }
        }, 500L);
    }

    /**
     * 刷新UI，显示不同的内容
     */
    private void refreshRecordUi() {
        // Clears pending ticks first, so repeated calls restart the timer rather than stacking
        // extra chains.
        timeHandler.removeMessages(1);
        if (recordButton != null && pauseButton != null && timeView != null) {
            // The record button stays disabled until the service is bound.
            recordButton.setEnabled(recorderService != null);
            if (recording) {
                recordButton.setImageResource(R.drawable.btn_record_stop);
                if (paused) {
                    pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_record_resume, 0, 0);
                    pauseButton.setText(R.string.record_resume);
                } else {
                    pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_record_pause, 0, 0);
                    pauseButton.setText(R.string.record_pause);
                }
                timeHandler.sendEmptyMessage(1);
            } else {
                timeView.setText("00:00");
                recordButton.setImageResource(R.drawable.btn_record);
                pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_playback, 0, 0);
                pauseButton.setText(R.string.playback);
            }
        }
        // The toolbar icon is updated even when the popup views are null.
        recorderButton.setActivated(recording);
    }

    private static boolean containsExtension(String[] extArray, String extension) {
        for (String ext : extArray) {
            // Exact, case-sensitive match; a linear scan is enough for these short lists.
            if (ext.equals(extension)) return true;
        }
        return false;
    }

    private static String getFileExtension(String name) {
        String ext = "";
        if (name != null) {
            int index = name.lastIndexOf('.');
            // Takes the text after the last dot and lowercases it, e.g. "Lesson.PDF" gives "pdf";
            // a name without a dot, or ending in a dot, gives "", as does null.
            if (index != -1) ext = name.substring(index + 1).toLowerCase();
        }
        return ext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_course_record, container, false);
        contentLayer = (ViewGroup) view.findViewById(R.id.contentLayer);
        topLayer = (ViewGroup) view.findViewById(R.id.topLayer);
        view.findViewById(R.id.brush).setOnClickListener(this);
        view.findViewById(R.id.resources).setOnClickListener(this);
        view.findViewById(R.id.camera).setOnClickListener(this);
        view.findViewById(R.id.connect).setOnClickListener(this);

        final View searchView = view.findViewById(R.id.findServer);
        searchView.setOnClickListener(this);
        // The find-server icon starts activated; the click is handled by the default branch of
        // onClick.
        searchView.setActivated(true);

        final String copyright = App.getMetaData("COPYRIGHT");
        int copyrightRes = App.getResourceId(copyright, "string");
        if (copyrightRes > 0) {
            TextView copyrightView = (TextView) view.findViewById(R.id.copyright);
            copyrightView.setText(copyrightRes);
        }

        recorderButton = view.findViewById(R.id.recorder);
        recorderButton.setOnClickListener(this);
        // With a density of 2 this adds 32 px to both height and top padding, so the touch area
        // grows upward while the icon keeps its size.
        int padding = Math.round(16 * getDensity());
        ViewGroup.LayoutParams recorderLp = recorderButton.getLayoutParams();
        recorderLp.height += padding;
        recorderButton.setLayoutParams(recorderLp);
        recorderButton.setPadding(recorderButton.getPaddingLeft(), padding + recorderButton.getPaddingTop(), recorderButton.getPaddingRight(), recorderButton.getPaddingBottom());

        // One object serves as both broadcast receiver and service connection, so both are
        // released together in onDestroyView.
        connection = new RecorderConnection(this);
        Context context = getActivity();
        IntentFilter serviceFilter = new IntentFilter();
        serviceFilter.addAction("com.rentevio.ik.record.ScreenRecorderService.Started");
        serviceFilter.addAction("com.rentevio.ik.record.ScreenRecorderService.Stoped");
        context.registerReceiver(connection, serviceFilter);
        Intent intent = new Intent("com.rentevio.ik.record.ScreenRecorderService");
        // Setting the package limits the bind intent to a service inside this app.
        intent.setPackage(App.getAppPackageName());
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // 摄像头初始化
        cameraPreview = (CameraPreview) view.findViewById(R.id.cameraPreview);
        cameraPreview.setUseTextureView(true);
        CameraSettings settings = cameraPreview.getCameraSettings();
        // The requested camera id comes from CameraUtil only when it reports support; otherwise
        // the library default is used.
        if (CameraUtil.isSupported()) settings.setRequestedCameraId(CameraUtil.getSettingValue());// 设置摄像头信息

        // 画中画视图初始化
        FloatFrameLayout floatingView = (FloatFrameLayout) view.findViewById(R.id.floatingView);
        floatingView.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
            @Override
            public void onUpdateViewPosition(View view, int x, int y) {
                // Keeps the floating view inside topLayer, e.g. with a 1000 px wide layer and a
                // 300 px view, x = 850 becomes 700 and x = -20 becomes 0.
                view.setX(Math.min(Math.max(0, x), topLayer.getWidth() - view.getWidth()));
                view.setY(Math.min(Math.max(0, y), topLayer.getHeight() - view.getHeight()));
            }
        });

        // 涂鸦板初始化
        motionPathView = (MotionPathView) view.findViewById(R.id.pathView);
        // A 5 dp stroke, scaled by density so lines look the same on all screens.
        motionPathView.setStrokeWidth(5 * getDensity());
        motionPathView.setColor(Color.RED);
        motionPathView.reset();
        // Down starts a stroke, move extends it, and up or cancel closes it; returning true keeps
        // these touches from reaching the content below.
        motionPathView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionPathView view = (MotionPathView) v;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.startPath(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        view.addPoint(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.endPath(event.getX(), event.getY());
                        break;
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 501 is the file browser started from the resources button; its result carries
        // the picked file under "uri".
        if (requestCode == 501) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri uri = data.getParcelableExtra("uri");
                Logger.log("file", uri.toString());
                final File targetFile = new File(uri.getPath());
                // Posting defers the fragment transaction in showContent until after the result
                // has been delivered.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Kind codes are 1 image, 2 video, 3 audio, 4 txt, 5 pdf and 6 ppt, with 0
                        // for anything else; e.g. "Lesson.PDF" gives "pdf" and kind 5, while kinds
                        // 6 and 0 both get UnsupportedFileFragment.
                        int targetKind = 0;
                        String ext = getFileExtension(targetFile.getName());
                        switch (ext) {
                            case "txt":
                                targetKind = 4;
                                break;
                            case "pdf":
                                targetKind = 5;
                                break;
                            case "ppt":
                                targetKind = 6;
                                break;
                            default:
                                if (containsExtension(IMAGE_EXTENSIONS, ext)) targetKind = 1;
                                else if (containsExtension(VIDEO_EXTENSIONS, ext)) targetKind = 2;
                                else if (containsExtension(AUDIO_EXTENSIONS, ext)) targetKind = 3;
                        }
                        showContent(new ContentItem(targetFile, targetKind));
                    }
                });
            }
        } else if (requestCode == 502) {
            if (resultCode == Activity.RESULT_OK) {
                // The photo is added to the media scan, then cropped into a file with the same
                // name under the app's "Crop" folder. The crop result comes back as
                // Crop.REQUEST_CROP.
                if (photoFile != null && photoFile.exists()) {
                    FileUtil.scanFile(App.getContext(), photoFile);
                    File cropDir = new File(App.getWorkDir(), "Crop");
                    // If the Crop folder can neither be found nor created, the photo is scanned
                    // but not cropped or shown.
                    if (cropDir.isDirectory() || cropDir.mkdirs()) {
                        File cropFile = new File(cropDir, photoFile.getName());
                        Crop.of(Uri.fromFile(photoFile), Uri.fromFile(cropFile)).start(getActivity(), this);
                    }
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // The cropped file is always shown as an image.
            if (resultCode == Activity.RESULT_OK) {
                // The cropped file's Uri is read from the result intent's EXTRA_OUTPUT extra;
                // without it nothing is shown.
                Uri output = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    final File file = new File(output.getPath());
                    FileUtil.scanFile(App.getContext(), file);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showContent(new ContentItem(file, 1));
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPlayerChanged(Player player) {
        super.onPlayerChanged(player);
        // Refreshes the record UI 500 ms after the player changes.
        scheduleUiRefresh();
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        super.onVisibleChanged(isVisibleToUser);
        if (isVisibleToUser) {
            // Only a MediaPlayerFragment viewer is told about visibility changes; other viewers
            // are left alone.
            startPolling();

            Fragment fragment = getCurrentContentFragment();
            if (fragment != null) {
                if (fragment instanceof MediaPlayerFragment) ((MediaPlayerFragment) fragment).onShow();
            }
        } else {
            stopPolling();

            Fragment fragment = getCurrentContentFragment();
            if (fragment != null) {
                if (fragment instanceof MediaPlayerFragment) ((MediaPlayerFragment) fragment).onHide();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the popup and then undoes the receiver registration and binding done in
        // onCreateView.
        hideRecordPopup();
        Context context = getActivity();
        context.unbindService(connection);
        context.unregisterReceiver(connection);
        // Nulled so the released connection is not reused.
        connection = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.recorder:
                // The clicked toolbar icon is the anchor for the popup.
                showRecordPopup(v);
                break;
            case R.id.brush:// 涂鸦
                if (v.isActivated()) {
                    v.setActivated(false);
                    motionPathView.setVisibility(View.GONE);
                    // finish is called only when the drawing overlay is hidden.
                    motionPathView.finish();
                } else {
                    v.setActivated(true);
                    motionPathView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.camera:
                try {
                    File cameraDir = new File(App.getWorkDir(), "Camera");
                    if (cameraDir.isDirectory() || cameraDir.mkdirs()) {
                        // The file is created in the Camera folder and passed to the camera app as
                        // its output, and request 502 brings control back to onActivityResult.
                        photoFile = new File(cameraDir, "Photo_" + fileNameFormat.format(Calendar.getInstance().getTime()) + ".jpg");
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(intent, 502);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.resources:// 打开资源
                Intent intent = new Intent(getActivity(), FileViewer.class);
                intent.putExtra("local_storage", true);
                startActivityForResult(intent, 501);
                break;
            default:
                // The connect and find-server icons both fall through to here and open
                // FindServerActivity only when a network is available.
                if (NetworkUtil.isNetworkAvailable(v.getContext())) {
                    startActivity(new Intent(v.getContext(), FindServerActivity.class));
                } else {
                    View rootView = getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, R.string.check_your_network, Snackbar.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 开启摄像头预览
        cameraPreview.resume();

        // 延时通知录屏服务界面已显示
        if (getActivity().hasWindowFocus()) startPolling();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 停止轮询器
        stopPolling();
        // 关闭摄像头预览
        cameraPreview.pause();
        // 停止界面刷新
        timeHandler.removeMessages(1);
    }

    /**
     * 录屏连接的状态处理
     * 
     */
    private static class RecorderConnection extends BroadcastReceiver implements ServiceConnection {
        /**
         * A SoftReference keeps the receiver and binding from holding the fragment strongly; every
         * callback does nothing once the reference is cleared.
         */
        private SoftReference<RecordFragment> ownerRef;

        public RecorderConnection(RecordFragment f) {
            ownerRef = new SoftReference<>(f);
        }

        private RecordFragment getOwner() {
            return ownerRef.get();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RecordFragment f = getOwner();
            if (f != null) {
                String action = intent.getAction();
                // Started sets recording and clears paused, Stoped clears both, and any other
                // action leaves the flags as they were.
                if ("com.rentevio.ik.record.ScreenRecorderService.Started".equals(action)) {
                    f.recording = true;
                    f.paused = false;
                } else if ("com.rentevio.ik.record.ScreenRecorderService.Stoped".equals(action)) {
                    f.recording = false;
                    f.paused = false;
                }
                // The UI is refreshed only while visible; scheduleUiRefresh and onVisibleChanged
                // paths catch up otherwise.
                if (f.isFragmentVisible()) f.refreshRecordUi();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            RecordFragment f = getOwner();
            if (f != null) {
                f.recorderService = RecorderService.Stub.asInterface(service);
                try {
                    // Reads the service's current state, so a recording started before binding is
                    // shown correctly; if a call throws, the earlier flag values remain.
                    f.recording = f.recorderService.isRecording();
                    f.paused = f.recorderService.isPaused();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (f.isFragmentVisible()) f.refreshRecordUi();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            RecordFragment f = getOwner();
            // With the service gone, the next refreshRecordUi disables the record button and the
            // popup's click handlers return at once.
            if (f != null) f.recorderService = null;
        }
    }

    /**
     * One file picked for display with its kind code; equality and ordering use the file only,
     * never the kind.
     */
    private static class ContentItem implements Comparable<ContentItem> {
        public File file;
        public int kind;

        public ContentItem(File file, int kind) {
            this.file = file;
            this.kind = kind;
        }

        public int compareFile(ContentItem other) {
            return file.compareTo(other.file);
        }

        /**
         * Every supported kind gets the file Uri as "data_uri", which the viewer reads in
         * onCreateView; kinds 2 and 3 share MediaPlayerFragment.
         */
        public Fragment createFragment() {
            Fragment fragment;
            switch (kind) {
                case 1://  图片
                    Bundle args = new Bundle();
                    args.putParcelable("data_uri", Uri.fromFile(file));
                    fragment = new ImageViewerFragment();
                    fragment.setArguments(args);
                    break;
                case 2:// 视频
                case 3:// 音频
                    args = new Bundle();
                    args.putParcelable("data_uri", Uri.fromFile(file));
                    fragment = new MediaPlayerFragment();
                    fragment.setArguments(args);
                    break;
                case 4:// 文档
                    args = new Bundle();
                    args.putParcelable("data_uri", Uri.fromFile(file));
                    fragment = new TextViewerFragment();
                    fragment.setArguments(args);
                    break;
                case 5://  PDF
                    args = new Bundle();
                    args.putParcelable("data_uri", Uri.fromFile(file));
                    fragment = new PdfViewerFragment();
                    fragment.setArguments(args);
                    break;
                default:
                    // Kinds 0 and 6 land here and get no arguments.
                    fragment = new UnsupportedFileFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int compareTo(ContentItem another) {
            return compareFile(another);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            // Two items are equal when their files are equal, whatever their kinds.
            if (o instanceof ContentItem) return file.equals(((ContentItem) o).file);
            return super.equals(o);
        }
    }
}
