/*
 * Runs the phone side of a remote-control link to a computer as an Android service, with one
 * RemoteSession holding all per-connection state. connect() starts a ServerConnector thread that
 * opens a Client, waits for the server's MsgServerInfo, attaches the client to the session and
 * sends a MsgClientInfo; the base session's open and close callbacks then bring up or tear down
 * the foreground notification, web server, broadcast receiver and listener notifications. Feature
 * requests (brush, spot, glass, drawing board, media, recording) send a message and set a busy
 * flag. The opened, playing or recording state only changes when the matching state message
 * arrives in handleMessage and is applied inside post(). Screen projection and the optional ADTS
 * audio encoder report frames back through writeFrame and cancelFrame.
 */
package com.rentevio.ik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.rentevio.common.util.LauncherUtils;
import com.rentevio.common.util.StatusBarUtils;
import com.rentevio.ik.fm.FileManager;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgConfigChanged;
import com.rentevio.ik.msg.MsgDrawingBoard;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgEditText;
import com.rentevio.ik.msg.MsgGlass;
import com.rentevio.ik.msg.MsgGlassState;
import com.rentevio.ik.msg.MsgMediaPlay;
import com.rentevio.ik.msg.MsgMediaPlayInfo;
import com.rentevio.ik.msg.MsgMediaPlayState;
import com.rentevio.ik.msg.MsgMediaRecord;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgPCCamera;
import com.rentevio.ik.msg.MsgPPT;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgSpotState;
import com.rentevio.ik.msg.MsgVolume;
import com.rentevio.ik.plus.PlusEventBus;
import com.rentevio.ik.screen.AdtsEncoder;
import com.rentevio.ik.screen.ScreenCallback;
import com.rentevio.ik.screen.ScreenStream;
import com.rentevio.ik.server.FileServer;
import com.rentevio.ik.state.StateCache;
import com.remote.net.Client;
import com.remote.net.Connection;
import com.remote.net.ConnectionListener;
import com.remote.net.Endpoint;
import com.remote.net.RemoteService;
import com.remote.net.message.Message;
import com.remote.util.DeviceUtils;
import com.remote.util.Logger;
import com.webluo.ikv3.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that owns one RemoteSession. Its own running flag is true between onCreate and onDestroy
 * and decides whether a host change may start a new server search.
 */
public class RemoteControlService extends RemoteService {
    private boolean running;
    private RemoteSession session;

    @Override
    protected RemoteService.Session createSession(Context context) {
        // The session is kept in a field so onHostChanged can ask whether it is connected; the
        // assignment expression also returns the new session to the base class.
        return session = new RemoteSession(context);
    }

    @Override
    public void onHostChanged(String host) {
        super.onHostChanged(host);
        // A search is launched only when the new host is non-empty, the service is alive and the
        // session has no open connection (isConnected reports the session's own running flag).
        if (!TextUtils.isEmpty(host) && running && !session.isConnected()) {
            session.launchFindServer();
        }
    }

    @Override
    public void onCreate() {
        Logger.info(getClass().getSimpleName(), "on create ...");
        super.onCreate();
        // running is set only after super.onCreate() returns, so any onHostChanged call made
        // before that point sees false and starts no search.
        running = true;
    }

    @Override
    public void onDestroy() {
        Logger.info(getClass().getSimpleName(), "on destroy ...");
        // Cleared before super.onDestroy() so host changes reported during base teardown no longer
        // launch a search.
        running = false;
        super.onDestroy();
    }

    /**
     * Makes one connection attempt to host:port on its own thread and collects the server
     * description from the first MsgServerInfo. The server fields are volatile because
     * onDataReceived writes them while the session's getters read them from other threads. A
     * connector is single-use: stop() clears its session reference, and connect() always builds a
     * new one.
     */
    private static class ServerConnector implements Endpoint.DataListener, Runnable {
        /**
         * started makes start() launch the thread once; stopped ends the wait loop in run();
         * infoReceived tells run() that MsgServerInfo has arrived.
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        private AtomicBoolean stopped = new AtomicBoolean(false);
        private AtomicBoolean infoReceived = new AtomicBoolean(false);
        private RemoteSession session;
        private String host;
        private int port;
        private Client client;
        private Thread thread;
        /**
         * Stays "pc" until the server reports its platform; isAndroidServer() compares it with
         * "android".
         */
        private volatile String platform;
        private volatile int maxClients;
        private volatile String serverName;
        private volatile int serverVersionCode;
        private volatile int screenWidth;
        private volatile int screenHeight;
        private volatile String ftpUrl;
        private volatile String httpUrl;
        /**
         * Read from the package manager in the constructor and sent in MsgClientInfo; they stay
         * null and 0 if that lookup throws.
         */
        private String versionName;
        private int versionCode;

        public ServerConnector(RemoteSession session, String host, int port) {
            this.session = session;
            this.host = host;
            this.port = port;
            this.platform = "pc";
            // Any exception from the package lookup is swallowed, so construction never fails and
            // the version fields keep their defaults.
            try {
                Context context = App.getContext();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                this.versionName = packageInfo.versionName;
                this.versionCode = packageInfo.versionCode;
            } catch (Exception e) {
            }
        }

        public void start() {
            // A second start() does nothing, and since started is never cleared a stopped
            // connector cannot be started again.
            if (!started.get()) {
                started.set(true);
                thread = new Thread(this);
                thread.start();
            }
        }

        @Override
        public void onDataReceived(String clientId, byte[] data, int offset, int length) {
            // Only MsgServerInfo is acted on by this listener; any other decoded message, or a
            // null result, is ignored here.
            Message msg = Message.fromBytes(data, offset, length);
            if (msg != null && msg instanceof MsgServerInfo) {
                MsgServerInfo info = (MsgServerInfo) msg;
                ftpUrl = info.ftpUrl;
                httpUrl = info.httpUrl;
                serverName = info.name;
                serverVersionCode = info.versionCode;
                screenWidth = info.screenWidth;
                screenHeight = info.screenHeight;
                maxClients = info.maxClients;
                platform = info.platform;
                // Set after every server field is written, so when run() sees true it also sees
                // the filled-in values.
                infoReceived.set(true);
                Logger.debug(getClass().getSimpleName(), msg.toString());
            }
        }

