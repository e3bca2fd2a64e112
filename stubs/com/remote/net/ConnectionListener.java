/* Stand-in for the maker's networking library: the connection events of an endpoint. */
package com.remote.net;

public interface ConnectionListener {
    void onClientConnected(String clientId);

    /**
     * @param reason 0 when closed by this side, 1 when the peer ended the connection
     */
    void onClientDisconnected(String clientId, int reason);

    void onClientError(String clientId);
}
