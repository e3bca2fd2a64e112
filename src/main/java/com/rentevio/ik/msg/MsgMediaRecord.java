package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgMediaRecord extends Message {
    public int action;
    public boolean enableClientVoice;

    public MsgMediaRecord(int action) {
        this.action = action;
    }
}
