package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgSpotState extends Message {
    public int state;
}
