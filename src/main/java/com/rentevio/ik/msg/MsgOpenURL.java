package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgOpenURL extends Message {
    public String url;
    public int type;

    public MsgOpenURL(String url, int type) {
        this.url = url;
        this.type = type;
    }
}
