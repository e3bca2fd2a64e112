/* Stand-in for the maker's networking library: a receiver of the session's messages. */
package com.remote.net;

import com.remote.net.message.Message;

public interface MessageListener {
    /**
     * @return true when the message is consumed, so later listeners don't get it
     */
    boolean onMessage(RemoteService.Session session, String address, Message msg);
}
