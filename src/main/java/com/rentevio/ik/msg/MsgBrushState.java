package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgBrushState extends Message {
    public int state;
}
