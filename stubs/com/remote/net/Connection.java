/* Stand-in for the maker's networking library: something messages can be sent through. */
package com.remote.net;

import com.remote.net.message.Message;

import java.util.List;

public interface Connection {
    /**
     * @param targets client ids, or null for everyone
     */
    void send(List<String> targets, Message msg);
}
