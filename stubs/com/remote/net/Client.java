/*
 * Stand-in for the maker's networking library: a TCP client whose frames are a 4-byte big-endian
 * length followed by the payload.
 */
package com.remote.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Client implements Endpoint {
    private static final int CONNECT_TIMEOUT = 5000;

    private final String host;
    private final int port;
    private volatile Socket socket;
    private DataOutputStream out;
    private volatile boolean connected;
    private volatile boolean closed;
    private volatile DataListener dataListener;
    private volatile ConnectionListener connectionListener;

    public Client(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Makes the socket that connect() connects (a close() before then closes it).
     */
    public void init() {
        if (socket == null) {
            socket = new Socket();
        }
    }

    /**
     * Connects synchronously, then reads frames on a thread of its own.
     */
    public void connect() {
        init();
        final Socket s = socket;
        // Checked after socket is set, so a close() from another thread is never missed.
        if (closed) {
            closeQuietly(s);
            return;
        }
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            s.setTcpNoDelay(true);
            synchronized (this) {
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            }
        } catch (IOException e) {
            closeQuietly(s);
            ConnectionListener l = connectionListener;
            // A close() during the attempt is not an error.
            if (!closed && l != null) {
                l.onClientError(getId());
            }
            return;
        }
        connected = true;
        ConnectionListener l = connectionListener;
        if (l != null) {
            l.onClientConnected(getId());
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "Client " + getId());
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        int reason = -1;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                int length = in.readInt();
                if (length < 0) {
                    throw new IOException("Bad frame length " + length);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                DataListener l = dataListener;
                if (l != null) {
                    l.onDataReceived(getId(), data, 0, length);
                }
            }
        } catch (EOFException e) {
            reason = closed ? 0 : 1;
        } catch (IOException e) {
            reason = closed ? 0 : -1;
        }
        connected = false;
        closeQuietly(s);
        ConnectionListener l = connectionListener;
        if (l != null) {
            if (reason >= 0) {
                l.onClientDisconnected(getId(), reason);
            } else {
                l.onClientError(getId());
            }
        }
    }

    @Override
    public String getId() {
        return host + ":" + port;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Writes one frame. A failed write closes the socket, so the reader reports the error.
     */
    @Override
    public synchronized void send(byte[] data, int offset, int length) {
        if (out == null || !connected) {
            return;
        }
        try {
            out.writeInt(length);
            out.write(data, offset, length);
            out.flush();
        } catch (IOException e) {
            closeQuietly(socket);
        }
    }

    /**
     * The reader then reports onClientDisconnected(id, 0).
     */
    @Override
    public void close() {
        closed = true;
        Socket s = socket;
        if (s != null) {
            closeQuietly(s);
        }
    }

    @Override
    public void setDataListener(DataListener l) {
        this.dataListener = l;
    }

    @Override
    public void setConnectionListener(ConnectionListener l) {
        this.connectionListener = l;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
