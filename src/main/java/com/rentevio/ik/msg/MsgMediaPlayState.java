package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgMediaPlayState extends Message {
    public int state;
}
