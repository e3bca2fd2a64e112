package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgGlassState extends Message {
    public int state;
}
