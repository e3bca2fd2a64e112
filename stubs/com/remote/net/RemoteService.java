/*
 * Stand-in for the maker's networking library: the service that holds the session with the PC
 * program and follows the phone's network address.
 */
package com.remote.net;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.common.util.NetworkUtil;
import com.remote.net.message.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RemoteService extends Service {
    private static volatile Session currentSession;

    private Session session;
    private BroadcastReceiver networkReceiver;
    private String lastHost;

    protected abstract Session createSession(Context context);

    /**
     * The session of the running service, or null.
     */
    public static Session getCurrentSession() {
        return currentSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = createSession(this);
        currentSession = session;
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String host = NetworkUtil.getIpAddress(RemoteService.this);
                if (host == null ? lastHost != null : !host.equals(lastHost)) {
                    lastHost = host;
                    onHostChanged(host);
                }
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        session.release();
        if (currentSession == session) {
            currentSession = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Called when the phone's network address changes (null when it has none).
     */
    public void onHostChanged(String host) {
    }

    /**
     * The messages of one attached endpoint: observers see each, then handleMessage() runs on the
     * reading thread.
     */
    public static class Session implements Connection {
        private final Handler handler = new Handler(Looper.getMainLooper());
        // Not the session itself: subclasses hold its monitor while they wait for the connector.
        private final Object endpointLock = new Object();
        private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
        private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();
        private final Application application;
        private volatile Endpoint endpoint;
        private volatile Activity currentActivity;

        private final Endpoint.DataListener dataListener = new Endpoint.DataListener() {
            @Override
            public void onDataReceived(String clientId, byte[] data, int offset, int length) {
                Message msg = Message.fromBytes(data, offset, length);
                if (msg != null) {
                    for (Observer observer : observers) {
                        observer.onMessage(Session.this, clientId, msg);
                    }
                    handleMessage(Session.this, clientId, msg);
                }
            }
        };

        private final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };

        public Session(Context context) {
            Context app = context.getApplicationContext();
            application = app instanceof Application ? (Application) app : null;
            if (application != null) {
                application.registerActivityLifecycleCallbacks(activityCallbacks);
            }
        }

        /**
         * Opens the session on the endpoint (replacing any earlier one).
         */
        public void attachEndpoint(Endpoint e) {
            // The lock keeps the opened and closed posts in the order of the calls.
            synchronized (endpointLock) {
                if (endpoint != null) {
                    detachEndpoint();
                }
                e.setDataListener(dataListener);
                endpoint = e;
                post(new Runnable() {
                    @Override
                    public void run() {
                        onSessionOpened();
                    }
                });
            }
        }

        public void detachEndpoint() {
            synchronized (endpointLock) {
                Endpoint e = endpoint;
                if (e != null) {
                    endpoint = null;
                    e.setDataListener(null);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onSessionClosed();
                        }
                    });
                }
            }
        }

        /**
         * Targets are ignored: the one attached endpoint gets every message. Write errors are
         * swallowed (the endpoint reports a broken connection itself).
         */
        @Override
        public void send(List<String> targets, Message msg) {
            Endpoint e = endpoint;
            if (e != null && e.isConnected()) {
                try {
                    byte[] data = msg.toBytes();
                    e.send(data, 0, data.length);
                } catch (RuntimeException ignored) {
                }
            }
        }

        /**
         * Runs on the reading thread. The base hands the message to the listeners in order until
         * one consumes it.
         */
        protected void handleMessage(Connection connection, String clientId, Message msg) {
            for (MessageListener listener : listeners) {
                if (listener.onMessage(this, clientId, msg)) {
                    break;
                }
            }
        }

        protected void onSessionOpened() {
        }

        protected void onSessionClosed() {
        }

        /**
         * Runs the task on the main thread.
         */
        public void post(Runnable task) {
            handler.post(task);
        }

        /**
         * The activity in front, or null when none of the app's activities is resumed.
         */
        public Activity getCurrentActivity() {
            return currentActivity;
        }

        public int getClientCount() {
            Endpoint e = endpoint;
            return e != null && e.isConnected() ? 1 : 0;
        }

        public void addObserver(Observer observer) {
            observers.add(observer);
        }

        public void removeObserver(Observer observer) {
            observers.remove(observer);
        }

        public void addListener(MessageListener listener) {
            listeners.add(listener);
        }

        public void removeListener(MessageListener listener) {
            listeners.remove(listener);
        }

        public void release() {
            detachEndpoint();
            observers.clear();
            listeners.clear();
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(activityCallbacks);
            }
            currentActivity = null;
        }
    }
}