        /**
         * Does nothing if start() was never called. Otherwise it raises stopped so run() leaves
         * its wait loop, closes the client, waits for the thread to end and then detaches the
         * endpoint from the session.
         */
        public void stop() {
            if (started.get()) {
                stopped.set(true);
                if (client != null) {
                    client.close();
                    // Listeners are cleared after closing so no later data or connection callbacks
                    // reach this connector or the session.
                    client.setDataListener(null);
                    client.setConnectionListener(null);
                    client = null;
                }
                try {
                    // Waits until run() returns; once run() is inside its wait loop it notices
                    // stopped within about 5 ms.
                    thread.join();
                } catch (InterruptedException ignored) {
                }
                // run() may have made its client after the check above: it is closed here.
                if (client != null) {
                    client.close();
                    client = null;
                }
                thread = null;
                // detachEndpoint is called even when run() never reached attachEndpoint, and the
                // session reference is dropped, which is why a connector cannot be reused.
                session.detachEndpoint();
                session = null;
                infoReceived.set(false);
            }
        }

        @Override
        public void run() {
            // 连接服务器
            client = new Client(host, port);
            // Both listeners are set before connect() so the first server message reaches
            // onDataReceived and connection events reach the session.
            client.init();
            client.setDataListener(this);
            client.setConnectionListener(session);
            client.connect();
            // 等待服务器信息
            while (!stopped.get() && !infoReceived.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
            }
            // If stop() ran during the wait, the client is never attached and no client info is
            // sent.
            if (!stopped.get()) {
                // 注册客户端
                session.attachEndpoint(client);
                // Describes this device to the server; admin is true unless the app is in
                // restricted mode.
                MsgClientInfo clientInfo = new MsgClientInfo();
                clientInfo.mac = DeviceUtils.getMacAddress();
                clientInfo.name = Build.MODEL;
                clientInfo.platform = "android";
                clientInfo.versionCode = versionCode;
                clientInfo.versionName = versionName;
                clientInfo.admin = !App.isRestrictedMode();
                // Sent through the session's send(), so it also passes through the state cache.
                session.send(null, clientInfo);
            }
        }
    }

    /**
     * Session state for one server link. running is true between onSessionOpened and
     * onSessionClosed. Each feature keeps a busy flag, set when a request is sent and cleared when
     * the server's state reply is applied. While busy is set, further requests for that feature
     * are ignored.
     */
    private class RemoteSession extends RemoteService.Session implements ConnectionListener, Player {
        private BroadcastReceiver shutdownReceiver;
        private BroadcastReceiver actionReceiver;
        private PowerManager.WakeLock wakeLock;
        /**
         * Set by release() and by the shutdown receiver; while true, connect() ignores requests.
         * No code here clears it.
         */
        private boolean closing;
        /**
         * Shadows the service's running field: inside RemoteSession it means a session is
         * currently open.
         */
        private boolean running;
        /**
         * When false, the notification shows an empty image in place of the projection button and
         * the current stream has been stopped.
         */
        private boolean toggleVisible = true;
        /**
         * Records whether PlusEventBus was enabled on open, so onSessionClosed disables it only in
         * that case.
         */
        private boolean plusActive;
        /**
         * One id is used for startForeground and for every later notify(), so each rebuilt
         * notification replaces the foreground one.
         */
        private int notificationId;
        private String homeAction;
        private String toggleAction;
        private PlayerListener playerListener;
        private ScreenListener screenListener;
        private BrushListener brushListener;
        private RecordListener recordListener;
        /**
         * recordBusy stays true from a record request until a MsgMediaRecordState reply is
         * applied; onSessionClosed also clears it before stopping.
         */
        private boolean recordBusy, recording, recordPaused;
        private boolean brushBusy, brushOpened;
        private boolean spotBusy, spotOpened;
        private boolean glassBusy, glassOpened;
        private boolean drawingBoardBusy, drawingBoardOpened;
        private boolean mediaBusy, mediaPlaying, mediaPaused, mediaCanSeek, mediaCanPause;
        private boolean voiceEnabled;
        /**
         * Both hold the server's values divided by 1000; seekMedia multiplies by 1000 before
         * sending, so the two directions match.
         */
        private long mediaDuration, mediaPosition;
        /**
         * recordedMillis sums the time of finished recording stretches. recordStartMillis is the
         * uptime when the current stretch began, and 0 while paused or stopped.
         */
        private long recordedMillis;
        private long recordStartMillis;
        private PlaybackListener mediaListener;
        private PptListener pptListener;
        private PptUrlListener pptUrlsListener;
        private StateCache stateCache;
        private SpotListener spotListener;
        private GlassListener glassListener;
        private DrawingBoardListener drawingBoardListener;
        private ServerConnector serverConnection;
        private FileServer webServer;
        private AdtsEncoder adtsEncoder;
        private ScreenStream screenStream;
        /**
         * Set by connectWithMode and reset to 0 when the session closes. Mode 1 starts projection
         * on open and makes disconnect() wait for clients to leave.
         */
        private int startMode;
        /**
         * Persisted under "brush_color" and sent to the server on every session open; Color.RED is
         * used when nothing is stored.
         */
        private int brushColor;
        private String[] pptUrls;

        /**
         * Registers a shutdown/reboot receiver that stays registered until release(), derives the
         * notification id and action strings from the package name, and attaches the state cache
         * as an observer.
         */
        RemoteSession(final Context context) {
            super(context);
            stateCache = new StateCache();
            brushColor = App.getPreferences().getInt("brush_color", Color.RED);
            // 注册广播接收器，接收系统请求关机广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);
            intentFilter.addAction(Intent.ACTION_REBOOT);
            shutdownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // closing is raised before disconnect() so no reconnect can begin while the
                    // device goes down.
                    closing = true;
                    disconnect();
                }
            };
            RemoteControlService.this.registerReceiver(shutdownReceiver, intentFilter);

            String packageName = App.getAppPackageName();
            notificationId = packageName.hashCode();
            // Both actions are prefixed with the package name. The receiver for them is registered
            // only while a session is open, so notification taps do nothing at other times.
            homeAction = packageName + ":action.app.home";
            toggleAction = packageName + ":action.toggle.media.route";

