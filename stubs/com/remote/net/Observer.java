/* Stand-in for the maker's networking library: sees every message the session receives. */
package com.remote.net;

import com.remote.net.message.Message;

public interface Observer {
    void onMessage(RemoteService.Session session, String clientId, Message msg);
}
