/* Stand-in for the maker's networking library: one end of a framed byte connection. */
package com.remote.net;

public interface Endpoint {
    String getId();

    boolean isConnected();

    void send(byte[] data, int offset, int length);

    void close();

    void setDataListener(Endpoint.DataListener l);

    void setConnectionListener(ConnectionListener l);

    interface DataListener {
        void onDataReceived(String clientId, byte[] data, int offset, int length);
    }
}
