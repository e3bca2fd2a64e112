package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgGlass extends Message {
    public int action;

    public MsgGlass(int action) {
        this.action = action;
    }
}