            // Removed again in release().
            addObserver(stateCache);
        }

        /**
         * Builds a new notification on each call from current state. The button image follows
         * isScreenProjecting(), an empty image replaces it when toggleVisible is false, and the
         * tap action is removed in restricted mode.
         */
        private Notification createNotification() {
            Context context = RemoteControlService.this.getApplicationContext();
            Notification.Builder builder = new Notification.Builder(context)
                    .setTicker(RemoteControlService.this.getString(R.string.notification_title) + getServerHost())
                    .setContentTitle(RemoteControlService.this.getString(R.string.notification_title))
                    .setContentText(RemoteControlService.this.getString(R.string.notification_content))
                    .setSmallIcon((getApplicationInfo().icon))
                    .setWhen(System.currentTimeMillis());

            // Tapping the notification broadcasts homeAction, which the session receiver turns
            // into launching MainActivity.
            builder.setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(homeAction), 0));

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_content);
            rv.setImageViewResource(R.id.icon, getApplicationInfo().icon);
            rv.setTextViewText(R.id.title, RemoteControlService.this.getString(R.string.notification_title));
            rv.setTextViewText(R.id.text, RemoteControlService.this.getString(R.string.notification_content));
            if (toggleVisible) {
                int resId = isScreenProjecting() ? R.mipmap.ic_media_route_activated : R.mipmap.ic_media_route_gray;
                rv.setImageViewResource(R.id.action0, resId);
            } else {
                rv.setImageViewResource(R.id.action0, R.drawable.none);
            }
            if (!App.isRestrictedMode()) {
                rv.setOnClickPendingIntent(R.id.action0, PendingIntent.getBroadcast(context, 0, new Intent(toggleAction), 0));
            } else {
                rv.setOnClickPendingIntent(R.id.action0, null);
            }

            builder.setContent(rv);

            Notification notification = builder.build();
            // Plain assignment replaces whatever flags the builder set, leaving only ongoing and
            // no-clear.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            return notification;
        }

        /**
         * Does nothing if a server already exists. If start() throws, stopWebServer() puts the
         * field back to null, so the next session open tries again.
         */
        private void startWebServer() {
            if (webServer == null) {
                webServer = new FileServer();
                try {
                    webServer.start();
                } catch (IOException e) {
                    Logger.warn(getClass().getSimpleName(), "启动WebServer失败！");
                    e.printStackTrace();
                    stopWebServer();
                }
            }
        }

        private void stopWebServer() {
            if (webServer != null) {
                webServer.stop();
                webServer = null;
            }
        }

        /**
         * pptListener hears about the open before pptUrlsListener receives the new list.
         */
        private void setPptUrls(String[] urls) {
            this.pptUrls = urls;
            if (pptListener != null) {
                pptListener.onPptOpened(this);
            }
            if (pptUrlsListener != null) {
                pptUrlsListener.onPptUrlsChanged(urls);
            }
        }

        /**
         * disconnect() runs on a new thread because it is synchronized and may sleep up to 5 s in
         * mode 1. The search screen is then opened only outside restricted mode, with auto-connect
         * enabled, and while there is a current activity.
         */
        private void launchFindServer() {
            new Thread() {
                @Override
                public void run() {
                    disconnect();
                    if (!App.isRestrictedMode() && App.isAutoConnectEnabled()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (getCurrentActivity() != null) {
                                    Intent intent = new Intent(RemoteControlService.this.getApplicationContext(), FindServerActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("auto_connect", true);
                                    RemoteControlService.this.startActivity(intent);
                                }
                            }
                        });
                    }

                }
            }.start();
        }

        private void startAdtsStream() {
            // Throws if an encoder already exists. An encoder is only created when voiceEnabled
            // was set by requestRecord, so recording without voice has no encoder.
            if (adtsEncoder != null) {
                throw new RuntimeException("重复打开ADTS流");
            }
            if (voiceEnabled) {
                Logger.debug(getClass().getSimpleName(), "打开ADTS流");
                adtsEncoder = new AdtsEncoder(44100, 2, 128000);
                // The session is the encoder's listener; pauseRecording detaches it and
                // resumeRecording reattaches it.
                adtsEncoder.setListener(this);
                adtsEncoder.start();
            }
        }

        private void stopAdtsStream() {
            // Safe to call with no encoder. The listener is cleared after stop() and the field is
            // nulled so startAdtsStream can create a new one.
            if (adtsEncoder != null) {
                Logger.debug(getClass().getSimpleName(), "关闭ADTS流");
                adtsEncoder.stop();
                adtsEncoder.setListener(null);
                adtsEncoder = null;
            }
        }

        /**
         * Applied when the server reports record state 1. It takes the wake lock, opens the audio
         * stream if voice was requested and starts the timer from zero.
         */
        private void startRecording() {
            if (recording) {
                Logger.warn("RemoteMediaRecorder", "Already started!");
            } else {
                Logger.debug("RemoteMediaRecorder", "Started");
                acquireWakeLock();
                startAdtsStream();
                this.recordBusy = false;
                this.recording = true;
                this.recordedMillis = 0;
                this.recordStartMillis = SystemClock.uptimeMillis();
                if (recordListener != null) {
                    recordListener.onRecordStarted();
                }
            }
        }

        private void pauseRecording() {
            if (!recording) {
                Logger.warn("RemoteMediaRecorder", "Not started!");
            } else if (recordPaused) {
                Logger.warn("RemoteMediaRecorder", "Already paused!");
            } else {
                Logger.debug("RemoteMediaRecorder", "Paused");
                this.recordBusy = false;
                this.recordPaused = true;
                // Adds the finished stretch, e.g. start at uptime 10000 and pause at 13500 adds
                // 3500; recordStartMillis then goes to 0 so getRecordedTime stops counting.
                this.recordedMillis += SystemClock.uptimeMillis() - this.recordStartMillis;
                this.recordStartMillis = 0;
                if (adtsEncoder != null) {
                    adtsEncoder.setListener(null);
                }
                if (recordListener != null) {
                    recordListener.onRecordPaused();
                }
            }
        }

        private void resumeRecording() {
            if (!recording) {
                Logger.warn("RemoteMediaRecorder", "Not started!");
            } else if (!recordPaused) {
                Logger.warn("RemoteMediaRecorder", "Already resume!");
            } else {
                Logger.debug("RemoteMediaRecorder", "Resume");
                this.recordBusy = false;
                this.recordPaused = false;
                // Starts a new stretch. getRecordedTime then adds time since resume, e.g. 3500 +
                // (20000 − 19000) = 4500.
                this.recordStartMillis = SystemClock.uptimeMillis();
                if (adtsEncoder != null) {
                    adtsEncoder.setListener(this);
                }
                if (recordListener != null) {
                    recordListener.onRecordResumed();
                }
            }
        }

        private void stopRecording() {
            // Applied for record state 0 and also from onSessionClosed. When nothing is recording
            // it only logs, and no listener callback fires.
            if (!recording) {
                Logger.warn("RemoteMediaRecorder", "Already stopped!");
            } else {
                Logger.debug("RemoteMediaRecorder", "Stopped");
                stopAdtsStream();
                this.recordBusy = false;
                this.recording = false;
                this.recordPaused = false;
                this.recordedMillis = 0;
                this.recordStartMillis = 0;
                if (recordListener != null) {
                    recordListener.onRecordStopped();
                }
                // recording was just cleared, so the lock is released only when media playback is
                // not also holding it.
                if (!recording && !mediaPlaying) {
                    releaseWakeLock();
                }
            }
        }

        /**
         * Applied for any record state other than 0 to 3. It resets the same fields as
         * stopRecording but runs even when not recording, and reports onRecordFailed.
         */
        private void failRecording(){
            Logger.debug("RemoteMediaRecorder", "failed");
            stopAdtsStream();
            this.recordBusy = false;
            this.recording = false;
            this.recordPaused = false;
            this.recordedMillis = 0;
            this.recordStartMillis = 0;
            if (recordListener != null) {
                recordListener.onRecordFailed();
            }
            if (!recording && !mediaPlaying) {
                releaseWakeLock();
            }
        }

        /**
         * Each open/closed handler clears its busy flag, sets the opened flag and informs the
         * listener. The closed handlers are also called from onSessionClosed, so listeners see a
         * close on disconnect.
         */
        private void onBrushOpened() {
            Logger.debug("RemoteBrush", "opened");
            this.brushBusy = false;
            this.brushOpened = true;
            if (brushListener != null) {
                brushListener.onBrushOpened(this);
            }
        }

        private void onBrushClosed() {
            Logger.debug("RemoteBrush", "closed");
            this.brushBusy = false;
            this.brushOpened = false;
            if (brushListener != null) {
                brushListener.onBrushClosed(this);
            }
        }

        /**
         * Same pattern for the spotlight state; spotBusy is cleared so toggleSpot can send again.
         */
        private void onSpotOpened() {
            Logger.debug("RemoteSpot", "opened");
            this.spotBusy = false;
            this.spotOpened = true;
            if (spotListener != null) {
                spotListener.onSpotOpened(this);
            }
        }

        private void onSpotClosed() {
            Logger.debug("RemoteSpot", "closed");
            this.spotBusy = false;
            this.spotOpened = false;
            if (spotListener != null) {
                spotListener.onSpotClosed(this);
            }
        }

        /**
         * Same pattern for the glass state, driven by MsgGlassState replies.
         */
        private void onGlassOpened() {
            Logger.debug("RemoteGlass", "opened");
            this.glassBusy = false;
            this.glassOpened = true;
            if (glassListener != null) {
                glassListener.onGlassOpened(this);
            }
        }

        private void onGlassClosed() {
            Logger.debug("RemoteGlass", "closed");
            this.glassBusy = false;
            this.glassOpened = false;
            if (glassListener != null) {
                glassListener.onGlassClosed(this);
            }
        }

        /**
         * Same pattern for the drawing board, driven by MsgDrawingBoardState replies.
         */
        private void onDrawingBoardOpened() {
            Logger.debug("RemoteDrawingBoard", "opened");
            this.drawingBoardBusy = false;
            this.drawingBoardOpened = true;
            if (drawingBoardListener != null) {
                drawingBoardListener.onDrawingBoardOpened(this);
            }
        }

        private void onDrawingBoardClosed() {
            Logger.debug("RemoteDrawingBoard", "closed");
            this.drawingBoardBusy = false;
            this.drawingBoardOpened = false;
            if (drawingBoardListener != null) {
                drawingBoardListener.onDrawingBoardClosed(this);
            }
        }

        /**
         * Applied for media state 1. It takes the same wake lock as recording, so whichever of the
         * two stops last releases it.
         */
        private void startMediaPlayback() {
            if (mediaPlaying) {
                Logger.warn("RemoteMediaPlayer", "Already started!");
            } else {
                Logger.debug("RemoteMediaPlayer", "Started");
                acquireWakeLock();
                this.mediaBusy = false;
                this.mediaPlaying = true;
                if (mediaListener != null) {
                    mediaListener.onPlaybackStarted();
                }
            }
        }

        /**
         * Pause and resume only flip mediaPaused and inform the listener; progress values are left
         * as they are.
         */
        private void pauseMediaPlayback() {
            if (!mediaPlaying) {
                Logger.warn("RemoteMediaPlayer", "Not started!");
            } else if (mediaPaused) {
                Logger.warn("RemoteMediaPlayer", "Already paused!");
            } else {
                Logger.debug("RemoteMediaPlayer", "Paused");
                this.mediaBusy = false;
                this.mediaPaused = true;
                if (mediaListener != null) {
                    mediaListener.onPlaybackPaused();
                }
            }
        }

        private void resumeMediaPlayback() {
            if (!mediaPlaying) {
                Logger.warn("RemoteMediaPlayer", "Not started!");
            } else if (!mediaPaused) {
                Logger.warn("RemoteMediaPlayer", "Already resume!");
            } else {
                Logger.debug("RemoteMediaPlayer", "Resume");
                this.mediaBusy = false;
                this.mediaPaused = false;
                if (mediaListener != null) {
                    mediaListener.onPlaybackResumed();
                }
            }
        }

        /**
         * Resets capability flags and progress to zero, so a later playback starts with no seek or
         * pause ability until MsgMediaPlayInfo reports a duration.
         */
        private void stopMediaPlayback() {
            if (!mediaPlaying) {
                Logger.warn("RemoteMediaPlayer", "Already stopped!");
            } else {
                Logger.debug("RemoteMediaPlayer", "Stopped");
                this.mediaBusy = false;
                this.mediaPlaying = false;
                this.mediaPaused = false;
                this.mediaCanPause = false;
                this.mediaCanSeek = false;
                this.mediaDuration = 0;
                this.mediaPosition = 0;
                if (mediaListener != null) {
                    mediaListener.onPlaybackStopped();
                }
                if (!recording && !mediaPlaying) {
                    releaseWakeLock();
                }
            }
        }

        /**
         * The reverse of setPptUrls: the URL listener receives null first, then pptListener is
         * told the deck closed.
         */
        private void clearPpt() {
            this.pptUrls = null;
            if (pptUrlsListener != null) {
                pptUrlsListener.onPptUrlsChanged(pptUrls);
            }
            if (pptListener != null) {
                pptListener.onPptClosed(this);
            }
        }

        private void acquireWakeLock() {
            if (wakeLock == null) {
                // Created once and reused. The isHeld() check keeps the reference count at one, so
                // a single release() frees it.
                wakeLock = ((PowerManager) RemoteControlService.this.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "IK_Remote");
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        private void releaseWakeLock() {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        private int getMaxClients() {
            // Returns 0 in restricted mode or without a connector; only a positive value enables
            // PlusEventBus in onSessionOpened.
            return (App.isRestrictedMode() || serverConnection == null) ? 0 : serverConnection.maxClients;
        }

        private void sendBrushColor() {
            // Sent on every session open and on each setBrushColor call, so the server always has
            // the stored colour.
            MsgBrush msg = new MsgBrush(3);
            msg.color = brushColor;
            send(null, msg);
        }

        private void openUrl(String url) {
            // A running screen stream is stopped before the server is asked to open the URL.
            if (isScreenProjecting()) {
                stopScreenProjection();
            }
            send(null, new MsgOpenURL(url, 2));
        }

        // 对Android被控端，将路径映射到其HTTP服务地址
        private String resolveUri(Uri uri) {
            // Only for an Android server with a known HTTP base is the URI path appended to that
            // base. A base already ending in "/" drops the path's leading "/", e.g. "base/" +
            // "/sdcard/a.mp4" gives "base/sdcard/a.mp4". Every other case sends the URI text
            // unchanged.
            if (isAndroidServer()) {
                String httpUrl = getHttpUrl();
                if (httpUrl != null) {
                    if (httpUrl.endsWith(File.separator)) {
                        return httpUrl + uri.getPath().substring(1);
                    } else {
                        return httpUrl + uri.getPath();
                    }
                }
            }
            return uri.toString();
        }

        @Override
        public boolean isMediaPlaying() {
            return mediaPlaying;
        }

        @Override
        public boolean isMediaPaused() {
            // Reports paused only while playback is active, since mediaPaused alone may be stale.
            return mediaPlaying && mediaPaused;
        }

        @Override
        public boolean canMediaPause() {
            return mediaCanPause;
        }

        @Override
        public boolean canMediaSeek() {
            return mediaCanSeek;
        }

        @Override
        public void requestResumeMedia() {
            // Each media request requires an open session, no request in flight and a matching
            // state. The busy flag then stays set until the next MsgMediaPlayState reply is
            // applied.
            if (running && !mediaBusy && isMediaPaused()) {
                mediaBusy = true;
                send(null, new MsgMediaPlay(3));
            }
        }

        @Override
        public void requestPauseMedia() {
            // Sends code 2, the same code that, when it comes back in a MsgMediaPlayState, leads
            // to pauseMediaPlayback.
            if (running && !mediaBusy && isMediaPlaying()) {
                mediaBusy = true;
                send(null, new MsgMediaPlay(2));
            }
        }

        @Override
        public void requestStopMedia() {
            // Sends code 0; a reply with state 0 (or any value not 1 to 3) leads to
            // stopMediaPlayback.
            if (running && !mediaBusy && isMediaPlaying()) {
                mediaBusy = true;
                send(null, new MsgMediaPlay(0));
            }
        }

        @Override
        public boolean isRecording() {
            return recording;
        }

        @Override
        public boolean isRecordPaused() {
            return recording && recordPaused;
        }

        @Override
        public long getRecordedTime() {
            // Finished stretches plus the running one. While paused recordStartMillis is 0, so the
            // value holds still.
            long ms = recordedMillis;
            if (recordStartMillis > 0) {
                ms += (SystemClock.uptimeMillis() - recordStartMillis);
            }
            return ms;
        }

        @Override
        public void requestPauseRecord() {
            // Like the media requests: it needs an open session, no request in flight and an
            // active recording; recordBusy stays set until the reply arrives.
            if (running && !recordBusy && isRecording()) {
                recordBusy = true;
                send(null, new MsgMediaRecord(2));
            }
        }

        @Override
        public void requestStopRecord() {
            if (running && !recordBusy && isRecording()) {
                recordBusy = true;
                send(null, new MsgMediaRecord(0));
            }
        }

        @Override
        public void requestSaveRecord() {
            // Unlike the other record requests, this sends without checking running, busy or
            // recording state.
            send(null, new MsgMediaRecord(4));
        }

        @Override
        public void release() {
            // closing goes first so neither the shutdown receiver nor a late connect() can start a
            // new connection during teardown.
            closing = true;
            disconnect();
            removeObserver(stateCache);
            RemoteControlService.this.unregisterReceiver(shutdownReceiver);
            releaseWakeLock();
            RemoteControlService.this.stopForeground(true);
            super.release();
        }

        @Override
        protected void onSessionOpened() {
            super.onSessionOpened();
            // The running guard makes repeated open callbacks do nothing. Setup order: state
            // cache, brush colour, web server, listener notifications, receiver, foreground
            // notification, PlusEventBus, then projection for mode 1.
            if (!running) {
                running = true;

                // getServerVersionCode() returns 0 without a connector, so the tip activity is
                // also shown in that case.
                if (getServerVersionCode() < 20160920) {
                    Intent dialog = new Intent(RemoteControlService.this.getApplicationContext(), TipInfoActivity.class);
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RemoteControlService.this.startActivity(dialog);
                }

                stateCache.activate();

                sendBrushColor();
                startWebServer();
                // 通知上层
                if (playerListener != null) {
                    playerListener.onConnected(this);
                }
                if (screenListener != null) {
                    screenListener.onScreenConnected(this);
                    int screenWidth = getScreenWidth();
                    int screenHeight = getScreenHeight();
                    // A size is reported only when both dimensions are positive, i.e. after the
                    // server gave one.
                    if (screenWidth > 0 && screenHeight > 0) {
                        screenListener.onScreenSizeChanged(this, screenWidth, screenHeight);
                    }
                }
                // 注册广播接收器
                IntentFilter actionFilter = new IntentFilter();
                actionFilter.addAction(homeAction);
                actionFilter.addAction(toggleAction);
                // Registered on every open and unregistered in onSessionClosed. The toggle action
                // starts or stops projection and collapses the status bar; the home action brings
                // MainActivity forward.
                RemoteControlService.this.registerReceiver(actionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action.equals(toggleAction)) {
                            if (isScreenProjecting()) {
                                stopScreenProjection();
                            } else {
                                startScreenProjection();
                            }
                            StatusBarUtils.collapse(App.getContext());
                        } else if (action.equals(homeAction)) {
                            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                            homeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            homeIntent.setComponent(new ComponentName(App.getContext().getPackageName(), MainActivity.class.getName()));
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(homeIntent);
                        }
                    }
                }, actionFilter);
                // 前台服务
                RemoteControlService.this.startForeground(notificationId, createNotification());
                // 同步最大连接数
                int maxClients = getMaxClients();
                // Only a positive client limit enables PlusEventBus; plusActive remembers this for
                // the close path.
                if (maxClients > 0) {
                    plusActive = true;
                    PlusEventBus.getInstance().enable(maxClients);
                }
                // Mode 1, from connectWithMode, starts projection as soon as the session is open.
                if (startMode == 1) {
                    startScreenProjection();
                }
            }
        }

        @Override
        protected void onSessionClosed() {
            super.onSessionClosed();
            // Mirrors onSessionOpened and is guarded by running, so it only runs after a matching
            // open.
            if (running) {
                running = false;
                // Reset so a later plain connect() neither auto-projects nor makes disconnect()
                // wait for clients.
                startMode = 0;

                stateCache.deactivate();
                stopWebServer();
                // Each stop method only warns when already idle. The close callbacks below fire
                // even when the feature was never open, so listeners always end up in the closed
                // state. A record request the PC never answered ends with the connection.
                recordBusy = false;
                stopRecording();
                stopMediaPlayback();
                onBrushClosed();
                onSpotClosed();
                onGlassClosed();
                onDrawingBoardClosed();
                clearPpt();

                // Projection is stopped and the notification button restored, before the
                // foreground notification is removed.
                stopScreenProjection();
                setProjectionEnabled(true);
                RemoteControlService.this.unregisterReceiver(actionReceiver);
                if (screenListener != null) {
                    screenListener.onScreenDisconnected(this);
                }
                if (playerListener != null) {
                    playerListener.onDisconnected(this);
                }
                // Removes the foreground notification built on open.
                RemoteControlService.this.stopForeground(true);
                // 同步最大连接数
                if (plusActive) {
                    plusActive = false;
                    PlusEventBus.getInstance().disable();
                }
            }
        }

        @Override
        public void disconnectAsync() {
            // disconnect() is synchronized and can sleep up to 5 s in mode 1, so it runs on its
            // own thread.
            new Thread() {
                @Override
                public void run() {
                    disconnect();
                }
            }.start();
        }

        public int getServerVersionCode() {
            return serverConnection != null ? serverConnection.serverVersionCode : 0;
        }

        // 启动录屏
        public void startScreenProjection() {
            // Does nothing without an open session. From Lollipop it opens
            // MediaProjectionActivity; on KitKat with capture support it calls
            // startProjection(null) directly; otherwise it shows a toast.
            if (running) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(RemoteControlService.this.getApplicationContext(), MediaProjectionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    RemoteControlService.this.startActivity(intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && App.isScreenCaptureSupported()) {
                    startProjection(null);
                } else {
                    Toast.makeText(RemoteControlService.this.getApplicationContext(), R.string.screen_projection_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        }

        public void stopScreenProjection() {
            // Does nothing when not projecting. The notification is rebuilt so the button shows
            // the inactive image again.
            if (screenStream != null) {
                screenStream.stop();
                screenStream = null;
                NotificationManager nm = (NotificationManager) RemoteControlService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(notificationId, createNotification());
            }
        }

        @Override
        public String getServerHost() {
            // An empty string, not null, is returned when there is no connector.
            return serverConnection != null ? serverConnection.host : "";
        }

        // 设置画笔颜色
        @Override
        public void setBrushColor(int color) {
            // commit() writes the preference synchronously, and the colour is sent even when no
            // session is open.
            brushColor = color;
            App.getPreferences().edit().putInt("brush_color", color).commit();
            sendBrushColor();
        }

        // 定位
        @Override
        public void seekMedia(long position) {
            // Ignored unless playing. The position is scaled by 1000, e.g. 90 becomes 90000,
            // undoing the division applied to MsgMediaPlayInfo values.
            if (isMediaPlaying()) {
                MsgMediaPlay media = new MsgMediaPlay(4);
                media.position = position * 1000;
                send(null, media);
            }
        }

        @Override
        public void startProjection(MediaProjection projection) {
            // Only one stream at a time and only with an open session; projection may be null on
            // the KitKat path. After the stream starts, the notification is refreshed and the
            // launcher's home activity is brought forward, unless LauncherUtils finds none.
            if (running && screenStream == null) {
                screenStream = new ScreenStream(RemoteControlService.this.getApplicationContext(), projection, 15, 2048000);
                screenStream.setListener(this);
                screenStream.start();
                // 更新通知
                NotificationManager nm = (NotificationManager) RemoteControlService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(notificationId, createNotification());
                // 切换回桌面
                Context context = App.getContext();
                ComponentName firstActivity = LauncherUtils.getHomeActivity(context);
                if (firstActivity != null) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setComponent(firstActivity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }

        // 在被控端打开本机文件或网址
        @Override
        public void openUri(Uri uri) {
            // File URIs are turned into a URL on the local FileServer started at session open.
            // Other URIs go through resolveUri, and both end in openUrl.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                openUrl(FileServer.buildFileUrl(uri.getPath()));
            } else {
                openUrl(resolveUri(uri));
            }
        }

        @Override
        protected void handleMessage(Connection connection, String clientId, Message msg) {
            // MsgServerInfo is only logged here; ServerConnector already read it. Every state
            // message below is applied inside post(), so the flags and listener callbacks change
            // there rather than on the calling thread.
            if (msg instanceof MsgServerInfo) {
                Logger.info(getClass().getSimpleName(), msg.toString());
            } else if (msg instanceof MsgMediaRecordState) {
                final MsgMediaRecordState recordResult = (MsgMediaRecordState) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Record states: 0 stop, 1 start, 2 pause, 3 resume; any other value fails
                        // the recording.
                        switch (recordResult.state) {
                            case 0:
                                stopRecording();
                                break;
                            case 1:
                                startRecording();
                                break;
                            case 2:
                                pauseRecording();
                                break;
                            case 3:
                                resumeRecording();
                                break;
                            default:
                                failRecording();
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgBrushState) {
                final MsgBrushState result = (MsgBrushState) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Only 1 opens the brush; any other value closes it.
                        switch (result.state) {
                            case 1:
                                onBrushOpened();
                                break;
                            default:
                                onBrushClosed();
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgSpotState) {
                final MsgSpotState result = (MsgSpotState) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Same rule for the spotlight: 1 opens it and every other value closes it.
                        switch (result.state) {
                            case 1:
                                onSpotOpened();
                                break;
                            default:
                                onSpotClosed();
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgGlassState) {
                final MsgGlassState result = (MsgGlassState) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Same rule for the glass: 1 opens it and every other value closes it.
                        switch (result.state) {
                            case 1:
                                onGlassOpened();
                                break;
                            default:
                                onGlassClosed();
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgDrawingBoardState) {
                final MsgDrawingBoardState result = (MsgDrawingBoardState) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Same rule for the drawing board: 1 opens it and every other value closes
                        // it.
                        switch (result.state) {
                            case 1:
                                onDrawingBoardOpened();
                                break;
                            default:
                                onDrawingBoardClosed();
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgMediaPlayState) {
                final MsgMediaPlayState state = (MsgMediaPlayState) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Media states: 1 start, 2 pause, 3 resume; any other value stops
                        // playback.
                        switch (state.state) {
                            case 1:
                                startMediaPlayback();
                                break;
                            case 2:
                                pauseMediaPlayback();
                                break;
                            case 3:
                                resumeMediaPlayback();
                                break;
                            default:
                                stopMediaPlayback();
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgMediaPlayInfo) {
                final MsgMediaPlayInfo info = (MsgMediaPlayInfo) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Ignored unless playing. Position is kept only when positive; duration
                        // and the seek/pause abilities only when duration is positive. For example
                        // 45000 and 120000 become 45 and 120, and the listener always gets the
                        // current values.
                        if (isMediaPlaying()) {
                            if (info.position > 0) {
                                mediaPosition = info.position / 1000;
                            }
                            if (info.duration > 0) {
                                mediaDuration = info.duration / 1000;
                                mediaCanSeek = info.canSeek;
                                mediaCanPause = info.canPause;
                            }
                            if (mediaListener != null) {
                                mediaListener.onPlaybackProgress(mediaPosition, mediaDuration, mediaCanSeek, mediaCanPause);
                            }
                        }
                    }
                });
            } else if (msg instanceof MsgEditText) {
                final MsgEditText editText = (MsgEditText) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the text editor as a new task, passing the server's text as the
                        // "content" extra.
                        Intent intent = new Intent(RemoteControlService.this.getApplicationContext(), TextEditorActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("content", editText.content);
                        RemoteControlService.this.startActivity(intent);
                    }
                });
            } else if (msg instanceof MsgConfigChanged) {
                final MsgConfigChanged config = (MsgConfigChanged) msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        int screenWidth = config.screenWidth;
                        int screenHeight = config.screenHeight;
                        // Sizes that are not both positive are ignored. Otherwise the connector's
                        // cached size is updated, so later getters see it, and the screen listener
                        // is run through disconnect, connect and size change to start over with
                        // the new size.
                        if (screenWidth > 0 && screenHeight > 0) {
                            ServerConnector sc = serverConnection;
                            if (sc != null) {
                                sc.screenWidth = screenWidth;
                                sc.screenHeight = screenHeight;
                            }
                            if (screenListener != null) {
                                screenListener.onScreenDisconnected(RemoteSession.this);
                                screenListener.onScreenConnected(RemoteSession.this);
                                screenListener.onScreenSizeChanged(RemoteSession.this, screenWidth, screenHeight);
                            }
                        }
                    }
                });
            }else if(msg instanceof MsgPPT){
                // 接收PPT指令
                final MsgPPT ppt = (MsgPPT)msg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Action 2 stores a new URL list and action 3 clears it; any other action
                        // is ignored. gotoSlide sends 1 and showPpt sends 0.
                        if(2 == ppt.action){
                            setPptUrls(ppt.urls);
                        }else if(3 == ppt.action){
                            clearPpt();
                        }
                    }
                });
            }
            else {
                // Messages of any other type are left to the base session.
                super.handleMessage(connection, clientId, msg);
            }
        }

        @Override
        public void setBrushListener(BrushListener listener) {
            this.brushListener = listener;
        }

        @Override
        public void setPlayerListener(PlayerListener listener) {
            this.playerListener = listener;
            // A newly set listener is told the current state at once, so it does not wait for the
            // next open or close.
            if (listener != null) {
                if (running) {
                    listener.onConnected(this);
                } else {
                    listener.onDisconnected(this);
                }
            }
        }

        @Override
        public void setDrawingBoardListener(DrawingBoardListener listener) {
            this.drawingBoardListener = listener;
        }

        @Override
        public void setGlassListener(GlassListener listener) {
            this.glassListener = listener;
        }

        @Override
        public void setPptListener(PptListener l) {
            this.pptListener = l;
        }

        @Override
        public void setPptUrlListener(PptUrlListener l) {
            this.pptUrlsListener = l;
        }

        @Override
        public void setPlaybackListener(PlaybackListener listener) {
            this.mediaListener = listener;
        }

        @Override
        public void setRecordListener(RecordListener listener) {
            this.recordListener = listener;
        }

        @Override
        public void setScreenListener(ScreenListener listener) {
            this.screenListener = listener;
            // Same immediate report as setPlayerListener, including the size when the server has
            // given a positive one.
            if (listener != null) {
                if (running) {
                    listener.onScreenConnected(this);
                    int screenWidth = getScreenWidth();
                    int screenHeight = getScreenHeight();
                    if (screenWidth > 0 && screenHeight > 0) {
                        screenListener.onScreenSizeChanged(this, screenWidth, screenHeight);
                    }
                } else {
                    listener.onScreenDisconnected(this);
                }
            }
        }

        @Override
        public void setSpotListener(SpotListener listener) {
            this.spotListener = listener;
        }

        @Override
        public synchronized void connect(String host) {
            // Synchronized with disconnect(). It does nothing while closing, or when a connector
            // for the same host exists. Otherwise the old connector is stopped, which waits for
            // its thread, and a new one is started on the fixed port 37373.
            if (!closing) {
                // 停止当前底层连接
                if (serverConnection == null || !serverConnection.host.equals(host)) {
                    if (serverConnection != null) {
                        serverConnection.stop();
                        serverConnection = null;
                    }
                    serverConnection = new ServerConnector(this, host, 37373);
                    serverConnection.start();
                }
            }
        }

        @Override
        public void connectWithMode(String host, int mode) {
            // The mode is stored even if connect() then ignores the call because of closing or an
            // unchanged host.
            this.startMode = mode;
            // 开始建立底层连接
            connect(host);
        }

        @Override
        public void send(List<String> targets, Message msg) {
            // Every outgoing message in this class, including ServerConnector's client info,
            // passes through the state cache before the base send.
            stateCache.update(msg);
            super.send(targets, msg);
        }

        @Override
        public void setProjectionEnabled(boolean visible) {
            // Hiding the toggle also stops any running stream. The notification is only rebuilt
            // when visibility actually changes, so stopping here with the toggle already hidden
            // does not refresh it.
            if (!visible && screenStream != null) {
                screenStream.stop();
                screenStream = null;
            }

            if (toggleVisible != visible) {
                toggleVisible = visible;
                NotificationManager nm = (NotificationManager) RemoteControlService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(notificationId, createNotification());
            }
        }

        @Override
        public boolean writeFrame(ScreenCallback.Frame frame) {
            // Frames go to the ADTS encoder when one exists; false is returned when there is none,
            // e.g. recording without voice or not recording.
            boolean handled = false;
            if (adtsEncoder != null) {
                adtsEncoder.write(frame);
                handled = true;
            }
            return handled;
        }

        @Override
        public String getServerName() {
            return serverConnection != null ? serverConnection.serverName : "";
        }

        @Override
        public void setVolume(int volume) {
            // The value is stored under "volume", which getVolume reads back with 70 as the
            // default, before being sent.
            App.getPreferences().edit().putInt("volume", volume).commit();
            MsgVolume msg = new MsgVolume();
            msg.volume = volume;
            send(null, msg);
        }

        // 打开视频等
        @Override
        public void openMedia(Uri uri) {
            // Same routing as openUri: file URIs through the local FileServer, others through
            // resolveUri.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                openUrl(FileServer.buildFileUrl(uri.getPath()));
            } else {
                openUrl(resolveUri(uri));
            }
        }

        @Override
        public void onClientConnected(String clientId) {
            Logger.debug(getClass().getSimpleName(), "onClientConnected()");
        }

        @Override
        public void onClientDisconnected(String clientId, int reason) {
            Logger.debug(getClass().getSimpleName(), "onClientDisconnected()");
            // A zero reason only logs. Any other reason disconnects and may reopen the server
            // search.
            if (reason != 0) {
                launchFindServer();
            }
        }

        // 开始或继续录音
        @Override
        public void requestRecord(boolean audioPlayback) {
            // Starts a recording when none exists, or resumes a paused one; an active recording is
            // left alone. voiceEnabled is stored before sending because startAdtsStream reads it
            // once the state 1 reply arrives.
            if (running && !recordBusy) {
                if (!isRecording()) {
                    recordBusy = true;
                    this.voiceEnabled = audioPlayback;
                    MsgMediaRecord msg = new MsgMediaRecord(1);
                    msg.enableClientVoice = audioPlayback;
                    send(null, msg);
                } else if (isRecordPaused()) {
                    recordBusy = true;
                    send(null, new MsgMediaRecord(3));
                }
            }
        }

        @Override
        public boolean cancelFrame(ScreenCallback.Frame frame) {
            // Same routing as writeFrame: cancelled frames go to the encoder only when one exists.
            boolean handled = false;
            if (adtsEncoder != null) {
                adtsEncoder.cancel(frame);
                handled = true;
            }
            return handled;
        }

        @Override
        public void gotoSlide(int slideIndex) {
            // The listener is told of the slide change right after sending, without waiting for
            // any reply.
            MsgPPT msg = new MsgPPT();
            msg.action = 1;
            msg.slideIndex = slideIndex;
            send(null, msg);
            if (pptListener != null) {
                pptListener.onSlideChanged(slideIndex);
            }
        }

        // 打开本地文件
        @Override
        public void openFile(Uri uri) {
            // File URIs are opened on this device with FileManager; anything else is sent to the
            // server with open code 1.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                FileManager.getInstance().open(new File(uri.getPath()));
            } else {
                send(null, new MsgOpenURL(resolveUri(uri), 1));
            }
        }

        @Override
        public void onClientError(String clientId) {
            // Disconnects on a new thread so the error callback does not block on disconnect().
            new Thread() {
                @Override
                public void run() {
                    disconnect();
                }
            }.start();
        }

        @Override
        public boolean isAndroidServer() {
            return serverConnection != null && "android".equals(serverConnection.platform);
        }

        @Override
        public void openVideo(Uri uri) {
            // Same split as openFile, but non-file URIs are sent with open code 0.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                FileManager.getInstance().open(new File(uri.getPath()));
            } else {
                send(null, new MsgOpenURL(resolveUri(uri), 0));
            }
        }

        @Override
        public boolean isConnected() {
            return running;
        }

        @Override
        public synchronized void disconnect() {
            // In mode 1, projection is stopped and clients get up to 5000 ms to leave, checked
            // every 100 ms (at most 50 sleeps). The connector is stopped afterwards either way,
            // waiting for its thread and detaching the endpoint.
            if (startMode == 1) {
                stopScreenProjection();
                int timeout = 5000;
                while (getClientCount() > 0) {
                    if (timeout > 0) {
                        timeout -= 100;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            if (serverConnection != null) {
                serverConnection.stop();
                serverConnection = null;
            }
        }

        @Override
        public int getScreenWidth() {
            // The field is read once into a local, so the null check and the read use the same
            // connector even if disconnect() clears the field in between.
            ServerConnector sc = serverConnection;
            return sc != null ? sc.screenWidth : 0;
        }

        @Override
        public int getScreenHeight() {
            ServerConnector sc = serverConnection;
            return sc != null ? sc.screenHeight : 0;
        }

        @Override
        public String getFtpUrl() {
            ServerConnector sc = serverConnection;
            return sc != null ? sc.ftpUrl : null;
        }

        @Override
        public String getHttpUrl() {
            ServerConnector sc = serverConnection;
            return sc != null ? sc.httpUrl : null;
        }

        @Override
        public boolean isBrushOpened() {
            return brushOpened;
        }

        @Override
        public void toggleBrush() {
            // Sends close when opened, open otherwise; brushBusy blocks repeats until
            // MsgBrushState is applied.
            if (running && !brushBusy) {
                brushBusy = true;
                if (brushOpened) {
                    send(null, new MsgBrush(0));
                } else {
                    send(null, new MsgBrush(1));
                }
            }
        }

        @Override
        public void resetBrush() {
            // No session or busy check; the reset is always sent.
            send(null, new MsgBrush(2));
        }

        @Override
        public int getBrushColor() {
            return brushColor;
        }

        @Override
        public boolean isSpotOpened() {
            return spotOpened;
        }

        @Override
        public void toggleSpot() {
            // Same toggle pattern for the spotlight, guarded by spotBusy.
            if (running && !spotBusy) {
                spotBusy = true;
                if (spotOpened) {
                    send(null, new MsgSpot(0));
                } else {
                    send(null, new MsgSpot(1));
                }
            }
        }

        @Override
        public void resetSpot() {
            // Sent without any session or busy check, like resetBrush.
            send(null, new MsgSpot(3));
        }

        @Override
        public boolean isGlassOpened() {
            return glassOpened;
        }

        @Override
        public void toggleGlass() {
            // Same toggle pattern for the glass, guarded by glassBusy.
            if (running && !glassBusy) {
                glassBusy = true;
                if (glassOpened) {
                    send(null, new MsgGlass(0));
                } else {
                    send(null, new MsgGlass(1));
                }
            }
        }

        @Override
        public boolean isDrawingBoardOpened() {
            return drawingBoardOpened;
        }

        @Override
        public void toggleDrawingBoard() {
            // Same toggle pattern for the drawing board, guarded by drawingBoardBusy.
            if (running && !drawingBoardBusy) {
                drawingBoardBusy = true;
                if (drawingBoardOpened) {
                    send(null, new MsgDrawingBoard(0));
                } else {
                    send(null, new MsgDrawingBoard(1));
                }
            }
        }

        @Override
        public void openPcCamera() {
            // Sent without any session check.
            send(null, new MsgPCCamera());
        }

        @Override
        public boolean isScreenProjecting() {
            return screenStream != null;
        }

        @Override
        public int getVolume() {
            return App.getPreferences().getInt("volume", 70);
        }

        @Override
        public boolean hasPpt() {
            // True between a MsgPPT with action 2 and either action 3 or session close.
            return pptUrls!=null;
        }

        @Override
        public String[] getPptUrls() {
            return pptUrls;
        }

        @Override
        public void showPpt() {
            MsgPPT msg = new MsgPPT();
            // Action 0 asks the server to show the deck; the reply, if any, arrives as another
            // MsgPPT.
            msg.action = 0;
            send(null, msg);
        }
    }
}
