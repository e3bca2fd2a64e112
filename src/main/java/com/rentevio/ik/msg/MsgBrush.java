package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgBrush extends Message {
    public int action;
    public int color;

    public MsgBrush(int action) {
        this.action = action;
    }
}
