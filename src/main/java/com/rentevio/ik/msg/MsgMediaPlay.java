package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgMediaPlay extends Message {
    public int action;
    /** Microseconds. */
    public long position;

    public MsgMediaPlay(int action) {
        this.action = action;
    }
}
