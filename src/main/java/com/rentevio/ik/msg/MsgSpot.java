package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgSpot extends Message {
    public int action;

    public MsgSpot(int action) {
        this.action = action;
    }
}
