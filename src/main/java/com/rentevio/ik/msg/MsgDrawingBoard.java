package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgDrawingBoard extends Message {
    public int action;

    public MsgDrawingBoard(int action) {
        this.action = action;
    }
}
